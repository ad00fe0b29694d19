/*
 * Runs the whole download path against a local MockWebServer and checks where FixBug.init leaves
 * files, records and callbacks. The server answers every path with "dex of " plus that path, so
 * each patch's MD5 and file content are known before the request. Each test starts init and then
 * pumps the main looper until success or failure arrives. The cases are a clean run, a repeat run
 * that must fetch nothing, a patch whose MD5 never matches and is retried, a patch dropped from
 * the list, and a write failure in the download directory.
 */
package com.ralvalor.hotfix;

import static com.ralvalor.hotfix.FixBugTest.md5;
import static com.ralvalor.hotfix.FixBugTest.patch;
import static com.ralvalor.hotfix.FixBugTest.versions;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ralvalor.hotfix.cache.IDownLoadCallBack;
import com.ralvalor.hotfix.db.FixVersion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Download the patches from a patch server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private File odex;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        FixBug.initFixSdk(app, true);
        odex = app.getDir("odex", Context.MODE_PRIVATE);
        // Private download directory, expected to hold no dex files once the patches are copied
        // into odex.
        downloads = app.getDir("wwq", Context.MODE_PRIVATE);
        // Deterministic bodies: a request for /patch1.dex is answered with "dex of /patch1.dex".
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("dex of " + request.getPath());
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting the server down after each test releases its port and threads.
        server.shutdown();
    }

    private FixVersion served(String version) {
        // Path and file name share the version: served("2") serves /patch2.dex, names the file
        // patch2.dex and expects the MD5 of "dex of /patch2.dex".
        String path = "/patch" + version + ".dex";
        return patch(version, server.url(path).toString(), md5("dex of " + path));
    }

    /**
     * success and failed stay null until their callback runs, which is how the wait loop knows to
     * stop.
     */
    private static class Progress implements IDownLoadCallBack {
        final List<Integer> progress = new ArrayList<>();
        Integer success;
        String failed;

        @Override
        public void onSuccess(String msg, File dir, int percent) {
            success = percent;
        }

        @Override
        public void onFailed(String msg) {
            failed = msg;
        }

        @Override
        public void onPregress(int percent) {
            progress.add(percent);
        }
    }

    private Progress download(List<FixVersion> list) throws InterruptedException {
        Progress progress = new Progress();
        // Arrays.asList gives a fixed-size list, so init receives an ordinary modifiable copy
        // instead.
        new FixBug(app, progress).init(new ArrayList<>(list));
        // At most 1000 rounds of 10 ms, about ten seconds; each round idles the main looper so
        // callbacks posted to the main thread run, and the loop stops early once either outcome is
        // set, returning unchanged on timeout.
        for (int i = 0; i < 1000 && progress.success == null && progress.failed == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return progress;
    }

    private String[] dexFiles(File dir) {
        // Only .dex names are compared, and sorting makes the order independent of the file
        // system's listing order.
        String[] names = dir.list((d, name) -> name.endsWith(".dex"));
        Arrays.sort(names);
        return names;
    }

    /**
     * A clean run: both patches are fetched, verified, copied into odex and marked as downloaded.
     */
    @Test
    public void patchesAreDownloadedCheckedAndCopiedToOdex() throws Exception {
        Progress progress = download(Arrays.asList(served("1"), served("2")));

        assertNull(progress.failed);
        assertFalse(progress.progress.isEmpty());
        assertEquals(Integer.valueOf(100), progress.success);
        assertArrayEquals(new String[]{"patch1.dex", "patch2.dex"}, dexFiles(odex));
        assertEquals("dex of /patch2.dex", new String(Files.readAllBytes(new File(odex, "patch2.dex").toPath()), "UTF-8"));
        // No dex file is left behind in the download directory once the copy into odex is done.
        assertEquals(0, dexFiles(downloads).length);
        assertFalse("no code goes through shared storage",
                new File(Environment.getExternalStorageDirectory(), "wwq").exists());
        // Both records end at status 1, which together with the files in odex makes
        // checkLocalFixedInfos true.
        assertEquals(Arrays.asList("1:1", "2:1"), versions(app));
        assertTrue(FixBug.checkLocalFixedInfos(app));
    }

    @Test
    public void knownPatchesAreSkippedBadOnesRetriedAndDroppedOnesForgotten() throws Exception {
        // The first run fetches both patches; its request count is the baseline for what follows.
        download(Arrays.asList(served("1"), served("2")));
        int requests = server.getRequestCount();

        Progress again = new Progress();
        // Same list again: success is expected before init returns, with no looper pumping and no
        // new requests.
        new FixBug(app, again).init(new ArrayList<>(Arrays.asList(served("1"), served("2"))));
        assertEquals("nothing to fetch: success at once", Integer.valueOf(100), again.success);
        assertEquals(requests, server.getRequestCount());

        // Patch 3's MD5 belongs to other content, so every download of it fails verification.
        FixVersion wrongMd5 = served("3");
        wrongMd5.setMd5(md5("something else"));
        Progress progress = download(Arrays.asList(served("1"), wrongMd5));
        // Patch 1 is already known, so the count grows only by the three attempts at patch 3.
        assertEquals("first try and two retries", requests + 3, server.getRequestCount());
        assertNotNull(progress.failed);
        assertNull(progress.success);
        assertArrayEquals("patch 2 is no longer listed", new String[]{"patch1.dex"}, dexFiles(odex));
        // Record 2 is gone along with its file, and record 3 stays at 0 because it never passed
        // verification.
        assertEquals(Arrays.asList("1:1", "3:0"), versions(app));
    }

    @Test
    public void aWriteErrorIsReportedAsAFailure() throws Exception {
        // A directory at the download target's path makes opening the file for writing fail, and
        // that failure must reach onFailed.
        assertTrue(new File(downloads, "patch1.dex").mkdirs());
        Progress progress = download(Arrays.asList(served("1")));
        assertNotNull(progress.failed);
        assertNull(progress.success);
        // Nothing reaches odex when the download step fails.
        assertFalse(new File(odex, "patch1.dex").exists());
    }
}
