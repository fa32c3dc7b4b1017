/*
 * Stand-in for a network camera's remote API (a device, not part of this build). The application
 * only stores it.
 */
package com.v1.v1golf2.library;

public class SimpleRemoteApi {
}
