/*
 * Fetches one chapter under a shared concurrency permit, collects its image URLs, downloads the
 * images in parallel, and sends a Success or Failure result to the producer channel.
 */
package vip.zhifen.ymodl.api

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter

internal class ChapterFetchJob(
    private val semaphore: Semaphore,
    private val repository: YMORepository,
    private val chapterUrl: String,
    private val chapterNumber: Int,
    private val channel: ProducerScope<YMOCrawlResult<YMOMangaChapter>>,
) {
    suspend operator fun invoke() {
        semaphore.acquire()
        val result = try {
            val chapterDoc =
                repository.dataSource.fetchDocument(chapterUrl)
            val imageUrls =
                repository.parser.findImageUrlsInChapter(chapterDoc)
            // The child scope ties every image download to this call, so one failed download
            // cancels the rest and reaches the catch below.
            val images = coroutineScope {
                ChapterImagesFetch(imageUrls, repository).run { fetchImages() }
            }
            YMOCrawlResult.Success(YMOMangaChapter(chapterNumber, images))
        } catch (e: Exception) {
            YMOCrawlResult.Failure(e)
        } finally {
            // The permit is released before the send, so a suspended channel send never holds a
            // concurrency slot.
            semaphore.release()
        }

        channel.send(result)
    }
}
