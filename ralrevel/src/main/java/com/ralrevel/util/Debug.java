package com.ralrevel.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Simple debug helper used by the project.
 * Convert informational prints to a central place so they can be toggled off easily.
 */
public final class Debug {
    // Set to true to enable output.
    public static volatile boolean ENABLED = false;

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * SimpleDateFormat is not thread-safe, so the shared instance is only used inside this
     * synchronized method. If formatting throws, the raw epoch milliseconds are printed instead.
     */
    private static synchronized String ts() {
        try {
            return sdf.format(new Date());
        } catch (Throwable t) {
            return Long.toString(System.currentTimeMillis());
        }
    }

    private static void println(String level, String msg) {
        if (!ENABLED) return;
        String thread = Thread.currentThread().getName();
        System.out.println("[RNEffects][" + level + "] " + ts() + " [" + thread + "] " + msg);
    }

    public static void info(String msg) { println("INFO", msg); }
    public static void warn(String msg) { println("WARN", msg); }
    public static void error(String msg) { println("ERROR", msg); }

    public static void error(String msg, Throwable t) {
        println("ERROR", msg + " -> " + t);
        // println's early return only ends its own call, so the stack trace needs its own ENABLED
        // check.
        if (!ENABLED) return;
        try { t.printStackTrace(System.out); } catch (Throwable ignored) {}
    }
}
