/*
 * Logging entry points with plain and tagged overloads at four levels; every method body is empty,
 * so calls produce no output.
 */
package com.pelronor.bcpcs.util;

/**
 * 日志输出
 */
public class MyLog {
    /**
     * Constant fixed at false; no method in this class reads it.
     */
    public static final boolean DEBUG = false;

    public static void d(String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void e(String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void i(String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void w(String msg) {
    }

    public static void w(String tag, String msg) {
    }
}
