/*
 * Holds the settings for an HTTP client: a user agent, three timeouts and an optional OkHttp
 * response cache. All of them are fixed at construction because every setter is private.
 */
package com.obdator.engine.httplib

import okhttp3.Cache

class HttpClientConfig(
        userAgentC: String = "",
        connectTimeout: Int = 10000,
        readTimeout: Int = 10000,
        writeTimeout: Int = 10000,
        cache: Cache? = null) {
    var userAgent: String? = ""
        private set
    var connectTimeout: Int = 10000
        private set
    var readTimeout: Int = 10000
        private set
    var writeTimeout: Int = 10000
        private set
    var cache: Cache? = null
        private set

    /**
     * Copies the constructor arguments into the properties; userAgentC has its own name, so it
     * needs no this. prefix.
     */
    init {
        userAgent = userAgentC
        this.connectTimeout = connectTimeout
        this.writeTimeout = writeTimeout
        this.readTimeout = readTimeout
        this.cache = cache
    }

    companion object
}
