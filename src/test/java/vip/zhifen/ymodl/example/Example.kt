package vip.zhifen.ymodl.example

import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import vip.zhifen.ymodl.api.YMORepository
import vip.zhifen.ymodl.api.model.YMOCrawlResult

/**
 * Prints a manga's details and one line for each chapter. Arguments: the manga's title, then
 * `sequential`, `unordered` or `ordered` (the default). When YMO_SITE is set, every request goes
 * to that base URL with the same path instead of the site.
 */
fun main(args: Array<String>) = runBlocking {
    val site = System.getenv("YMO_SITE")?.toHttpUrl()
    val client = OkHttpClient.Builder().apply {
        if (site != null) addInterceptor { chain ->
            val url = site.resolve(chain.request().url.encodedPath.removePrefix("/"))!!
            chain.proceed(chain.request().newBuilder().url(url).build())
        }
    }.build()
    val repository = YMORepository(client)
    val title = args[0]

    val info = repository.getMangaInfo(title)
    println("title: ${info.formattedTitle}")
    println("description: ${info.description ?: "none"}")
    println("cover: ${info.coverImageBytes?.let { "${it.size} bytes" } ?: "none"}")

    val chapters = when (args.getOrElse(1) { "ordered" }) {
        "sequential" -> repository.crawlChaptersSequentially(title)
        "unordered" -> repository.crawlChaptersConcurrentlyUnordered(title, concurrencyLimit = 2)
        else -> repository.crawlChaptersConcurrentlyOrdered(title, concurrencyLimit = 2)
    }
    chapters.collect { result ->
        println(
            when (result) {
                is YMOCrawlResult.Success -> with(result.data) {
                    "chapter $chapterNumber: ${images.size} images, ${images.sumOf { it.size }} bytes"
                }
                is YMOCrawlResult.Failure -> "failed: ${result.exception.message}"
            }
        )
    }
}
