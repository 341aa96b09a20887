/*
 * Returns the first pin set whose hostname occurs in the given host, checking the primary set
 * before the secondary. When nothing matches it throws HttpStatusException with code 7 instead of
 * returning null.
 */
package com.obdator.engine.httplib.m

import com.obdator.engine.httplib.HttpStatusException
import java.io.IOException

object PinRegistry {

    private val pinSets = listOf(
            PrimaryHostPinSet(),
            SecondaryHostPinSet()
    )

    @Throws(HttpStatusException::class, IOException::class)
    fun findPinSet(hostname: String): HostPinSet? {
        for(hostPinSet in pinSets) {
            if(hostPinSet.matchesHost(hostname)) return hostPinSet
        }

        throw HttpStatusException(7, "Host must match available pin certificates")
    }
}
