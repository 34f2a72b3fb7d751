/*
 * Hosts a web app from the app's asset folder in a WebView and exposes a JavaScript bridge object,
 * registered as "Android", through which page scripts share strings, pick files, download, export,
 * change the keyboard and ask for storage permission. Bridge methods are called on a WebView
 * background thread, so each one that touches views, windows or activities posts its work with
 * runOnUiThread. Results that arrive later, such as picked document text and permission answers,
 * are stored on the bridge object and announced to the page by evaluating Android.dataCallback()
 * or Android.permissionCallback(...). Page console output is collected into a bounded list shared
 * under a lock, and the page drains it through consoleData(). onCreate must run first because it
 * creates the WebView and bridge that every other callback dereferences.
 */
package com.solriren.ghosttown2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * The single WebView, assigned in onCreate; bridge Runnables and activity callbacks all drive
     * it.
     */
    private WebView mWebView;
    /**
     * Kept after onCreate so setUserAgent can change the user agent later without looking the
     * settings up again.
     */
    private WebSettings webSettings;
    /**
     * Lets code inside the bridge's anonymous Runnables pass the activity, where a bare this would
     * mean the Runnable.
     */
    private Activity thisActivity = this;
    /**
     * Shared between onConsoleMessage on the UI thread and consoleData on the bridge thread, so
     * every access synchronizes on the list itself; it holds at most 1000 entries.
     */
    List<String> logMessages = new ArrayList<String>();
    /**
     * Null until onCreate; onActivityResult and onRequestPermissionsResult read and write its
     * fields.
     */
    myJsInterface mjsi = null;

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; its value 43 differs
     * from READ_REQUEST_CODE 42.
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 43;

    /**
     * Reads the whole document through the content resolver using the platform default charset,
     * appending '\n' after every line, so "a\r\nb" becomes "a\nb\n" and an empty document gives
     * "". The stream is closed in finally even if reading throws.
     */
    private String readTextFromUri(Uri uri) throws IOException {
        InputStream inputStream = getContentResolver().openInputStream(uri);
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line).append('\n');
            }
        } finally {
            inputStream.close();
        }

        return stringBuilder.toString();
    }

    public class myJsInterface {
        private Context con;

        public myJsInterface(Context c) {
            con=c;
        }
        /**
         * Holds a URL for the page through setBack and getBack; it starts as the asset entry page.
         */
        public String back = "file:///android_asset/android.html";
        public String shared = "";
        /**
         * Carries picked document text to the page; onActivityResult sets it to null on cancel or
         * read failure, so the page can tell that apart from an empty file.
         */
        public String data = "";
        /**
         * Tags the document picker request so onActivityResult can recognise its reply.
         */
        public final static int READ_REQUEST_CODE = 42;
        /**
         * Set true while the picker is open and cleared when its result arrives.
         */
        public Boolean normalBack = false;
        /**
         * Written only in onCreate and onRequestPermissionsResult, and read by the page through
         * hasPermissionWriteExternalStorage.
         */
        public Boolean permissionWriteExternalStorage = false;

        @JavascriptInterface public boolean hasPermissionWriteExternalStorage() {return permissionWriteExternalStorage;}
        @JavascriptInterface public void setBack(String url) {back = url;}
        @JavascriptInterface public String getBack() {return back;}
        @JavascriptInterface public void setShared(String txt) {shared = txt;}
        @JavascriptInterface public String getShared() {return shared;}
        @JavascriptInterface public void setData(String txt) {data = txt;}
        @JavascriptInterface public String getData() {return data;}
        /**
         * Always returns true, giving the page a call that only succeeds when this bridge is
         * present.
         */
        @JavascriptInterface public boolean isReal() {return true;}

        /**
         * Posts the navigation to the UI thread; the inner catch reports failures of the load
         * itself as a toast, and the outer catch reports failures of posting.
         */
        @JavascriptInterface public  void loadUrl(final String url) {
            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            mWebView.loadUrl(url);

                        } catch (Exception ex) {
                            showToast(ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                showToast(ex.getMessage());
            }
        }
        /**
         * Goes back to the fixed asset entry page rather than reloading the current URL.
         */
        @JavascriptInterface public void reload() {
            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            mWebView.loadUrl("file:///android_asset/android.html");

                        } catch (Exception ex) {
                            showToast(ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                showToast(ex.getMessage());
            }
        }

        /**
         * Changes the user agent on the stored settings; it applies to requests made after the
         * change.
         */
        @JavascriptInterface public void setUserAgent(final String uA) {
            try {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try {
                            webSettings.setUserAgentString(uA);
                        } catch (Exception ex) {
                            showToast(ex.getMessage());
                        }
                    }
                });
            } catch (Exception ex) {
                showToast(ex.getMessage());
            }
        }

        /**
         * Replaces each character outside letters, digits, underscore, dot, apostrophe, comma,
         * parentheses and hyphen with one underscore, keeping the length; "my file/1.txt" becomes
         * "my_file_1.txt", so slashes cannot add directories under Downloads.
         */
        private String whitelistFilename(String filename) {
            return filename.replaceAll("[^a-zA-Z0-9_\\.\\'\\,\\(\\)\\-]", "_");
        }
        /**
         * Posted to the UI thread so it works from both the bridge thread and UI code; con is the
         * activity passed in onCreate.
         */
        @JavascriptInterface public void showToast(final String msg) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                Toast.makeText(con, msg, Toast.LENGTH_LONG).show();
                }
            });
        }
        /**
         * Shows the current shared string as a long toast.
         */
        @JavascriptInterface
        public void showShared() {
            runOnUiThread(new Runnable() {@Override public void run() {
                Toast.makeText(con, shared, Toast.LENGTH_LONG).show();
            }});
        }
        /**
         * Sets the window's soft input mode rather than showing the keyboard directly, so the
         * system applies it according to that mode.
         */
        @JavascriptInterface public void keyboardShow() {
            runOnUiThread(new Runnable() {@Override public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }});
        }
        @JavascriptInterface public void keyboardHide() {
            runOnUiThread(new Runnable() {@Override public void run() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }});
        }
        /**
         * toggleSoftInput hides the keyboard if it is showing and otherwise shows it implicitly.
         */
        @JavascriptInterface public void keyboardImplicit() {
            runOnUiThread(new Runnable() {@Override public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }});
        }
        /**
         * Join and clear happen under the same lock as onConsoleMessage, so no message is lost or
         * returned twice between them; an empty list yields "".
         */
        @JavascriptInterface public String consoleData() {
            synchronized (logMessages) {
                String ret = TextUtils.join("\n", logMessages);
                logMessages.clear();
                return ret;
            }
        }
        @JavascriptInterface public void chooseFile(final String mimetype)
        {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        normalBack = true;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType(mimetype);
                        startActivityForResult(intent, READ_REQUEST_CODE);
                    } catch (Exception ex)
                    {showToast("chooseFile("+mimetype+") failed: "+ex.getMessage());}
                }
            });
        }
        /**
         * Hands the URL to the system DownloadManager, which fetches it in the background into the
         * public Downloads folder under the filtered name; enqueue returns at once and the page
         * gets no completion callback from here.
         */
        @JavascriptInterface
        public void download(final String url, final String fileName) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, whitelistFilename(fileName));
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloadManager.enqueue(request);
                    } catch (Exception ex) {
                        showToast(ex.getMessage());
                    }
                }
            });
        }
        /**
         * Writes the string with the default charset into the public Downloads folder;
         * FileOutputStream truncates an existing file, so a repeated name overwrites it.
         */
        @JavascriptInterface
        public void export(final String data, final String fileName) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    File path = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOWNLOADS );
                    File file = new File( path, whitelistFilename(fileName));
                    try {
                        file.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(file);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        try {
                            // Closing the writer flushes its encoder buffer into fOut; the finally
                            // still closes fOut if append throws.
                            myOutWriter.append(data);
                            myOutWriter.close();
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        // Size is characters divided by 1000 rounded up, so 2500 characters shows
                        // as "3.0 kB".
                        showToast("Saved "+Math.ceil(data.length()/1000.0)+" kB to "+whitelistFilename(fileName));
                    } catch (Exception ex) {showToast("File write failed: "+ex.getMessage());}
                }
            });
        }
        /**
         * If already granted, reports true to the page at once; otherwise shows the system dialog,
         * whose answer arrives in onRequestPermissionsResult.
         */
        @JavascriptInterface
        public void askPermissionWriteExternalStorage() {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                            //User has previously accepted this permission
                            if (ContextCompat.checkSelfPermission(thisActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED)
                            {
                                mWebView.evaluateJavascript("Android.permissionCallback(true)", null);
                            }
                            if (ContextCompat.checkSelfPermission(thisActivity,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED)
                            {
                                ActivityCompat.requestPermissions(thisActivity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                                // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE is an
                                // app-defined int constant. The callback method gets the
                                // result of the request.
                            }
                    } catch (Exception e) {
                        // Already on the UI thread here, so the toast is shown directly instead of
                        // through showToast.
                        Toast.makeText(con,"Error: "+e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        /**
         * Returns a fixed label string built into the app.
         */
        @JavascriptInterface public String getBuild() {return "2017-11-30T14:05:59 build 15";}
    }


    /**
     * Acts only on replies tagged READ_REQUEST_CODE. On success with an intent, the text is read,
     * stored in mjsi.data and announced with Android.dataCallback(), after which the page fetches
     * it with getData(); a success without an intent triggers no callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // The ACTION_OPEN_DOCUMENT intent was sent with the request code
        // READ_REQUEST_CODE. If the request code seen here doesn't match, it's the
        // response to some other intent, and the code below shouldn't run at all.
        if (requestCode == mjsi.READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The document selected by the user won't be returned in the intent.
            // Instead, a URI to that document will be contained in the return intent
            // provided to this method as a parameter.
            // Pull that URI using resultData.getData().
            Uri uri = null;
            String fileContents = "";
            if (resultData != null) {
                uri = resultData.getData();
                try {
                    fileContents = readTextFromUri(uri);
                } catch (IOException e) {
                    // Null marks a failed read, distinct from "" for an empty document.
                    fileContents = null;
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
                try {
                    // Data is stored before the callback runs, so getData() inside
                    // Android.dataCallback() already sees it.
                    mjsi.normalBack = false;
                    mjsi.data = fileContents;
                    mWebView.evaluateJavascript("Android.dataCallback()", null);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }
        // A cancelled picker still calls back, with data null, so the page is not left waiting.
        if (requestCode == mjsi.READ_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            mjsi.normalBack = false;
            mjsi.data = null;
            mWebView.evaluateJavascript("Android.dataCallback()", null);
        }
    }

    /**
     * Only the first result is checked because a single permission was requested; an empty array,
     * as when the dialog is interrupted, counts as denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The flag is set before the callback so the page sees true if it calls
                    // hasPermissionWriteExternalStorage inside it.
                    mjsi.permissionWriteExternalStorage = true;
                    Toast.makeText(thisActivity,"Permission granted", Toast.LENGTH_LONG).show();
                    mWebView.evaluateJavascript("Android.permissionCallback(true)", null);
                } else {
                    mWebView.evaluateJavascript("Android.permissionCallback(false)", null);
                    Toast.makeText(thisActivity,"Permission DENIED", Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * The bridge is added before loadUrl so the Android object exists when the first page's
     * scripts run.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebView = findViewById(R.id.webView);
        webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                synchronized (logMessages) {
                    // Each entry reads "LEVEL> source(line): message"; adding the 1001st entry
                    // removes the oldest, keeping the list at 1000.
                    logMessages.add(cm.messageLevel().toString()+"> "+cm.sourceId()+"("+cm.lineNumber()+"): "+cm.message());
                    if (logMessages.size() > 1000) {logMessages.remove(0);}
                }
                // Passing the message to super leaves the default console handling in place.
                return super.onConsoleMessage(cm);
            }});
        mjsi = new myJsInterface(this);
        mWebView.addJavascriptInterface(mjsi, "Android");
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            // The setting exists only from API 16, hence the version check; file pages are kept
            // from reaching content of any origin.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Lets media start without a user tap.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.loadUrl("file:///android_asset/android.html");

        // Here, thisActivity is the current activity
        if (ContextCompat.checkSelfPermission(thisActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            // Initial value for the page; later grants update it in onRequestPermissionsResult.
            mjsi.permissionWriteExternalStorage = true;
        } else {
            mjsi.permissionWriteExternalStorage = false;
        }
    }

    /**
     * super is not called, so the back key never closes the activity; the page's GT.menu() handles
     * it instead.
     */
    @Override
    public void onBackPressed() {
        mWebView.evaluateJavascript("GT.menu()", null);
    }
}
