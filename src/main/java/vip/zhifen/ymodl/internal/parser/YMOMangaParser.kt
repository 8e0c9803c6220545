package vip.zhifen.ymodl.internal.parser

import org.jsoup.nodes.Document

/**
 * Site-specific selectors:
 *  - Cover: img.wp-post-image → absUrl("src")
 *  - Chapters: div.mpp-toc-container a → href (exclude "intro")
 *  - Images: img[class~=wp-image-] → src
 */
internal class YMOMangaParser {

    fun findCoverImageUrl(document: Document): String? =
        document.selectFirst("img.wp-post-image")?.absUrl("src")

    /**
     * Chapter order follows the table of contents; any resolved link containing the word "intro"
     * in any case is dropped.
     */
    fun findChapterUrls(document: Document): List<String> =
        document
            .select("div.mpp-toc-container a")
            .map { it.absUrl("href") }
            .filterNot { it.contains(Regex("\\bintro\\b", RegexOption.IGNORE_CASE)) }

    /**
     * The class attribute is matched as a regex, so any class containing "wp-image-" qualifies.
     */
    fun findImageUrlsInChapter(document: Document): List<String> =
        document.select("img[class~=wp-image-]").map { it.absUrl("src") }

    fun findDescription(document: Document): String? {
        val container = document.select("div.entry-content > p")

        return container
            .find { paragraph ->
                val html = paragraph.html()
                // The first paragraph not mentioning any of these metadata labels is treated as
                // the description; a blank result becomes null.
                !html.contains("Manhwa:", ignoreCase = true) &&
                        !html.contains("Mangaka:", ignoreCase = true) &&
                        !html.contains("Language:", ignoreCase = true)
            }
            ?.text()
            ?.takeIf { it.isNotBlank() }
    }
}
