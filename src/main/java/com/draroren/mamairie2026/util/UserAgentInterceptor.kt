package com.draroren.mamairie2026.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Intercepteur OkHttp — ajoute le User-Agent sur CHAQUE requête réseau.
 */
class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // header() replaces any User-Agent already on the request, so every call sends exactly
        // this value.
        val request = chain.request().newBuilder()
            .header("User-Agent", "MaMairie2026/1.0")
            .build()
        return chain.proceed(request)
    }
}
