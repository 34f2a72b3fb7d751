/*
 * Drives MainActivity under Robolectric through the same object the page reaches as Android, and
 * checks each effect through Robolectric shadows: the last JavaScript and URL given to the
 * WebView, toasts, started activities, permission requests, the download queue and files in the
 * Downloads folder. Before every test, start builds a fresh activity and looks up its WebView and
 * bridge. Replies from the activity to the page are checked as JavaScript strings such as
 * Android.dataCallback().
 */
package com.solriren.ghosttown2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** The back button and the bridge Android, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityBridgeTest {
    private MainActivity activity;
    private WebView webView;
    private MainActivity.myJsInterface bridge;

    @Before public void start() {
        // setup() takes the activity through create, start and resume, so the page load and bridge
        // registration have already happened when a test begins; calling start again, as the last
        // test does, replaces all three fields.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        // The bridge is found by the name Android that the page's script uses, and the cast holds
        // only while that object is a myJsInterface.
        bridge = (MainActivity.myJsInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    private String lastJavascript() {
        // Returns the latest string the WebView shadow recorded from evaluateJavascript.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test public void backButtonRunsTheMenu() {
        // The back button is expected to hand control to the page by evaluating GT.menu().
        activity.onBackPressed();
        assertEquals("GT.menu()", lastJavascript());
    }

    @Test public void pageStateOutlivesNavigation() {
        // Before anything is set, getBack names the start page.
        assertEquals("file:///android_asset/android.html", bridge.getBack());
        bridge.setBack("file:///android_asset/other.html");
        bridge.setShared("shared text");
        bridge.setData("data text");
        // Loading another URL between the sets and the gets shows that back, shared and data are
        // held by the bridge and survive a page change.
        bridge.loadUrl("https://example.com/");
        assertEquals("file:///android_asset/other.html", bridge.getBack());
        assertEquals("shared text", bridge.getShared());
        assertEquals("data text", bridge.getData());
        assertTrue(bridge.isReal());
        assertFalse(bridge.getBuild().isEmpty());
        bridge.showShared();
        assertEquals("shared text", ShadowToast.getTextOfLatestToast());
    }

    @Test public void loadUrlAndReload() {
        bridge.loadUrl("https://example.com/page");
        assertEquals("https://example.com/page", shadowOf(webView).getLastLoadedUrl());
        bridge.reload();
        // reload is expected to load the start page rather than repeat the last URL.
        assertEquals("file:///android_asset/android.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test public void setUserAgentUsesTheGivenString() {
        bridge.setUserAgent("X/1");
        assertEquals("X/1", webView.getSettings().getUserAgentString());
    }

    @Test public void showToastShowsTheMessage() {
        bridge.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test public void keyboardStates() {
        bridge.keyboardShow();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE, softInputState());
        bridge.keyboardHide();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN, softInputState());
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The current visibility is read first because keyboardImplicit is expected to flip it,
        // whatever it was.
        boolean visible = shadowOf(imm).isSoftInputVisible();
        bridge.keyboardImplicit();
        assertEquals(!visible, shadowOf(imm).isSoftInputVisible());
    }

    private int softInputState() {
        // softInputMode also holds adjust flags; the mask keeps only the state bits, so the
        // comparison holds whatever adjust mode the activity set.
        return activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
    }

    @Test public void consoleKeepsTheNewestThousandMessages() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        chrome.onConsoleMessage(new ConsoleMessage("hi", "page.js", 7, ConsoleMessage.MessageLevel.ERROR));
        // A message is formatted as LEVEL> source(line): text, and reading consoleData empties the
        // buffer, as the second call returning an empty string shows.
        assertEquals("ERROR> page.js(7): hi", bridge.consoleData());
        assertEquals("", bridge.consoleData());
        for (int i = 0; i <= 1000; i++) {
            chrome.onConsoleMessage(new ConsoleMessage("m" + i, "s", i, ConsoleMessage.MessageLevel.LOG));
        }
        String[] kept = bridge.consoleData().split("\n");
        assertEquals(1000, kept.length);
        assertEquals("LOG> s(1): m1", kept[0]);
    }

    @Test public void chooseFileReturnsTheDocumentText() {
        bridge.chooseFile("text/plain");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", started.intent.getType());
        // 42 is the request code the activity uses for the picker, and every result below is
        // delivered against this same started intent.
        assertEquals(42, started.requestCode);

        Uri uri = Uri.parse("content://docs/notes.txt");
        // The shadow content resolver returns these bytes when the activity opens this URI.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("one\ntwo\n".getBytes()));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("one\ntwo\n", bridge.getData());
        assertEquals("Android.dataCallback()", lastJavascript());

        // Evaluating other() first means the next check on dataCallback passes only if the
        // cancelled result runs the callback again.
        webView.evaluateJavascript("other()", null);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick clears data to null.
        assertNull(bridge.getData());
        assertEquals("Android.dataCallback()", lastJavascript());

        Uri broken = Uri.parse("content://docs/broken.txt");
        shadowOf(activity.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override public int read() throws IOException { throw new IOException("cannot read"); }
        });
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(broken));
        // Every read of this stream fails, and the toast is expected to show the exception's own
        // message.
        assertEquals("cannot read", ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadQueuesACleanedName() {
        bridge.download("https://example.com/f.txt", "my file?.txt");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals("https://example.com/f.txt", shadowOf(request).getUri().toString());
        // Both the space and the question mark become underscores, and the file is placed in a
        // Download folder.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("Download/my_file_.txt"));

        bridge.download("ftp://example.com/f.txt", "f.txt");
        // A URL with the ftp scheme queues nothing, so the count stays at one, and the toast names
        // the rejected URL.
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ftp://example.com/f.txt"));
    }

    @Test public void exportWritesIntoDownloads() throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        bridge.export("some text", "my notes?.txt");
        // The same name cleaning applies here, and the text lands in the public Downloads
        // directory.
        assertEquals("some text", new String(Files.readAllBytes(new File(downloads, "my_notes_.txt").toPath())));
        assertEquals("Saved 1.0 kB to my_notes_.txt", ShadowToast.getTextOfLatestToast());

        // A directory under the target name makes the write fail, which should be reported by a
        // toast beginning File write failed.
        new File(downloads, "folder.txt").mkdir();
        bridge.export("some text", "folder.txt");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("File write failed: "));
    }

    @Test public void permissionIsAskedForAndAnswered() {
        bridge.askPermissionWriteExternalStorage();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // 43 is the request code for the storage permission; the result calls below reuse it so
        // the activity matches them to this request.
        assertEquals(43, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Each answer shows a toast and returns the outcome to the page as a boolean argument to
        // permissionCallback.
        activity.onRequestPermissionsResult(43, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
        assertEquals("Android.permissionCallback(true)", lastJavascript());
        activity.onRequestPermissionsResult(43, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission DENIED", ShadowToast.getTextOfLatestToast());
        assertEquals("Android.permissionCallback(false)", lastJavascript());
    }

    @Test public void grantedPermissionIsKnownAtStartAndAnsweredAtOnce() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted before start runs again, so the new activity sees it from
        // creation on.
        start();
        assertTrue(bridge.hasPermissionWriteExternalStorage());
        bridge.askPermissionWriteExternalStorage();
        assertEquals("Android.permissionCallback(true)", lastJavascript());
        // Already holding the permission, the bridge answers at once and no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
