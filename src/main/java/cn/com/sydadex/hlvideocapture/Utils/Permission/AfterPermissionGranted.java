/*
 * Runtime-visible method annotation carrying one int value, so it can be read by reflection.
 */
package cn.com.sydadex.hlvideocapture.Utils.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
