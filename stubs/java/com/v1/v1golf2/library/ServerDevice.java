/*
 * Stand-in for a network camera's device description (a device, not part of this build). The
 * application only stores it.
 */
package com.v1.v1golf2.library;

public class ServerDevice {
}
