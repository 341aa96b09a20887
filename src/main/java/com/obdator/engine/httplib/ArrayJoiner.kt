/*
 * Joins strings with the separator placed only between neighbours, so ["a","b","c"] with "," gives
 * "a,b,c"; an empty array gives an empty string.
 */
package com.obdator.engine.httplib

object ArrayJoiner {

    fun join(array: Array<String>, separator: String): String {
        if(array.isEmpty()) return ""
        val out = StringBuilder()
        out.append(array[0])

        for(i in 1..array.count() - 1) {
            out.append(separator)
            out.append(array[i])
        }

        return out.toString()
    }
}
