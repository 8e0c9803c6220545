/*
 * Starts one async download per image URL in the caller's scope and awaits all of them, giving
 * bytes in URL order.
 */
package vip.zhifen.ymodl.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class ChapterImagesFetch(
    private val imageUrls: List<String>,
    private val repository: YMORepository,
) {
    suspend fun CoroutineScope.fetchImages() = imageUrls.map { url ->
        async { ImageFetch(repository, url)() }
    }.awaitAll()
}
