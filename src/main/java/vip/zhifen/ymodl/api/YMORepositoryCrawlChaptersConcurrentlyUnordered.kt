/*
 * Fetches a manga's main page, parses its chapter URLs and launches one ChapterFetchJob per URL
 * into this producer, sharing one semaphore, so results arrive unordered.
 */
package vip.zhifen.ymodl.api

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter

internal suspend fun ProducerScope<YMOCrawlResult<YMOMangaChapter>>.crawlChaptersConcurrentlyUnordered(
    repository: YMORepository,
    mangaTitle: String,
    concurrencyLimit: Int
) {
    try {
        val mainPageUrl = "https://yaoimangaonline.com/$mangaTitle/"
        val mainDocument = repository.dataSource.fetchDocument(mainPageUrl)
        val chapterUrls = repository.parser.findChapterUrls(mainDocument)

        // concurrencyLimit must be positive, because Semaphore rejects fewer than one permit.
        val semaphore = Semaphore(concurrencyLimit)

        // Waits for every job; a job's exception cancels the others and reaches the catch below.
        coroutineScope {
            chapterUrls.forEachIndexed { index, chapterUrl ->
                val chapterIndex = index + 1
                launch {
                    ChapterFetchJob(semaphore, repository, chapterUrl, chapterIndex, this@crawlChaptersConcurrentlyUnordered)()
                }
            }
        }
    } catch (exception: Exception) {
        send(YMOCrawlResult.Failure(exception))
    }
}
