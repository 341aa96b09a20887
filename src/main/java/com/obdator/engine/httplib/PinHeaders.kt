/*
 * Pairs a pin with an optional report-only pin; both can be read but not reassigned from outside.
 */
package com.obdator.engine.httplib

class PinHeaders(pin: String, reportOnlyPin: String?) {
    var pin: String = pin
        private set
    var reportOnlyPin: String? = reportOnlyPin
        private set
}
