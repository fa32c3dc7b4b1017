/*
 * Gives app servers NanoHTTPD's port constructor to subclass.
 */
package com.v1.v1golf2.library.util;

import fi.iki.elonen.NanoHTTPD;

/**
 * The app's base for its small embedded HTTP servers.
 */
public class HTTPD extends NanoHTTPD {

	public HTTPD(int port) {
		super(port);
	}
}
