package com.sollerix.smartlight.utils;

/**
 * Feedback on a click. This build gives none.
 */
public final class Interactor {

	public static void play() {
	}

}
