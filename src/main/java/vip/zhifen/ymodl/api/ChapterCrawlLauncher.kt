/*
 * Fetches the chapters of a manga at the same time and emits their results to a producer channel
 * strictly in chapter order. One coroutine per chapter URL fetches the page, finds its image URLs
 * and loads the images while holding a semaphore permit. It then stores its result in a shared
 * buffer under a mutex and sends every consecutive result from the shared next-chapter counter
 * onward. The caller supplies and owns all the shared state.
 */
package vip.zhifen.ymodl.api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock

import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter

private class ChapterCrawlLauncher(
    private val chapterUrls: List<String>,
    private val semaphore: Semaphore,
    private val repository: YMORepository,
    private val bufferMutex: Mutex,
    private val chapterBuffer: ConcurrentHashMap<Int, YMOCrawlResult<YMOMangaChapter>>,
    private val nextChapterToSend: AtomicInteger,
    private val channelScope: ProducerScope<YMOCrawlResult<YMOMangaChapter>>,
) {
    suspend fun CoroutineScope.launchChapters() {
        chapterUrls.forEachIndexed { index, chapterUrl ->
            val chapterNumber = index + 1
            // Each chapter gets its own coroutine in the receiver scope, so launchChapters returns
            // after launching and the caller's scope is what waits for completion.
            launch {
                // The permit is held only while the chapter is fetched and parsed.
                semaphore.acquire()
                val result: YMOCrawlResult<YMOMangaChapter> = try {
                    val chapterDoc = repository.dataSource.fetchDocument(chapterUrl)
                    val imageUrls = repository.parser.findImageUrlsInChapter(chapterDoc)
                    // The nested scope waits for every image fetch, and a failed fetch is rethrown
                    // here and caught below.
                    val images = coroutineScope {
                        ChapterImagesFetch(imageUrls, repository).run { fetchImages() }
                    }
                    YMOCrawlResult.Success(YMOMangaChapter(chapterNumber, images))
                } catch (e: Exception) {
                    // A failure still fills its chapter's slot, so later chapters are not held in
                    // the buffer forever.
                    YMOCrawlResult.Failure(e)
                } finally {
                    semaphore.release()
                }

                // Buffer the result and collect every chapter that can now be sent in order.
                val chaptersReadyToSend = mutableListOf<YMOCrawlResult<YMOMangaChapter>>()
                bufferMutex.withLock {
                    chapterBuffer[chapterNumber] = result
                    // Example: chapters 2 and 3 finish first and stay buffered while the counter
                    // is 1; when chapter 1 arrives, this loop drains 1, 2 and 3 and leaves the
                    // counter at 4.
                    while (chapterBuffer.containsKey(nextChapterToSend.get())) {
                        val chapterResult = chapterBuffer.remove(nextChapterToSend.get())!!
                        chaptersReadyToSend.add(chapterResult)
                        nextChapterToSend.incrementAndGet()
                    }
                    // Sending happens inside the lock, so a later chapter can't be sent before
                    // an earlier one that is already drained.
                    chaptersReadyToSend.forEach { readyResult ->
                        channelScope.send(readyResult)
                    }
                }
            }
        }
    }
}

/**
 * nextChapterToSend must start at 1, the first chapter number, and chapterBuffer must start empty,
 * or results stay buffered and are never sent.
 */
internal suspend fun CoroutineScope.sendChaptersInOrder(
    chapterUrls: List<String>,
    semaphore: Semaphore,
    repository: YMORepository,
    bufferMutex: Mutex,
    chapterBuffer: ConcurrentHashMap<Int, YMOCrawlResult<YMOMangaChapter>>,
    nextChapterToSend: AtomicInteger,
    channelScope: ProducerScope<YMOCrawlResult<YMOMangaChapter>>,
) = ChapterCrawlLauncher(
    chapterUrls, semaphore, repository, bufferMutex, chapterBuffer, nextChapterToSend, channelScope
).run { launchChapters() }
