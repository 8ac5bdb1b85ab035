package com.datatests.utility;

public class SysUtils {

    /**
     * Sleeps for the given milliseconds; an interrupt ends the sleep early.
     */
    public static void MySleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
