/*
 * Shared constants; the one list starts empty and mutable, and nothing in this class adds to it.
 */
package com.v1.v1golf2.library;

import java.util.ArrayList;
import java.util.List;

public class Consts {

	/**
	 * Package names of builds that keep their own theme instead of Holo. This build is not one.
	 */
	public static final List<String> appsWithCutomTheme = new ArrayList<String>();
}
