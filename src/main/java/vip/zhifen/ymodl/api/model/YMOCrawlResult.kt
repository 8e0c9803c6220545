/*
 * Wraps one crawl outcome as either its data or the exception that ended it.
 */
package vip.zhifen.ymodl.api.model

sealed class YMOCrawlResult<out T> {
    data class Success<out T>(val data: T) : YMOCrawlResult<T>()
    data class Failure(val exception: Throwable) : YMOCrawlResult<Nothing>()
}
