/*
 * Runs the repository against a local mock server to check manga info parsing and the three
 * chapter crawl modes. An interceptor sends every request to that server, and the server answers
 * from fixed pages while counting chapter pages in flight. Each test compares results through a
 * summary with one line per chapter.
 */
package vip.zhifen.ymodl.api

import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter

/**
 * Request paths mapped to HTML bodies. The chapter list mixes a relative link, absolute links and
 * an intro link. Chapter 2's only image is /img/missing, which answers 404, and many-chapters
 * links one hundred times to the imageless bare-manga page.
 */
private val PAGES = mapOf(
    "/my-manga-title/" to """
        <img class="wp-post-image" src="/img/cover">
        <div class="entry-content"><p>Mangaka: Someone</p><p>Language: English</p><p>A quiet story.</p></div>
        <div class="mpp-toc-container"><a href="chapter-1/">1</a><a href="/my-manga-title/INTRO/">Intro</a>
        <a href="/my-manga-title/chapter-2/">2</a><a href="/my-manga-title/chapter-3/">3</a></div>""",
    "/introvert-days/" to """<div class="mpp-toc-container"><a href="chapter-1/">1</a></div>""",
    "/introvert-days/chapter-1/" to """<img class="wp-image-1" src="/img/d">""",
    "/many-chapters/" to """<div class="mpp-toc-container">${"""<a href="/bare-manga/">c</a>""".repeat(100)}</div>""",
    "/bare-manga/" to """<div class="entry-content"><p>Manhwa: yes</p></div>""",
    "/my-manga-title/chapter-1/" to """<img class="aligncenter wp-image-1" src="/img/a"><img class="wp-image-2" src="/img/b">""",
    "/my-manga-title/chapter-2/" to """<img class="wp-image-3" src="/img/missing">""",
    "/my-manga-title/chapter-3/" to """<img class="wp-image-4" src="/img/c">""",
)

class YMORepositoryTest {
    // Counts the chapter pages being answered right now, while mostChapterPagesAtOnce keeps the
    // peak through accumulateAndGet with maxOf, which works across server threads without a lock.
    private val chapterPagesInFlight = AtomicInteger()
    private val mostChapterPagesAtOnce = AtomicInteger()

    // Pages come from PAGES; /img/<name> answers <name> as its bytes, and anything else 404. Chapter
    // pages are answered slowly, chapter 1 last, so concurrent crawls overlap.
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // /img/missing skips this branch and finds no entry in PAGES, so it gets 404.
                if (path.startsWith("/img/") && path != "/img/missing") {
                    // The body is the name itself, so /img/a answers the bytes of "a".
                    return MockResponse().setBody(path.removePrefix("/img/"))
                }
                val page = PAGES[path] ?: return MockResponse().setResponseCode(404)
                if ("/chapter-" in path) {
                    mostChapterPagesAtOnce.accumulateAndGet(chapterPagesInFlight.incrementAndGet(), ::maxOf)
                    // Chapter 1 holds its thread 300 ms against 50 ms for the rest, so concurrent
                    // crawls tend to finish it after later chapters.
                    Thread.sleep(if (path.endsWith("chapter-1/")) 300 else 50)
                    chapterPagesInFlight.decrementAndGet()
                }
                return MockResponse().setBody(page)
            }
        }
    }

    // Every request keeps its path and goes to the local server instead of the site.
    private val repository = YMORepository(OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build())

    @AfterEach
    fun stopServer() = server.shutdown()

    // Chapter 1 with /img/a and /img/b becomes "1: a b", a chapter without images becomes "1: ",
    // and any Failure becomes "failed".
    private fun List<YMOCrawlResult<YMOMangaChapter>>.summary() = map { result ->
        when (result) {
            is YMOCrawlResult.Success ->
                "${result.data.chapterNumber}: " + result.data.images.joinToString(" ") { String(it) }
            is YMOCrawlResult.Failure -> "failed"
        }
    }

    @Test
    fun `getMangaInfo reads the title, the cover and the first paragraph without a label`() = runBlocking {
        val info = repository.getMangaInfo("my-manga-title")
        assertEquals("My Manga Title", info.formattedTitle)
        assertEquals("cover", String(info.coverImageBytes!!))
        // The first two paragraphs carry a label before a colon, so the third one is expected.
        assertEquals("A quiet story.", info.description)

        // bare-manga has no cover and only a labelled paragraph, so both fields are expected to be
        // null.
        val bare = repository.getMangaInfo("bare-manga")
        assertNull(bare.coverImageBytes)
        assertNull(bare.description)
    }

    @Test
    fun `crawlChaptersSequentially gives each chapter in order, a failing one in its place`() = runBlocking {
        // Chapter 2 fails on its 404 image, yet chapter 3 still follows in third place.
        assertEquals(
            listOf("1: a b", "failed", "3: c"),
            repository.crawlChaptersSequentially("my-manga-title").toList().summary()
        )
        // Only the word "intro" marks the intro page, not a longer word in the slug.
        assertEquals(listOf("1: d"), repository.crawlChaptersSequentially("introvert-days").toList().summary())
    }

    @Test
    fun `crawlChaptersConcurrentlyUnordered gives every chapter once`() = runBlocking {
        // Finish order varies, so summaries are sorted, and "failed" sorts after the digits.
        assertEquals(
            listOf("1: a b", "3: c", "failed"),
            repository.crawlChaptersConcurrentlyUnordered("my-manga-title").toList().summary().sorted()
        )
    }

    @Test
    fun `crawlChaptersConcurrentlyOrdered keeps the order when chapter 1 comes last`() = runBlocking {
        // Chapter 1 takes 250 ms longer than the others, yet it must still come first.
        assertEquals(
            listOf("1: a b", "failed", "3: c"),
            repository.crawlChaptersConcurrentlyOrdered("my-manga-title").toList().summary()
        )
        // CrawlChaptersOrderedProducer also keeps the order while chapters finish in bursts.
        repeat(5) {
            // Dispatchers.Default spreads the work over several threads, unlike the
            // single-threaded outer runBlocking, so completions can interleave.
            val results = runBlocking(Dispatchers.Default) {
                // The producer is invoked on the channel's scope with a limit of 50. All 100
                // chapters point at the imageless page, so each summary is "n: ".
                produce { CrawlChaptersOrderedProducer("many-chapters", repository, 50)(this) }.toList()
            }
            assertEquals((1..100).map { "$it: " }, results.summary())
        }
    }

    @Test
    fun `a limit of 1 fetches one chapter page at a time in either concurrent mode`() = runBlocking {
        // Both modes run with a limit of 1 and share the peak counter, which must stay at 1.
        repository.crawlChaptersConcurrentlyUnordered("my-manga-title", concurrencyLimit = 1).toList()
        repository.crawlChaptersConcurrentlyOrdered("my-manga-title", concurrencyLimit = 1).toList()
        assertEquals(1, mostChapterPagesAtOnce.get())
    }

    @Test
    fun `a missing title page ends a crawl as its mode says, and a zero limit throws`() {
        val sequential = runBlocking { repository.crawlChaptersSequentially("unknown-manga").toList() }
        assertEquals(listOf("failed"), sequential.summary())
        // The unordered mode is expected to let the 404's IOException escape from collection
        // instead.
        assertThrows<IOException> {
            runBlocking { repository.crawlChaptersConcurrentlyUnordered("unknown-manga").toList() }
        }
        assertThrows<IllegalArgumentException> {
            runBlocking { repository.crawlChaptersConcurrentlyUnordered("my-manga-title", concurrencyLimit = 0).toList() }
        }
    }
}
