/*
 * Wraps a request body so that each chunk OkHttp writes is counted and reported to a listener,
 * while length and media type come from the wrapped body. writeTo sends the wrapped body's output
 * through a counting ForwardingSink, then flushes the buffer so the last bytes reach the real
 * sink.
 */
package com.obdator.engine.httplib

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * Wrapper RequestBody object that allows callbacks to track upload progress
 */
class ProgressRequestBody(private val requestBody: RequestBody, private val progressListener: ProgressListener) : RequestBody() {

    interface ProgressListener {
        fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean)
    }

    private fun wrapSink(delegateSink: Sink): Sink = object: ForwardingSink(delegateSink) {
        private var totalBytesWritten: Long = 0L
        private var totalLength: Long = 0L

        override fun write(source: Buffer, byteCount: Long) {
            super.write(source, byteCount)

            // The length is fetched on the first write, and fetched again on later writes for as
            // long as it reports zero.
            if(totalLength == 0L) {
                totalLength = contentLength()
            }

            totalBytesWritten += byteCount

            // done is true once the count equals the length, for example 4096 of 4096 bytes; a
            // length of -1 never matches.
            progressListener.onProgress(totalBytesWritten, totalLength, totalBytesWritten == totalLength)
        }
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        // Each writeTo call builds a new wrapper, so the counters start again at zero if the body
        // is written a second time.
        val sink = Okio.buffer(wrapSink(sink))
        requestBody.writeTo(sink)
        sink.flush()
    }
}
