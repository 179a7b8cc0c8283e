/*
 * Checks, on Robolectric's package manager, that the fake-location check stays false while only an
 * unrelated package is installed and turns true once a package from its list appears, and that the
 * same-uid check finds nothing when run on the test JVM.
 */
package com.pelronor.hybird.module.baidumap.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CheckFakeLocationTest {

    @Test
    public void isInstallVirtualWhenAListedPackageIsInstalled() {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.notes";
        shadowOf(context.getPackageManager()).installPackage(other);
        assertFalse(CheckFakeLocation.isInstallVirtual(context));

        PackageInfo fake = new PackageInfo();
        fake.packageName = "com.lerist.fakelocation";
        // The listed package is added on top of the unrelated one, so the true answer comes from
        // this package alone.
        shadowOf(context.getPackageManager()).installPackage(fake);
        assertTrue(CheckFakeLocation.isInstallVirtual(context));
    }

    /** The commands run for real: this JVM's cgroup names no Android app uid, so no twin is found. */
    @Test
    public void checkByHasSameUidOnAHostWithoutAppUid() {
        assertFalse(CheckFakeLocation.checkByHasSameUid());
    }
}
