/*
 * Drives MainActivity under Robolectric against a local music search server, which the app reaches
 * through JVM proxy properties. Each test starts that server on a free port before launch and
 * stops it afterwards. launch finds the activity through the package's launcher intent. Searches,
 * download clicks and dialog buttons go through the real views. The main looper is run by hand
 * after each step, because posted work and delayed scripts run only when a test idles the looper
 * or moves its clock.
 */
package com.galbeto.mp3downloadernene;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.mancj.materialsearchbar.MaterialSearchBar;
import com.mikepenz.iconics.IconicsDrawable;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import musicapi.MusicSearchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HttpServer musicApi;

    @Before
    public void startMusicApi() throws Exception {
        // Port 0 lets the system pick a free port, so useProxy has to come after start, because
        // the port is known only from the bound server.
        musicApi = MusicSearchServer.start(0);
        useProxy(musicApi);
    }

    @After
    public void stopMusicApi() {
        // Stops at once without waiting for open exchanges; the proxy properties stay as they are
        // until the next @Before overwrites them.
        musicApi.stop(0);
    }

    @Test
    public void startShowsMainScreenAdsConverterPageAndDownloadIcon() throws Exception {
        MainActivity activity = launch();

        assertTrue(activity.findViewById(R.id.searchBar) instanceof MaterialSearchBar);
        assertTrue(((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0) instanceof AdView);
        // Exactly one plain Dialog is shown before any download: the launch ad.
        assertEquals(1, ads());
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("http://www.youtube-mp3.org/", shadowOf(activity.webView).getLastLoadedUrl());
        ActionMenuItemView downloads = activity.findViewById(R.id.item_samplebadge);
        assertTrue(downloads.getItemData().getIcon() instanceof IconicsDrawable);
    }

    @Test
    public void downloadIconOpensListOfDownloadedFiles() throws Exception {
        MainActivity activity = launch();
        // createNewFile returns false if the name already exists. The count of 1 below also needs
        // the folder to hold nothing else.
        assertTrue(new File(MainActivity.getDownloadFilePath(activity), "Night Drive.mp3").createNewFile());

        activity.findViewById(R.id.item_samplebadge).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicListActivity.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent, so the list activity receives exactly what MainActivity
        // sent. Its content view's first child is the ListView it made in code.
        Activity list = Robolectric.buildActivity(MusicListActivity.class, started).setup().get();
        ListView files = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, files.getCount());
        assertEquals("Night Drive.mp3", files.getItemAtPosition(0));
    }

    @Test
    public void backShowsRatePromptWhoseButtonLeavesThenLeavesAtOnce() throws Exception {
        MainActivity activity = launch();
        activity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertFalse(activity.isFinishing());

        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the button click; only after that is the activity finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Once declined, the prompt no longer shows and back leaves at once
        MainActivity again = launch();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // The latest dialog is still the same object, which shows that the second back press made
        // no new AlertDialog.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchFillsListWithMatchingSongs() throws Exception {
        MainActivity activity = launch();
        ListAdapter rows = search(activity, "night DRIVE");

        // Mixed case still matches because the server lowercases both the query and the titles,
        // and the rows keep the order of the lines in catalogue.tsv.
        assertEquals(2, rows.getCount());
        assertRow(activity, rows, 0, "Night Drive", "3:45");
        assertRow(activity, rows, 1, "Night Drive / Live", "5:02");
    }

    @Test
    public void unreadableAnswerLeavesListAsItWas() throws Exception {
        MainActivity activity = launch();
        ListAdapter rows = search(activity, "rain");
        // Keeps the list object from the first answer. A different object in musicId later shows
        // that the second answer has been handled.
        List<String> answered = activity.musicId;

        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            // Status 200 with length 0 sends a chunked body, and that body is HTML where JSON is
            // expected.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>busy</html>".getBytes());
            exchange.close();
        });
        broken.start();
        useProxy(broken);
        activity.lastSearchTime = 0;
        activity.onSearchConfirmed("night");
        awaitAnswer(() -> activity.musicId != answered);
        broken.stop(0);

        // The same adapter with the same single row shows that the unreadable answer left the list
        // untouched.
        assertSame(rows, activity.listView.getAdapter());
        assertEquals(1, rows.getCount());
        assertRow(activity, rows, 0, "Morning Rain", "4:10");
    }

    @Test
    public void confirmedDownloadSubmitsPageAndQueuesMp3EveryThirdWithAnAd() throws Exception {
        MainActivity activity = launch();
        ListAdapter rows = search(activity, "night drive");
        // Fetched from the shadow of the original WebView before that view is replaced below. The
        // bridge object can then be called directly.
        Object htmlOut = shadowOf(activity.webView).getJavascriptInterface("HTMLOUT");
        final List<String> loaded = new ArrayList<>();
        // Records every URL and script the activity hands to its WebView, in order, instead of
        // running them.
        activity.webView = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }

            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                loaded.add(script);
            }
        };
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));

        // Declining the confirmation sends nothing to the page and shows no progress.
        clickDownload(activity, rows, 1, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(loaded.isEmpty());
        assertFalse(activity.progressBarDialog.isShowing());

        clickDownload(activity, rows, 1, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.progressBarDialog.isShowing());
        // Row 1's id is built into a YouTube watch address. That address is written, with its
        // slashes escaped as \/, into the page's youtube-url field.
        assertEquals("(function(){document.getElementById('youtube-url').value = \"https:\\/\\/www.youtube.com\\/watch?v=k9LbT4wRz8e\";})()",
                loaded.get(0));
        assertTrue(loaded.get(1).contains("getElementById('submit')"));
        // The later scripts are delayed. Moving the clock 3 s releases the one that reads dl_link,
        // and 2 s more, 5 s in all, closes the progress dialog.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(loaded.get(2).contains("HTMLOUT.processHTML( document.getElementById('dl_link').innerHTML)"));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(activity.progressBarDialog.isShowing());

        // A page whose link is not ready yet queues nothing
        ((MainActivity.MyJavaScriptMp3Interface) htmlOut).processHTML("<a href=\"#\">Convert</a>");
        assertEquals(0, downloads.getRequestCount());
        ((MainActivity.MyJavaScriptMp3Interface) htmlOut).processHTML(
                "<a href=\"/get?video_id=k9LbT4wRz8e&amp;ts_create=1700000000&amp;r=MTI3&amp;h2=9f8e\"><b>Download</b></a>");
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The href is joined to the site origin, with each &amp; turned back into &.
        assertEquals("http://www.youtube-mp3.org/get?video_id=k9LbT4wRz8e&ts_create=1700000000&r=MTI3&h2=9f8e",
                request.getUri().toString());
        // The slash in the title becomes an underscore in the file name: "Night Drive / Live"
        // gives "Night Drive _ Live.mp3".
        assertEquals(new File(MainActivity.getDownloadFilePath(activity), "Night Drive _ Live.mp3").getPath(),
                request.getDestination().getPath());

        // Beside the launch ad, the third download brings the next
        clickDownload(activity, rows, 0, DialogInterface.BUTTON_POSITIVE);
        // The declined click does not count. The confirmed clicks are downloads one, two and
        // three, so the ad count stays at 1 here and reaches 2 only with the next one.
        assertEquals(1, ads());
        clickDownload(activity, rows, 0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, ads());
    }

    /**
     * The cast also checks that the manifest's launcher is MainActivity. setup runs create, start
     * and resume, and idling then runs whatever they posted.
     */
    private static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher.asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * These properties are JVM-wide, so every plain-http request in this process goes to the given
     * server, whatever host it names. The last call wins, which is how a test switches servers
     * mid-run.
     */
    private static void useProxy(HttpServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * The search action reaches onSearchConfirmed through the search bar's listener. The wait ends
     * at the first adapter, so a second search on the same activity would return at once with the
     * old adapter.
     */
    private static ListAdapter search(MainActivity activity, String query) throws InterruptedException {
        MaterialSearchBar searchBar = activity.findViewById(R.id.searchBar);
        searchBar.setText(query);
        searchBar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        awaitAnswer(() -> activity.listView.getAdapter() != null);
        return activity.listView.getAdapter();
    }

    // Fuel answers on its own thread and hands the result to the main looper: run that until done
    private static void awaitAnswer(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertRow(MainActivity activity, ListAdapter rows, int position, String title, String time) {
        // Builds a fresh row view with no view to reuse, then reads its songtext and musictime
        // fields.
        View row = rows.getView(position, null, activity.listView);
        assertEquals(title, ((TextView) row.findViewById(R.id.songtext)).getText().toString());
        assertEquals(time, ((TextView) row.findViewById(R.id.musictime)).getText().toString());
    }

    private static void clickDownload(MainActivity activity, ListAdapter rows, int position, int button) {
        // Clicks the download button of a freshly built row. The confirmation it opens must be the
        // latest dialog and a support AlertDialog, or the cast throws.
        rows.getView(position, null, activity.listView).findViewById(R.id.download).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs only work that is already due; delayed steps need the clock moved.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The ad stand-in's full-screen ads are plain dialogs
    private static long ads() {
        // The exact class comparison leaves out subclasses such as AlertDialog, so the
        // confirmations and the rate prompt are not counted.
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.getClass() == Dialog.class).count();
    }
}
