/*
 * Holds a manga's titles, its optional cover bytes and its optional description.
 */
package vip.zhifen.ymodl.api.model

data class YMOMangaInfo(
    val title: String,
    val formattedTitle: String,
    val coverImageBytes: ByteArray?,
    val description: String?
)
