/*
 * Gives tests a user's CA state without the licence step. caChannel switches the shared MDBCPCS
 * config by reflection, reset drops the client and IkeyManager singletons, and enter rebuilds them
 * for one user's folder under itruscadb. enter calls reset itself, then readies the folder, its
 * PINs and the server certificate before setting nowDir.
 */
package com.pelronor.si.cd.ca;

import android.content.Context;

import com.obrenor.raapi.implement.ClientForAndroid;
import com.pelronor.hybird.module.bcpcs.BcdpConfig;
import com.pelronor.hybird.module.bcpcs.MDBCPCS;

import java.io.File;
import java.lang.reflect.Field;

import cdsi.CdsiCa;

/**
 * Test set-up behind the CA licence check, which nothing passes: does for a user what
 * IkeyManager.setCaBaseInfo does after that check.
 */
public final class CaTestSupport {

    /** Sets cakey in MDBCPCS's config (read from Config.json), so its calls take the CA channel. */
    public static BcdpConfig caChannel() throws Exception {
        Field field = MDBCPCS.class.getDeclaredField("bcdpConfig");
        field.setAccessible(true);
        // get(null) reads a static field, so the object returned is the one every MDBCPCS call
        // uses; callers must set cakey back to empty.
        BcdpConfig config = (BcdpConfig) field.get(null);
        config.cakey = "ca";
        return config;
    }

    /** Drops the CA singletons of an earlier test (they keep its context and current folder). */
    public static void reset(Context context) throws Exception {
        ClientForAndroid.getInstance(context).destory();
        // Nulling the static instance makes the next getInstance build a new IkeyManager for the
        // given context.
        field("instance").set(null, null);
    }

    /**
     * Points the client at user's CA folder with its PINs, imports the CDSI stand-in's certificate
     * as "cdsiyh" when missing and makes that folder IkeyManager's current one.
     */
    public static IkeyManager enter(Context context, String user) throws Exception {
        reset(context);
        IkeyManager manager = IkeyManager.getInstance(context);
        String dir = manager.getCaSaveDir(user);
        File folder = new File(context.getFilesDir(), "itruscadb/" + dir);
        folder.mkdirs();
        ClientForAndroid client = ClientForAndroid.getInstance(context);
        client.setSystemDBDir(folder.getPath());
        // Only an answer of 3 sets the admin and user PINs; any other answer leaves the folder's
        // PINs as they are.
        if (client.verifyUserPIN("admin") == 3) {
            client.setAdminPIN("", "admin");
            client.initUserPIN("admin", "admin");
        }
        // Imports the server certificate only when it is absent, so entering the same folder again
        // adds no second copy.
        if (!manager.hasPublicKey()) {
            client.importCertWithNickname(CdsiCa.certificate(), "cdsiyh");
        }
        field("nowDir").set(manager, dir);
        return manager;
    }

    private static Field field(String name) throws Exception {
        Field field = IkeyManager.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
