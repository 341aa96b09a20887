/*
 * OkHttp interceptor that reads pin headers from each response and adds the pin to the pin set
 * that PinRegistry finds for this interceptor's fixed hostname. The response itself passes back
 * unchanged, so pin handling only changes registry state.
 */
package com.obdator.engine.httplib

import com.obdator.engine.httplib.m.PinRegistry
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class PinningInterceptor(private val hostname: String): Interceptor {
    companion object {
    /* HTTP response header for Public Key Pinning */
        private const val HPKP = "Public-Key-Pins"
    /* HTTP response header for Report only Public Key Pinning */
        private const val HPKP_REPORT_ONLY = "Public-Key-Pins-Report-Only"
    }


    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // Proceeds first, because the pin headers exist only on the response.
        val response = chain.proceed(chain.request())
        val headers = response.headers().toMultimap()
        processPinHeaders(headers)
        return response
    }

    @Throws(IOException::class)
    private fun processPinHeaders(headers: Map<String, List<String>>) {
        var pin: String? = null
        // The enforcing header is checked first, so the report-only header is read only when it is
        // absent; in both cases only the first value is used.
        if(headers.containsKey(HPKP)) {
            pin = headers[HPKP]!![0]
        } else if(headers.containsKey(HPKP_REPORT_ONLY)) {
            pin = headers[HPKP_REPORT_ONLY]!![0]
        }
        pin?.let {
            if(pin.isEmpty()) return@let

            try {
                // A hostname that matches no pin set makes findPinSet throw, and the catch below
                // swallows that, so the response is still returned.
                var pinSet = PinRegistry.findPinSet(hostname) ?: return
                pinSet.addPin(pin)
            } catch (e: HttpStatusException) {
                return
            }
        }
    }

}
