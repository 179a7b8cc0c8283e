/*
 * Plain data holder for a cakey and two flags, with no behavior.
 */
package com.pelronor.hybird.module.bcpcs;

public class CaConfig {
    public String cakey;
    public boolean si_login_mode;
    public boolean enable;
}
