/*
 * Loads verified patch dex files from the private "odex" directory into the running app. loadFix
 * keeps each .dex whose name matches a FixVersion and whose d.a value for "MD5" matches that
 * version's md5, and deletes the ones that fail the check. loadDexFiles builds a DexClassLoader
 * for each kept file. injectDexElements passes what e yields for that loader and for the app's
 * PathClassLoader to a.a, then stores the result as "dexElements" on the app loader's path-list
 * object. The callback receives 0 when there is nothing to load or any injection fails, and 1
 * otherwise.
 */
package com.ralvalor.hotfix;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.hotfix.db.FixVersion;
import com.ralvalor.hotfix.utils.FixLog;
import com.ralvalor.hotfix.utils.d;
import com.ralvalor.hotfix.utils.e;

import dalvik.system.DexClassLoader;
import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class FixLoader {

    /**
     * Static and cleared on every loadFix call; as a HashSet it gives no defined order in which
     * the files are loaded.
     */
    private static HashSet<File> fixFiles = new HashSet<>();


    public static void loadFix(Context context, List<FixVersion> data,
                               IFixCallBack callBack) {
        if (context == null) {
            FixLog.i("context is null");
            if (callBack != null) {
                callBack.onFixResult(0);
            }
            return;
        }
        if (data == null || data.size() <= 0) {
            FixLog.i("fix data is empty");
            if (callBack != null) {
                callBack.onFixResult(0);
            }
            return;
        }
        File odexDir = context.getDir("odex", Context.MODE_PRIVATE);
        File[] files = odexDir.listFiles();
        // When the list is empty or missing, 0 is reported and fixFiles keeps its previous
        // contents.
        if (files == null || files.length == 0) {
            FixLog.i("listFiles is null");
            if (callBack != null) {
                callBack.onFixResult(0);
            }
            return;
        }
        fixFiles.clear();
        for (File file: files) {
            if (file.getName().endsWith(".dex")) {
                if (!"classes.dex".endsWith(file.getName())) {
                    for (FixVersion version: data) {
                        if (version.getFixName().equals(file.getName())) {
                            String fileMd5 = d.a(file.getAbsolutePath(), "MD5");
                            FixLog.i("fileMd5: " + fileMd5 + "  server md5: " + version.getMd5());
                            if (!TextUtils.isEmpty(fileMd5) && fileMd5.equalsIgnoreCase(version.getMd5())) {
                                FixLog.i("loadFixeDex md5 is match");
                                fixFiles.add(file);
                            } else {
                                FixLog.i("loadFixeDex md5 is not match");
                                // A file that fails the check is deleted, so later calls will not
                                // find it.
                                file.delete();
                            }
                        }
                    }
                }

            }
        }
        loadDexFiles(context, odexDir, callBack);
    }

    private static void loadDexFiles(Context context, File odexDir,
                                    IFixCallBack callBack) {
        String odex = odexDir.getAbsolutePath() + File.separator + "opt_dex";
        File odexFile = new File(odex);
        if (!odexFile.exists()) {
            odexFile.mkdirs();
        }
        // If no file passes the checks, the loop does nothing and 1 is still reported.
        int result = 1;
        Iterator<File> iterator = fixFiles.iterator();
        while (iterator.hasNext()) {
            File dex = iterator.next();
            String dexPath = dex.getAbsolutePath();
            FixLog.i("createDexClassLoader file: " + dex.getAbsolutePath());
            // The app's own class loader is the parent, and opt_dex, created above if missing, is
            // the optimized-output directory.
            DexClassLoader dexClassLoader = new DexClassLoader(dexPath, odex,
                    null, context.getClassLoader());
            if (!injectDexElements(context, dexClassLoader)) {
                result = 0;
            }
        }
        if (callBack != null) {
            callBack.onFixResult(result);
        }
    }

    private static boolean injectDexElements(Context context, DexClassLoader dexClassLoader) {
        PathClassLoader pathClassLoader = (PathClassLoader) context.getClassLoader();
        try {
            // The patch values come first in the call to a.a, ahead of the app's own values.
            Object fixElements = e.b(e.a(dexClassLoader));

            Object pathList = e.a(pathClassLoader);
            Object appElements = e.b(pathList);
            Object dexElements = com.ralvalor.hotfix.utils.a.a(fixElements, appElements);

            e.a(pathList.getClass(),pathList,"dexElements", dexElements);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            FixLog.e("eL: "+e.getLocalizedMessage());
            return false;
        }
    }


}
