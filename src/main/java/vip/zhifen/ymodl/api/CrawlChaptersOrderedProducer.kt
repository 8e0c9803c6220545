/*
 * Loads a manga's main page, extracts its chapter URLs, and passes them with shared coordination
 * state to sendChaptersInOrder inside a child scope. The semaphore limits concurrent work to
 * concurrencyLimit permits, while the buffer, mutex and counter are shared by everything that call
 * starts. Any exception, from the page fetch or the child scope, is sent to the channel as one
 * Failure.
 */
package vip.zhifen.ymodl.api

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter

internal class CrawlChaptersOrderedProducer(
    private val mangaTitle: String,
    private val repository: YMORepository,
    private val concurrencyLimit: Int,
) {
    suspend operator fun invoke(scope: ProducerScope<YMOCrawlResult<YMOMangaChapter>>) {
        try {
            val mainPageUrl =
                "https://yaoimangaonline.com/$mangaTitle/"
            val mainDocument = repository.dataSource.fetchDocument(mainPageUrl)
            val chapterUrls = repository.parser.findChapterUrls(mainDocument)

            val semaphore = Semaphore(concurrencyLimit)
            val chapterBuffer =
                ConcurrentHashMap<Int, YMOCrawlResult<YMOMangaChapter>>()
            // The counter starts at 1 because chapters are numbered from 1.
            val nextChapterToSend = AtomicInteger(1)
            val bufferMutex = Mutex()

            coroutineScope {
                sendChaptersInOrder(
                    chapterUrls,
                    semaphore,
                    repository,
                    bufferMutex,
                    chapterBuffer,
                    nextChapterToSend,
                    scope
                )
            }
        } catch (e: Exception) {
            scope.send(YMOCrawlResult.Failure(e))
        }
    }
}
