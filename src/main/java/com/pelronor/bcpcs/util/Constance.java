package com.pelronor.bcpcs.util;

public class Constance {
    /**
     * PERCON_CERT has no initializer, so it stays null until assigned elsewhere.
     */
    public static String PERCON_CERT;
    public static String SYS_CERT = "PLACEHOLDER_SYS_CERT";
}
