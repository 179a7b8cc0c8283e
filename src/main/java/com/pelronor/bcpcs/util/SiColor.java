/*
 * Hex color strings for hint text and for ordinary text.
 */
package com.pelronor.bcpcs.util;

public class SiColor {

    public static final String DefaultHintColor = "#A7A7A7";

    public static final String DefaultTextColor="#333333";
}
