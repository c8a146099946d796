/*
 * Main screen: a list of book names, a verse WebView, one AudioView per bible and, in unpaid
 * builds, an ad fragment. onCreate must build VerseManager first, because it loads the config that
 * the book list and bible codes come from. It must also add the AudioViews before selectChapter,
 * which sets the chapter on each of them. Chapter picks, audio, billing and note events all arrive
 * as broadcasts at the BroadcastManager registered here.
 */
package com.jalbeza.bible;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.jalbeza.audio.AudioView;
import com.jalbeza.billing.BillingManager;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class MainNewActivity extends FragmentActivity implements AdapterView.OnItemClickListener {
    /**
     * TreeMap keeps book ids in ascending order, so list positions and keySet order agree.
     */
    public Map<Integer, String> bookNameMap = new TreeMap<>();
    private BroadcastManager broadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        VerseManager verseManager = new VerseManager(this);
        JSONArray books = VerseManager.config.optJSONArray("books");
        // Each book shows the first entry of its name array; a repeated id keeps the later name.
        for (int i = 0; i < books.length(); i++)
            bookNameMap.put(books.optJSONObject(i).optInt("id"), books.optJSONObject(i).optJSONArray("name").optString(0));
        ListView bookList = findViewById(R.id.bookList);
        bookList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>(bookNameMap.values())));
        bookList.setOnItemClickListener(this);

        broadcastManager = new BroadcastManager(this, verseManager);
        IntentFilter filter = new IntentFilter("note");
        filter.addAction("com.jalbeza.billing");
        filter.addAction("com.jalbeza.bible");
        ContextCompat.registerReceiver(this, broadcastManager, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        LinearLayout audioLayout = findViewById(R.id.audioLayout);
        for (String bibleCode : VerseManager.bibles)
            audioLayout.addView(new AudioView(this, bibleCode));
        // The ad module is optional: it is reached by class name.
        if (!BuildConfig.IS_PAID && !getSharedPreferences("BIBLE", MODE_PRIVATE).getBoolean("billing", false)) {
            try {
                Fragment ad = (Fragment) Class.forName("com.jalbeza.adsmodule.AdFragment").newInstance();
                getSupportFragmentManager().beginTransaction().add(R.id.adLayout, ad, "adFragmentTag").commit();
            } catch (Exception e) {
                Log.e("jalbeza", "ad module:" + e.getMessage(), e);
            }
        }
        VerseManager.selectChapter(this, 1, 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps to the id at that index of the sorted keys: with ids 1 and 2, row 1
        // opens book 2 at chapter 1. It goes through the broadcast rather than calling
        // selectChapter directly.
        sendBroadcast(new Intent("com.jalbeza.bible").putExtra("status", "onSelectChapter")
                .putExtra("bookId", new ArrayList<>(bookNameMap.keySet()).get(position)).putExtra("chapterId", 1));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastManager);
        super.onDestroy();
    }

    public void clickAdFree() {
        if (!BillingManager.purchase(this)) {
            Toast.makeText(this, "The purchase did not go through.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The stored flag makes later onCreate calls skip the ad, and the broadcast tells the
        // registered receiver now.
        getSharedPreferences("BIBLE", MODE_PRIVATE).edit().putBoolean("billing", true).apply();
        sendBroadcast(new Intent("com.jalbeza.billing"));
    }
}
