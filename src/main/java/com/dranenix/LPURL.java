/*
 * Holds the protocol, host, port and path of a URL as strings.
 */
package com.dranenix;

public class LPURL {
	String protocol;
    String host;
    String port;
    String path;
    
    /**
     * Starts every part as "" rather than null, so a part that is never set still reads as an
     * empty string.
     */
    LPURL() {
    	path = "";
    	port = "";
    	host = "";
    	protocol = "";
    }
}
