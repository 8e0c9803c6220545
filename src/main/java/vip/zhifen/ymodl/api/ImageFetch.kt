/*
 * Downloads one image's bytes through the repository's data source.
 */
package vip.zhifen.ymodl.api

internal class ImageFetch(
    private val repository: YMORepository,
    private val url: String
) {
    suspend operator fun invoke(): ByteArray = repository.dataSource.fetchImage(url)
}
