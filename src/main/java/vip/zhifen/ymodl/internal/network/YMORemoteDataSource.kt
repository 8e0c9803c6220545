/*
 * Runs blocking HTTP GETs on the IO dispatcher and turns each successful response into a parsed
 * HTML document or raw bytes. Both public fetchers go through one private helper, which throws
 * IOException on a non-2xx status before any body is read.
 */
package vip.zhifen.ymodl.internal.network

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

internal class YMORemoteDataSource(private val okHttpClient: OkHttpClient) {

    /**
     * The page is parsed with its own URL as base URI, so relative links resolve through absUrl.
     */
    suspend fun fetchDocument(url: String): Document =
        get(url) { response -> Jsoup.parse(response.body!!.string(), url) }

    suspend fun fetchImage(url: String): ByteArray =
        get(url) { response -> response.body!!.bytes() }

    private suspend fun <T> get(url: String, read: (Response) -> T): T = withContext(Dispatchers.IO) {
        // use closes the response when the block ends, so read must consume the body inside it.
        okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            read(response)
        }
    }
}
