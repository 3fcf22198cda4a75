/*
 * Shows the names of the entries in the download folder, in the order File.list returns them, as a
 * one-name-per-row list built in code with no layout file.
 */
package com.galbeto.mp3downloadernene;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;

// The list of downloads: the names of the files in the download folder.
public class MusicListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // list returns null when the path is not a readable folder, and the empty array then gives
        // an empty list instead of a crash.
        String[] names = new File(MainActivity.getDownloadFilePath(this)).list();

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                names == null ? new String[0] : names));
        setContentView(listView);
    }
}
