/*
 * Searches a music API for songs, lists the results, and on a confirmed tap drives a hidden
 * WebView through a conversion page to get an MP3 link that DownloadManager saves under a myMusic
 * folder. A search flows from onSearchConfirmed into SearchSong, which rebuilds four parallel
 * result lists and a new CustomAdapter. A row's download button fills and submits the page's form,
 * and three seconds later page script hands the link markup to
 * MyJavaScriptMp3Interface.processHTML, which builds the URL and calls DownloadMp3Service. The
 * fields currentMusicId and currentMusicName carry the chosen song from the tap to that callback,
 * and the shared handler times both the link read and a progress dialog. Start must run before any
 * tap, because it creates the WebView and the dialog.
 */
package com.galbeto.mp3downloadernene;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.github.kittinunf.fuel.Fuel;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.core.Request;
import com.github.kittinunf.fuel.core.Response;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.image.SmartImageView;
import com.mancj.materialsearchbar.MaterialSearchBar;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;

public class MainActivity extends ResimliAdsActivity implements MaterialSearchBar.OnSearchActionListener {

    /**
     * Created once in setMp3ProgressBar and reused for every download; its progress comes from
     * progressRunnable's timer, not from the real transfer.
     */
    ProgressDialog progressBarDialog;
    /**
     * Created during construction on the UI thread, so it posts to the main looper; it schedules
     * both the progress ticks and the delayed link read.
     */
    final Handler handler = new Handler();

    private MaterialSearchBar searchBar;
    public ListView listView;
    public CustomAdapter adapterList;

    /**
     * Parallel lists: index i in each of the four describes the same search result, and the
     * adapter reads them by row position.
     */
    public ArrayList<String>musicTitle = new ArrayList<String>();
    public ArrayList<String>musicId = new ArrayList<String>();
    public ArrayList<String>musicImage = new ArrayList<String>();
    public ArrayList<String>musicTime = new ArrayList<String>();

    /**
     * Counts confirmed downloads for this activity instance; the 3rd, 6th, 9th and so on also show
     * an interstitial.
     */
    public int downCounter;

    /**
     * Milliseconds between progress ticks; 100 steps of 50 ms close the dialog after about 5000
     * ms.
     */
    final int wait = 50;
    long lastSearchTime = 0;

    /**
     * Written when a download is confirmed and read later by processHTML, so they always describe
     * the most recently confirmed row.
     */
    String currentMusicId = "";
    String currentMusicName = "";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        listView = findViewById(R.id.listView);

        searchBar = findViewById(R.id.searchBar);
        searchBar.setOnSearchActionListener(this);
        searchBar.clearFocus();
        // Asks at runtime only on API 23 and later, and only while write access is not yet
        // granted; 2909 is simply the request code passed along.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
        }
        FacebookShowSplash();
        FacebookShowBanner(R.id.banner);
        // Runs after the layout is set so that the dialog and WebView exist before any result row
        // can be tapped.
        Start();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;

        // Replaces the badge item's icon with a white 24dp download glyph drawn from the icon
        // font.
        IconicsDrawable icon = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_download)
                .color(Color.WHITE)
                .sizeDp(24);
        MenuItem item = menu.findItem(R.id.item_samplebadge);
        item.setIcon(icon);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = false;
        switch (item.getItemId()) {
            // The download badge opens MusicListActivity; every other item falls through to the
            // superclass.
            case R.id.item_samplebadge:
                handled = true;
                Intent myIntent = new Intent(this, MusicListActivity.class);
                startActivity(myIntent);
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    private Menu optionsMenu;

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so analytics sees each visible session.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);

    }

    private void Start() {
        setMp3ProgressBar();
        // Never added to the layout; it only loads and scripts the conversion page in the
        // background.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The name must match window.HTMLOUT in the script injected by the delayed read, or
        // processHTML is never reached.
        webView.addJavascriptInterface(new MyJavaScriptMp3Interface(), "HTMLOUT");

        webView.loadUrl("http://www.youtube-mp3.org/");
    }

    @Override
    public void onSearchStateChanged(boolean enabled) {

    }

    @Override
    public void onSearchConfirmed(CharSequence text) {

        long actualSearchTime = Calendar.getInstance().getTimeInMillis();
        // Drops confirmations within one second of the last accepted one: accepted at 5000 ms, one
        // at 5800 is ignored, one at 6001 runs.
        if(actualSearchTime > lastSearchTime + 1000) {
            lastSearchTime = actualSearchTime;
            SearchSong(String.valueOf(text));

            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only for an accepted search, so the results list is visible.
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
        }



    }

    @Override
    public void onButtonClicked(int buttonCode) {

    }

    public void SearchSong(String search) {
        // Uri.encode escapes the query as one path segment, so spaces or slashes in the search
        // text do not alter the path.
        String url = "http://music-api.example/android/app/music-search/" + Uri.encode(search) ;

        Fuel.INSTANCE.get(url, null).responseString(new com.github.kittinunf.fuel.core.ResponseHandler<String>() {

            @Override
            public void success(Request request, com.github.kittinunf.fuel.core.Response response, String data) {



                // The fields are replaced before parsing; the current adapter still holds the old
                // lists until a new adapter is set below.
                musicId = new ArrayList<String>();
                musicImage = new ArrayList<String>();
                musicTime = new ArrayList<String>();
                musicTitle = new ArrayList<String>();

                try {

                    JSONObject jsonObj = new JSONObject(data);

                    // Expects a top-level object holding an array under "lahmacun" whose elements
                    // each have string id, image, title and time; a missing key throws and is
                    // caught below, leaving the old adapter shown while the fields hold partly
                    // filled lists.
                    JSONArray jMusic = jsonObj.getJSONArray("lahmacun");

                    // looping through all search results
                    for (int i = 0; i < jMusic.length(); i++) {
                        JSONObject oneObject = jMusic.getJSONObject(i);

                        musicId.add(i,oneObject.getString("id"));
                        musicImage.add(i,oneObject.getString("image"));
                        musicTitle.add(i,oneObject.getString("title"));
                        musicTime.add(i,oneObject.getString("time"));
                    }

                    // A new adapter per search, so the list always reflects exactly the lists
                    // built in this response.
                    adapterList = new CustomAdapter(getApplication(), musicId, musicTitle, musicTime, musicImage);

                    listView.setAdapter(adapterList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // A failed request changes nothing: the previous results stay on screen.
            @Override
            public void failure(Request request, com.github.kittinunf.fuel.core.Response response, FuelError fuelError) {

            }
        });


    }

    /**
     * Keeps the four lists by reference; getCount uses only the id list, so every list must have
     * the same length.
     */
    class CustomAdapter extends BaseAdapter{

        Context context;
        ArrayList<String> listMusicId;
        ArrayList<String> listMusicName;
        ArrayList<String> listMusicTime;
        ArrayList<String> listMusicImage;



        private LayoutInflater inflater=null;
        public CustomAdapter(Context cnt, ArrayList<String> listMusicId, ArrayList<String> listMusicName, ArrayList<String> listMusicTime, ArrayList<String> listMusicImage) {

            context = cnt;
            this.listMusicId = listMusicId;
            this.listMusicName = listMusicName;
            this.listMusicTime = listMusicTime;
            this.listMusicImage = listMusicImage;

            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listMusicId.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than a result; callers look up data in the
            // parallel lists.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        public class ViewHolder{

            TextView txt_music_name;
            TextView txt_music_time;
            ImageButton btn_download;
            SmartImageView img_thumb;

        }


        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = new ViewHolder();

            View rowView;
            // Inflates a fresh row on every call; convertView is ignored and the ViewHolder only
            // groups this call's lookups.
            rowView = inflater.inflate(R.layout.music_row, null);
            viewHolder.txt_music_name=rowView.findViewById(R.id.songtext);
            viewHolder.txt_music_time=rowView.findViewById(R.id.musictime);
            viewHolder.btn_download=rowView.findViewById(R.id.download);
            viewHolder.img_thumb = rowView.findViewById(R.id.thumb);

            viewHolder.txt_music_name.setText(listMusicName.get(position).trim());
            viewHolder.txt_music_time.setText(listMusicTime.get(position).trim());
            // SmartImageView fetches the thumbnail from the URL given in the search result.
            viewHolder.img_thumb.setImageUrl(listMusicImage.get(position));

            viewHolder.btn_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Confirms before starting, since each download also loads the conversion page
                    // and may show an ad.
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    builder.setMessage(R.string.dialog_fire_missiles)
                            .setPositiveButton(R.string.fire, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    downCounter ++;

                                    if(downCounter % 3 == 0) {
                                        FacebookShowInterstitial();
                                    }
                                    // The progress dialog and its 50 ms ticks start at once, while
                                    // the real link is read three seconds later.
                                    progressBarDialog.show();
                                    DownloadBarHandler();
                                    String videoId =listMusicId.get(position);

                                    // Saved in fields because the link arrives later through
                                    // processHTML, which has no access to this row's position.
                                    currentMusicId = videoId;
                                    currentMusicName = listMusicName.get(position).trim();
                                    String videoUrl = "https://www.youtube.com/watch?v="+videoId;

                                    Log.v("mp3_info", currentMusicName);
                                    // JSONObject.quote turns the URL into a quoted, escaped string
                                    // literal, so it is inserted into the script as one value.
                                    webView.evaluateJavascript("(function(){document.getElementById('youtube-url').value = "+JSONObject.quote(videoUrl)+";})()", null);
                                    // Dispatches a synthetic click event on the submit element so
                                    // the page's own click handlers run.
                                    webView.loadUrl("javascript:(function(){l=document.getElementById('submit');e=document.createEvent('HTMLEvents');e.initEvent('click',true,true);l.dispatchEvent(e);})()");

                                    // read the download link once the page has had time to respond
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            webView.loadUrl("javascript:window.HTMLOUT.processHTML( document.getElementById('dl_link').innerHTML);");
                                        }
                                    };

                                    // A fixed 3000 ms wait; if the page has no dl_link element by
                                    // then, the script throws and processHTML is never called.
                                    handler.postDelayed(r, 3000);

                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog
                                }
                            });



                    // Show Alert
                    builder.show();
                }
            });


            return rowView;
        }

    }
    /**
     * Its annotated method is invoked from page script on a WebView background thread, not the UI
     * thread.
     */
    class MyJavaScriptMp3Interface {

        @JavascriptInterface
        public void processHTML(String html) {
            Elements elements = Jsoup.parse(html).select("a");
            String all = elements.outerHtml();
            // Keeps the text from "ts_create" up to the next "Download"; for example,
            // ts_create=1&amp;r=2"><b>Download becomes ts_create=1&r=2 after both replacements.
            int start = all.indexOf("ts_create");
            int end = all.indexOf("Download",start);
            // With either marker missing, no download is queued and the progress dialog simply
            // runs to 100.
            if (start < 0 || end < 0) {
                return;
            }
            all = all.substring(start,end).replaceAll("\"><b>","").replaceAll("amp;","");

            // The extracted query fragment is appended after the id of the last confirmed song.
            String downloadUrl = "http://www.youtube-mp3.org/get?video_id="+currentMusicId+"&"+all;


            DownloadMp3Service(downloadUrl,currentMusicName+".mp3");


        }
    }

    /**
     * Uses a myMusic folder on external storage when it is mounted, otherwise one in the app's
     * private files directory; the returned path ends with a separator.
     */
    public static String getDownloadFilePath(Activity activity) {


        String fold = "myMusic/";
        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);


        String downloadPath = "";

        if(isSDPresent)
        {
            File folder = new File(Environment.getExternalStorageDirectory() + File.separator + fold);
            if (!folder.exists()) {
                // mkdir creates only the last folder level and its result is not checked.
                folder.mkdir();
            }

            downloadPath = Environment.getExternalStorageDirectory() + File.separator + fold;

        }else
        {
            File folder = new File(activity.getApplication().getFilesDir() + File.separator + fold);
            if (!folder.exists()) {
                folder.mkdir();
            }
            downloadPath = activity.getApplication().getFilesDir() + File.separator + fold;
        }


        return downloadPath;
    }

    void DownloadMp3Service(String url, String fileName){

        DownloadManager downloadmanager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Slashes in the title would otherwise create subfolders: "AC/DC.mp3" becomes "AC_DC.mp3".
        String localName = fileName.replace('/', '_').replace('\\', '_');
        request.setDestinationUri(Uri.fromFile(new File(getDownloadFilePath(this) + "/" + localName)));

        // DownloadManager performs the transfer itself and shows a notification during it and on
        // completion.
        downloadmanager.enqueue(request);
    }

    void setMp3ProgressBar(){

        progressBarDialog = new ProgressDialog(this);
        progressBarDialog.setTitle("Downloading mp3 ...");
        progressBarDialog.setMessage("Download in progress ...");
        progressBarDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBarDialog.setProgress(0);
        progressBarDialog.setMax(100);
        // Back can dismiss the dialog early; the dismiss listener then resets progress for the
        // next download.
        progressBarDialog.setCancelable(true);
        progressBarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressBarDialog.setProgress(0);
            }
        });

    }
    void DismissProgressBar(){
        progressBarDialog.setProgress(0);
        progressBarDialog.dismiss();
    }
    // Handler for the progress bar
    void DownloadBarHandler(){

        // Starts one tick chain; each call adds another chain to the same handler.
        handler.postDelayed(progressRunnable, wait);
    }
    // Advances the progress bar one step per tick and dismisses it at 100
    final Runnable progressRunnable = new Runnable(){

        @Override
        public void run() {
            // Reposts itself before updating, so ticks continue every 50 ms until the step that
            // reaches exactly 100 removes the pending post.
            handler.postDelayed(this, wait);
            int count = progressBarDialog.getProgress();
            count = count + 1;
            progressBarDialog.setProgress(count);
            if(count == 100) {
                handler.removeCallbacks(progressRunnable);
                DismissProgressBar();
            }
        }};
    // AppRate holds its listener weakly: the activity keeps it, so that the prompt's buttons work
    private OnClickButtonListener rateButtonListener;

    @Override
    public void onBackPressed() {


        // Install days 0 and launch count 1 make the prompt eligible right away, with a reminder
        // interval of 2; monitor records the launch before the check below.
        AppRate.with(this)
                .setInstallDays(0)
                .setLaunchTimes(1)
                .setRemindInterval(2)
                .setShowLaterButton(true)
                .setDebug(false)
                .setOnClickButtonListener(rateButtonListener = new OnClickButtonListener() { // callback listener.
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                        // Any button in the rating prompt also finishes the back navigation that
                        // the prompt held up.
                        MainActivity.super.onBackPressed();
                    }
                })
                .monitor();

        // Show a dialog if criteria are satisfied
        boolean showD = AppRate.showRateDialogIfMeetsConditions(this);

        // Back proceeds at once only when no prompt was shown; otherwise the button listener above
        // completes it.
        if(!showD) {
            super.onBackPressed();
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
