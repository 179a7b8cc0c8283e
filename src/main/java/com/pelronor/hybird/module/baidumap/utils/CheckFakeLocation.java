/*
 * Checks for signs that the app runs inside a cloned or hooked environment. checkByHasSameUid
 * reads this process's cgroup through CommandUtil to build a ps-style user name, then counts ps
 * lines for that user whose last column names an existing /data/data directory. isInstallVirtual
 * instead scans the installed packages against a fixed map of package names. checkPkg counts
 * installed packages that carry this app's own package name. All methods are static and share no
 * state.
 */
package com.pelronor.hybird.module.baidumap.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.pelronor.hybird.md.engine.easyprotector.CommandUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CheckFakeLocation {


    public static boolean checkByHasSameUid() {
        // A null or empty format means no numeric uid could be read from the cgroup, so the check
        // reports false rather than guessing.
        String uidFormat = getUidStrFormat();
        if (TextUtils.isEmpty(uidFormat)) {
            return false;
        }
        CommandUtil commandUtil = CommandUtil.getSingleInstance();
        String psstr = commandUtil.exec("ps");
        if (TextUtils.isEmpty(psstr)) {
            return false;
        }
        String[] psArray = psstr.split("\n");
        int sameUid = 0;
        if (psArray != null && psArray.length > 0) {
            for(int i = 0; i < psArray.length; ++i) {
                // Appending a space keeps a user such as u0_a12 from also matching lines for
                // u0_a123.
                if (psArray[i].contains(uidFormat + " ")) {
                    // The process name is taken as the text after the last space; when lastIndexOf
                    // finds no space it returns -1, the <=0 test picks 0, and the whole line is
                    // used.
                    int start = psArray[i].lastIndexOf(" ") <= 0 ? 0 : psArray[i].lastIndexOf(" ") + 1;
                    String name = psArray[i].substring(start, psArray[i].length());
                    String dataPath = String.format(Locale.CHINA, "/data/data/%s", name);
                    File file = new File(dataPath);
                    if (file.exists()) {
                        ++sameUid;
                    }
                }
            }

            // One match is expected for the app's own process, so only a second existing data
            // directory under the same user counts.
            return sameUid > 1;
        } else {
            return false;
        }
    }

    private static String getUidStrFormat() {
        String cgroup = CommandUtil.getSingleInstance().exec("cat /proc/self/cgroup");
        if (cgroup != null && cgroup.length() != 0) {
            // lastIndexOf means the last uid entry in the file is used; the slice starts four
            // characters after it, past "uid" and one separator, and runs to "/pid" or to the end
            // of the text.
            int uidIndex = cgroup.lastIndexOf("uid");
            int pindex = cgroup.lastIndexOf("/pid");
            if (uidIndex < 0) {
                return null;
            } else {
                pindex = pindex <= 0 ? cgroup.length() : pindex;
                String uidStr = cgroup.substring(uidIndex + 4, pindex);

                try {
                    uidStr = uidStr.replaceAll("\n", "");
                    // Example: uidStr "10123" gives 10123 - 10000 = 123 and the format "u0_a123".
                    // Any non-digit left after stripping newlines yields null, and a value too
                    // large for Integer.valueOf throws into the catch below, which also returns
                    // null.
                    return isNumber(uidStr) ? "u0_a" + String.format("%d", Integer.valueOf(uidStr) - 10000) : null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    private static boolean isNumber(String str) {
        if (str != null && str.length() != 0) {
            for(int i = 0; i < str.length(); ++i) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the package list reports this app's package name more than once; a null
     * context or any exception from the package manager gives false.
     */
    private static boolean checkPkg(Context context) {
        try {
            if (context == null) {
                return false;
            } else {
                String selfName = context.getPackageName();
                int pkgCount = 0;
                List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages(0);

                for (PackageInfo pkgInfo : pkgInfos) {
                    if (selfName.equals(pkgInfo.packageName)) {
                        ++pkgCount;
                    }
                }

                return pkgCount > 1;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true at the first installed package whose name is a key of getVirtualPackageNames.
     * The context is used without a null check, so it must not be null.
     */
    public static boolean isInstallVirtual(Context context) {
        Map<String, String> virtualPackages = getVirtualPackageNames();
        PackageManager packageManager = context
                .getPackageManager();
        List<PackageInfo> packageInfos = packageManager
                .getInstalledPackages(0);// 匹配返回已安装的应用程序包信息;0表示没有信息标志
        for (int i = 0; i < packageInfos.size(); i++) {
            PackageInfo packageInfo = packageInfos.get(i);
            String packageName = packageInfo.packageName;
            if(virtualPackages.get(packageName) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys and values are identical because isInstallVirtual only tests whether a key is present;
     * the map is built anew on every call.
     */
    private static Map<String,String> getVirtualPackageNames(){
        Map<String,String> packageNames = new HashMap<String,String>();
        //手机分身等
        packageNames.put("com.lerist.fakelocation","com.lerist.fakelocation");
        packageNames.put("top.a1024bytes.mockloc.ca.pro","top.a1024bytes.mockloc.ca.pro");
        packageNames.put("com.qgwapp.shadowside","com.qgwapp.shadowside");
        packageNames.put("net.superal","net.superal");
        packageNames.put("com.deniu.daniu","com.deniu.daniu");
        packageNames.put("com.deniu.multi","com.deniu.multi");
        packageNames.put("com.txy.anywhere","com.txy.anywhere");
        //太极 vxp等
        packageNames.put("me.weishu.exp","me.weishu.exp");
        packageNames.put("de.robv.android.xposed.installer","de.robv.android.xposed.installer");
        packageNames.put("github.tornaco.xposedmoduletest","github.tornaco.xposedmoduletest");

        return packageNames;
    }
}
