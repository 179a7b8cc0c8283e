/*
 * Prints instead of asserting. It reuses MainActivityTest's start and call helpers to launch the
 * app and to make bridge round trips.
 */
package com.pelronor.cdzzt;

import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cdsi.CdsiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app under Robolectric: `mvn -B -q test -Dtest=AppHost`.
 * Starts the CDSI stand-in at Config.json's host, launches MainActivity and prints what it shows.
 * Not a test (surefire's default patterns skip it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        System.out.println("CDSI stand-in on port " + CdsiServer.start(CdsiServer.DEFAULT_PORT));
        MDWebview webview = MainActivityTest.start();
        System.out.println("activity: " + webview.getContext().getClass().getName());
        System.out.println("page:     " + shadowOf(webview).getLastLoadedUrl());
        System.out.println("modules:  " + webview.getModules().keySet());
        System.out.println("page calls MD.call(\"ModuleFileManager\", \"exist\", {path: \"index.txt\"}), answered:");
        // index.txt is relative, so exist reports a path under the Robolectric app's files
        // directory.
        System.out.println("          " + MainActivityTest.call(webview, "ModuleFileManager", "exist", "{\"path\":\"index.txt\"}"));
        System.out.println("page calls MD.call(\"MDBCPCS\", \"callBusiness\", {jybh: \"demo\"}), answered:");
        System.out.println("          " + MainActivityTest.call(webview, "MDBCPCS", "callBusiness", "{\"jybh\":\"demo\"}"));
        // The server is stopped only after both calls have been answered.
        CdsiServer.stop();
    }
}
