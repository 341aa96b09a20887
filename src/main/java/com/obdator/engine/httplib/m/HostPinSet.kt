/*
 * Keeps a growing list of certificate pins for one hostname and tells whether a host string
 * belongs to that hostname. Pins from the constructor are stored as given, while pins added later
 * get the sha256/ prefix and are skipped if already present.
 */
package com.obdator.engine.httplib.m

import java.io.IOException

open class HostPinSet(private val hostname: String, certificatePins: Array<String>) {
    var pins = emptyArray<String>()
        private set

    companion object {
        private val pinPrefix = "sha256/"
    }

    init {
        if(certificatePins.isNotEmpty()) {
            var tmpPins = mutableListOf<String>()
            for(pin in certificatePins) {
                tmpPins.add(pin)
            }

            pins = tmpPins.toTypedArray()
        }
    }

    private fun normalizePin(pin: String): String {
        //Check for prefix in lowercase w/o modifying the original
        return if(!pin.toLowerCase().startsWith(pinPrefix)) {
            "$pinPrefix$pin"
        } else {
            pin
        }
    }

    fun addPin(certPin: String): Boolean {
        val normalizedPin = normalizePin(certPin)

        // The duplicate check runs after normalizing, so "abc" and "sha256/abc" count as the same
        // pin.
        if(pins.contains(normalizedPin)) return false

        // A new array replaces the old one, so a caller holding the earlier pins array keeps that
        // array.
        val tmpPins = pins.toMutableList()
        val added = tmpPins.add(normalizedPin)
        pins = tmpPins.toTypedArray()
        return added
    }

    @Throws(IOException::class)
    fun matchesHost(compareTo: String): Boolean {
        // True when the lowercased hostname occurs anywhere in compareTo; for example, hostname
        // example.com matches api.example.com.
        if(compareTo.length != compareTo.replace(hostname.toLowerCase(), "").length){
            return true
        }

        return false
    }
}
