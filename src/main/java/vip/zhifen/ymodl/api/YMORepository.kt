package vip.zhifen.ymodl.api

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import vip.zhifen.ymodl.api.model.YMOCrawlResult
import vip.zhifen.ymodl.api.model.YMOMangaChapter
import vip.zhifen.ymodl.internal.network.YMORemoteDataSource

class YMORepository(private val dataSource: YMORemoteDataSource, private val parser: YMOParser) {
    // Emits one result per chapter; a failing chapter is reported and the crawl goes on with the next one.
    fun crawlChaptersSequentially(mangaTitle: String): Flow<YMOCrawlResult<YMOMangaChapter>> = channelFlow {
        try {
            val mainDoc = dataSource.fetchDocument("https://yaoimangaonline.com/$mangaTitle/")
            val chapterUrls = parser.findChapterUrls(mainDoc)

            chapterUrls.forEachIndexed { index, url ->
                try {
                    val chapterDoc = dataSource.fetchDocument(url)
                    val imageUrls = parser.findImageUrlsInChapter(chapterDoc)
                    // Any failing image turns the whole chapter into one Failure.
                    val images = imageUrls.map { dataSource.fetchImage(it) }
                    // Numbers are 1-based in list order: the third URL becomes chapter 3.
                    send(YMOCrawlResult.Success(YMOMangaChapter(index + 1, images)))
                } catch (e: Exception) {
                    send(YMOCrawlResult.Failure(e))
                }
            }
        } catch (e: Exception) {
            // A title page or chapter list failure emits one Failure and ends the flow.
            send(YMOCrawlResult.Failure(e))
        }
    }
}
