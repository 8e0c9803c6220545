/*
 * Builds page addresses from a title slug and reads pages through YMORemoteDataSource, using
 * YMOMangaParser to pick out the cover, description, chapter links and each chapter's image links.
 * getMangaInfo returns one YMOMangaInfo. Each crawl method returns a cold channelFlow that reads
 * the main page for chapter URLs and then emits one YMOCrawlResult per chapter. The crawl methods
 * differ in whether chapters run one at a time or concurrently under a semaphore, and in whether
 * results come out in chapter order or completion order. All calls on one instance share the same
 * dataSource and parser.
 */
package vip.zhifen.ymodl.api

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.OkHttpClient
import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter
import vip.zhifen.ymodl.api.model.YMOMangaInfo
import vip.zhifen.ymodl.internal.network.YMORemoteDataSource
import vip.zhifen.ymodl.internal.parser.YMOMangaParser

/**
 * YMO图片爬虫仓库类
 * 提供YMO网站图片爬取功能的主要入口点
 */
class YMORepository(okHttpClient: OkHttpClient) {

    internal val dataSource: YMORemoteDataSource = YMORemoteDataSource(okHttpClient)
    internal val parser: YMOMangaParser = YMOMangaParser()

    /**
     * 获取漫画基本信息
     */
    suspend fun getMangaInfo(mangaTitle: String): YMOMangaInfo {
        // A title "foo-bar" gives BASE_URL followed by "foo-bar/"; the crawl methods build the
        // main-page address the same way.
        val mainPageUrl = "$BASE_URL$mangaTitle/"
        val mainPageDoc = dataSource.fetchDocument(mainPageUrl)

        // Each dash-separated piece gets its first character title-cased, so "foo-bar" becomes
        // "Foo Bar"; an empty piece stays empty, so "a--b" becomes "A  B".
        val formattedTitle = mangaTitle.split("-").joinToString(" ") {
            it.replaceFirstChar { firstChar -> firstChar.titlecase() }
        }

        val coverImageUrl = parser.findCoverImageUrl(mainPageDoc)
        // The cover bytes are null when the parser finds no cover URL; an exception from the image
        // fetch is not caught and escapes getMangaInfo.
        val coverImageBytes = coverImageUrl?.let { dataSource.fetchImage(it) }
        val description = parser.findDescription(mainPageDoc)

        return YMOMangaInfo(
            title = mangaTitle,
            formattedTitle = formattedTitle,
            coverImageBytes = coverImageBytes,
            description = description
        )
    }

    /**
     * 以顺序方式爬取所有章节
     *
     * @param mangaTitle 漫画标题
     * @return 章节Flow
     */
    // Emits one result per chapter; a failing chapter is reported and the crawl goes on with the next one.
    fun crawlChaptersSequentially(mangaTitle: String): Flow<YMOCrawlResult<YMOMangaChapter>> = channelFlow {
        // The outer catch turns a failure on the main page or in chapter-link parsing into one
        // Failure, after which the flow completes normally.
        try {
            val mainDoc = dataSource.fetchDocument("$BASE_URL$mangaTitle/")
            val chapterUrls = parser.findChapterUrls(mainDoc)

            chapterUrls.forEachIndexed { index, url ->
                try {
                    val chapterDoc = dataSource.fetchDocument(url)
                    val imageUrls = parser.findImageUrlsInChapter(chapterDoc)
                    // Images are fetched one after another, in the order of the parsed URL list.
                    val images = imageUrls.map { dataSource.fetchImage(it) }
                    // The chapter number is the 1-based position in chapterUrls, so a failed
                    // chapter leaves a gap in the numbering of the successes.
                    send(YMOCrawlResult.Success(YMOMangaChapter(index + 1, images)))
                } catch (e: Exception) {
                    send(YMOCrawlResult.Failure(e))
                }
            }
        } catch (e: Exception) {
            send(YMOCrawlResult.Failure(e))
        }
    }

    /**
     * 以并发方式爬取所有章节，结果无序
     *
     * @param mangaTitle 漫画标题
     * @param concurrencyLimit 最大并发数，默认无限制
     * @return 章节Flow
     */
    fun crawlChaptersConcurrentlyUnordered(
        mangaTitle: String,
        concurrencyLimit: Int = Int.MAX_VALUE
    ): Flow<YMOCrawlResult<YMOMangaChapter>> =
        channelFlow {
            // Unlike the sequential crawl, a failure here is not caught and reaches the collector
            // as an exception from the flow.
            val mainPageDoc = dataSource.fetchDocument("$BASE_URL$mangaTitle/")
            val chapterUrls = parser.findChapterUrls(mainPageDoc)
            // 限制同时爬取的章节数
            val semaphore = Semaphore(concurrencyLimit)
            chapterUrls.forEachIndexed { index, chapterUrl ->
                launch {
                    semaphore.withPermit {
                        val result: YMOCrawlResult<YMOMangaChapter> = try {
                            val chapterDoc = dataSource.fetchDocument(chapterUrl)
                            val imageUrls = parser.findImageUrlsInChapter(chapterDoc)
                            // Inside a chapter, image fetches run concurrently without the
                            // semaphore's limit. coroutineScope cancels the remaining fetches if
                            // one fails and rethrows, which turns the whole chapter into a
                            // Failure, while awaitAll keeps URL order.
                            val images = coroutineScope {
                                imageUrls.map {
                                    async { dataSource.fetchImage(it) }
                                }.awaitAll()
                            }
                            YMOCrawlResult.Success(YMOMangaChapter(index + 1, images))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            YMOCrawlResult.Failure(e)
                        }
                        // Results are sent in completion order. The permit is held while send
                        // waits for a slow collector.
                        send(result)
                    }
                }
            }
        }

    /**
     * 以并发方式爬取所有章节，结果有序
     *
     * @param mangaTitle 漫画标题
     * @param concurrencyLimit 最大并发数，默认无限制
     * @return 章节Flow
     */
    fun crawlChaptersConcurrentlyOrdered(
        mangaTitle: String,
        concurrencyLimit: Int = Int.MAX_VALUE
    ): Flow<YMOCrawlResult<YMOMangaChapter>> =
        channelFlow {
            val mainPageDoc = dataSource.fetchDocument("$BASE_URL$mangaTitle/")
            val chapterUrls = parser.findChapterUrls(mainPageDoc)
            // 限制同时爬取的章节数
            val semaphore = Semaphore(concurrencyLimit)
            val pending = chapterUrls.mapIndexed { index, chapterUrl ->
                async {
                    semaphore.withPermit {
                        val result: YMOCrawlResult<YMOMangaChapter> = try {
                            val chapterDoc = dataSource.fetchDocument(chapterUrl)
                            val imageUrls = parser.findImageUrlsInChapter(chapterDoc)
                            val images = coroutineScope {
                                imageUrls.map {
                                    async { dataSource.fetchImage(it) }
                                }.awaitAll()
                            }
                            YMOCrawlResult.Success(YMOMangaChapter(index + 1, images))
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            YMOCrawlResult.Failure(e)
                        }
                        result
                    }
                }
            }
            // 按章节顺序发送结果
            pending.forEach { send(it.await()) }
        }

    companion object {
        private const val BASE_URL = "https://yaoimangaonline.com/"
    }
}
