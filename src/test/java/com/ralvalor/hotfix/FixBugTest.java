/*
 * Checks FixBug's entry points without a network. initFixSdk keeps the context and sets the log
 * switch, insertFixInfos and clearFixInfo maintain the records held by c, and checkLocalFixedInfos
 * joins those records with files. hotFix and loadLocal must put verified patches ahead of a class
 * loader's own dex elements. Patch files are written straight into the odex directory and loaders
 * are built over a small file, so the loading code runs against real PathClassLoader fields read
 * through e. The static helpers are shared with DownloadTest by static import.
 */
package com.ralvalor.hotfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import com.ralvalor.hotfix.db.FixVersion;
import com.ralvalor.hotfix.db.c;
import com.ralvalor.hotfix.utils.AppUtils;
import com.ralvalor.hotfix.utils.e;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Start the library, keep the patch records, load the patches. */
@RunWith(RobolectricTestRunner.class)
public class FixBugTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File odex;

    @Before
    public void setUp() {
        FixBug.initFixSdk(app, true);
        odex = app.getDir("odex", Context.MODE_PRIVATE);
    }

    /**
     * The file is named patch<version>.dex, so patch("1", ...) expects patch1.dex in odex.
     */
    static FixVersion patch(String version, String url, String md5) {
        FixVersion fix = new FixVersion();
        fix.setFixVersion(version);
        fix.setFixName("patch" + version + ".dex");
        fix.setFixPath(url);
        fix.setMd5(md5);
        return fix;
    }

    /**
     * okio's md5().hex() yields lowercase hex, the same form d produces, so a file holding "good"
     * matches md5("good") as a plain string.
     */
    static String md5(String content) {
        return ByteString.encodeUtf8(content).md5().hex();
    }

    /**
     * Writes UTF-8 bytes and closes the stream before returning, so the file is complete when the
     * code under test reads it.
     */
    private File write(File dir, String name, String content) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    /** The records of this app version, as "version:status". */
    static List<String> versions(Context context) {
        List<String> versions = new ArrayList<>();
        // Uses the same version code as the library; the query has no ORDER BY, so the asserted
        // lists follow the order SQLite returns rows in.
        for (FixVersion fix : c.a(context).a(AppUtils.getAppVersionCode(context))) {
            versions.add(fix.getFixVersion() + ":" + fix.getStatus());
        }
        return versions;
    }

    @Test
    public void initFixSdkKeepsContextAndSwitchesTheLog() {
        // initFixSdk is expected to keep the application context for the utilities.
        assertSame(app, com.ralvalor.hotfix.utils.c.a());
        // With logging on, hotFix with a null callback must still write at least one line under
        // the HotFix tag.
        FixBug.hotFix(app, null);
        assertFalse(ShadowLog.getLogsForTag("HotFix").isEmpty());

        ShadowLog.clear();
        // Turning the switch off must silence FixLog for the very same call.
        FixBug.initFixSdk(app, false);
        FixBug.hotFix(app, null);
        assertTrue(ShadowLog.getLogsForTag("HotFix").isEmpty());
    }

    @Test
    public void recordsAreKeptPerPatchAndCleared() throws IOException {
        // Patch 1 is raised to 1 between the two inserts; the second insert must leave it at 1 and
        // keep patch 2, which the second list no longer names.
        FixBug.insertFixInfos(app, Arrays.asList(patch("1", "u1", "m1"), patch("2", "u2", "m2")));
        c.a(app).a(AppUtils.getAppVersionCode(app), "1", 1);
        FixBug.insertFixInfos(app, Arrays.asList(patch("1", "u1", "m1"), patch("3", "u3", "m3")));
        assertEquals(Arrays.asList("1:1", "2:0", "3:0"), versions(app));

        // No files are in odex yet, so no patch counts as fixed.
        assertFalse(FixBug.checkLocalFixedInfos(app));
        write(odex, "patch2.dex", "two");
        assertFalse("status 0 is not fixed", FixBug.checkLocalFixedInfos(app));
        // A status-1 record with its file present is the first case that answers true.
        write(odex, "patch1.dex", "one");
        assertTrue(FixBug.checkLocalFixedInfos(app));

        // Clearing removes only the record; patch1.dex stays on disk, yet the check turns false
        // because its record is gone.
        FixBug.clearFixInfo(app, "1");
        assertEquals(Arrays.asList("2:0", "3:0"), versions(app));
        assertFalse(FixBug.checkLocalFixedInfos(app));
    }

    /** The Android runtime's part: an app whose class loader is a PathClassLoader. */
    private ContextWrapper appWithPathClassLoader(final PathClassLoader loader) {
        // Wraps the real app but hands out the given loader, so FixBug changes that loader instead
        // of the test's own.
        return new ContextWrapper(app) {
            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        };
    }

    private Object[] dexElements(ClassLoader loader) throws Exception {
        // Goes from loader to pathList with a, then from pathList to dexElements with b.
        return (Object[]) e.b(e.a(loader));
    }

    /**
     * Keeps the last result; null means onFixResult has not run yet, and copy notifications are
     * ignored.
     */
    private static class Result implements IFixCallBack {
        Integer result;

        @Override
        public void onFixResult(int result) {
            this.result = result;
        }

        @Override
        public void onCopyResult() {
        }
    }

    @Test
    public void hotFixAndLoadLocalPutGoodPatchesFirst() throws Exception {
        File apk = write(app.getCacheDir(), "app.apk", "app");
        // Patch 1's MD5 matches the content written below and patch 2's does not, so only patch 1
        // may load; both records stay at status 0.
        FixBug.insertFixInfos(app, Arrays.asList(patch("1", "u1", md5("good")), patch("2", "u2", md5("other"))));
        File good = write(odex, "patch1.dex", "good");
        File bad = write(odex, "patch2.dex", "tampered");

        // Runs the same checks through hotFix and then loadLocal, each on a fresh loader so the
        // baseline elements are untouched.
        for (boolean local : new boolean[]{false, true}) {
            PathClassLoader loader = new PathClassLoader(apk.getPath(), null);
            Object[] own = dexElements(loader);
            Result result = new Result();
            if (local) {
                FixBug.loadLocal(appWithPathClassLoader(loader), result);
            } else {
                FixBug.hotFix(appWithPathClassLoader(loader), result);
            }

            // A loaded patch answers 1, while the test below answers 0 when nothing loads.
            assertEquals(Integer.valueOf(1), result.result);
            Object[] elements = dexElements(loader);
            // Exactly one element is added: the good patch, never the tampered one.
            assertEquals(own.length + 1, elements.length);
            // The patch must come first because element lookup takes the first class it finds, so
            // patched classes win over the app's own.
            assertTrue(elements[0].toString(), elements[0].toString().contains(good.getName()));
            // The original elements follow, equal to the originals and in the same order.
            assertArrayEquals(own, Arrays.copyOfRange(elements, 1, elements.length));
            assertFalse("a file with the wrong MD5 is deleted", bad.exists());
        }
    }

    @Test
    public void nothingToLoadAnswersZero() throws Exception {
        File apk = write(app.getCacheDir(), "app.apk", "app");
        PathClassLoader loader = new PathClassLoader(apk.getPath(), null);
        Object[] own = dexElements(loader);
        Result result = new Result();

        // A null first argument with a patch list answers 0 without touching any loader.
        FixLoader.loadFix(null, Arrays.asList(patch("1", "u1", md5("good"))), result);
        assertEquals(Integer.valueOf(0), result.result);

        write(odex, "patch1.dex", "good");
        result.result = null;
        // The file exists but this test inserted no records, so nothing loads.
        FixBug.hotFix(appWithPathClassLoader(loader), result);
        assertEquals("no records", Integer.valueOf(0), result.result);

        // The reverse case: a record with no file behind it.
        assertTrue(new File(odex, "patch1.dex").delete());
        FixBug.insertFixInfos(app, Arrays.asList(patch("1", "u1", md5("good"))));
        result.result = null;
        FixBug.loadLocal(appWithPathClassLoader(loader), result);
        assertEquals("no files", Integer.valueOf(0), result.result);
        // Neither call changed the loader's elements.
        assertArrayEquals(own, dexElements(loader));
    }
}
