/*
 * Accepts only non-null strings of exactly 11 characters starting with "1"; later characters are
 * not checked.
 */
package com.pelronor.bcpcs.util;

public class PhoneVerify {
    public static boolean verify(String phone) {
        if(phone == null || phone.length() != 11 || !(phone.substring(0,1).equals("1"))){
            return false;
        }else{
            return true;
        }
    }
}
