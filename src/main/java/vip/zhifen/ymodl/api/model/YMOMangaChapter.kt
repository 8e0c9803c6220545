/*
 * Holds one chapter's number and its images as raw bytes.
 */
package vip.zhifen.ymodl.api.model

data class YMOMangaChapter(val chapterNumber: Int, val images: List<ByteArray>)
