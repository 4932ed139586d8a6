package app.belnevex.vault.download

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

// Подставляет куки для адреса запроса; если их получить не удалось — берёт куки исходного запроса,
// но только когда хост не изменился. Пустые куки не отправляются.
class DownloadCookieInterceptor(
    private val cookiesFor: (HttpUrl) -> String,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val originalRequest = chain.call().request()
        // If cookiesFor throws, fall back to the call's original Cookie header, but only on the
        // same host, so redirects elsewhere get none.
        val cookie = runCatching { cookiesFor(request.url) }.getOrNull()
            ?: originalRequest.header("Cookie")
                .takeIf { request.url.host == originalRequest.url.host }

        // Always drop any existing Cookie header, so a blank result sends no cookies.
        val newRequest = request.newBuilder().removeHeader("Cookie").apply {
            if (cookie != null && cookie.isNotBlank()) {
                header("Cookie", cookie)
            }
        }.build()
        return chain.proceed(newRequest)
    }
}
