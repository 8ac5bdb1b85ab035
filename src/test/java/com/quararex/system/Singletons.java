package com.quararex.system;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new Application for each test, while the helpers keep the first Context
 * they are given: tests drop the kept instances first.
 */
public class Singletons {

	public static void reset(Class<?>... classes) throws Exception {
		for(Class<?> cls : classes) {
			Field instance = cls.getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}
}
