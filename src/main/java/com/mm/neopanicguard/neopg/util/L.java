/*
 * Logging calls whose empty bodies drop every message and exception.
 */
package com.mm.neopanicguard.neopg.util;

public class L {
    public static void e(String message) {
    }

    public static void e(String message, Throwable exception) {
    }

    public static void d(String message) {
    }
}
