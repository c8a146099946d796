/*
 * Holds the loaded content and the shown chapter in static fields shared by the activity, the
 * receiver and the audio classes, and renders chapters into one WebView. The constructor must run
 * first: it loads config, fills bibles and keeps the WebView that selectChapter, scrollToVerse and
 * afterSaveNote write to. processAudioProgress maps a playback position to a verse and scrolls
 * there only when the verse changes.
 */
package com.jalbeza.bible;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalbeza.audio.AudioView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class VerseManager {
    public static int bookId, chapterId;
    public static int lastAudioIndex = -1, lastAudioSecondIndex = -1;
    public static JSONObject config;
    public static List<String> bibles = new ArrayList<>();
    private static WebView webView;

    public VerseManager(MainNewActivity mainActivity) {
        try {
            // The "\\A" delimiter matches only at the start of input, so next returns the whole
            // asset as one string.
            config = new JSONObject(new Scanner(mainActivity.getAssets().open(BuildConfig.CONFIG_FILE), "UTF-8").useDelimiter("\\A").next());
        } catch (Exception e) {
            throw new IllegalStateException(BuildConfig.CONFIG_FILE, e);
        }
        // bibles is static, so clearing it keeps a recreated activity from appending the codes
        // twice.
        bibles.clear();
        for (int i = 0; i < (BuildConfig.IS_BILINGUAL ? 2 : 1); i++)
            bibles.add(config.optJSONArray("bibles").optString(i));
        webView = mainActivity.findViewById(R.id.verse_web_view);
        // JavaScript is needed for the scripts sent by scrollToVerse and afterSaveNote.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /** The chapter's title and verses [audio time in ms, text], or null when the content lacks it. */
    public static JSONArray verses(String bibleCode, int bookId, int chapterId) {
        // The key is code, book and chapter joined by spaces, for example "tb 1 2". optJSONArray
        // gives null when the key is absent.
        return config.optJSONObject("chapters").optJSONArray(bibleCode + " " + bookId + " " + chapterId);
    }

    static void selectChapter(Context context, int bookId, int chapterId) {
        // Each verse paragraph gets the id code plus number, for example "tb3", so setting
        // location.hash to it makes :target highlight that verse. The empty note_ element waits
        // for afterSaveNote.
        StringBuilder html = new StringBuilder("<style>:target{background:#FFF59D}</style>");
        for (String code : bibles) {
            JSONArray verses = verses(code, bookId, chapterId);
            if (verses == null) {
                html.append("<p>").append(code).append(' ').append(bookId).append(':').append(chapterId).append(" is not available.</p>");
                continue;
            }
            html.append("<h3>").append(verses.optString(0)).append("</h3>");
            for (int i = 1; i < verses.length(); i++)
                html.append("<p id=\"").append(code).append(i).append("\"><sup>").append(i).append("</sup> ")
                        .append(verses.optJSONArray(i).optString(1)).append("<i id=\"note_").append(code).append(i).append("\"></i></p>");
        }
        webView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
        VerseManager.bookId = bookId;
        VerseManager.chapterId = chapterId;
        // Every child of audioLayout is cast to AudioView, so only AudioViews may be added there.
        ViewGroup audioLayout = webView.getRootView().findViewById(R.id.audioLayout);
        for (int i = 0; i < audioLayout.getChildCount(); i++) {
            AudioView audioView = (AudioView) audioLayout.getChildAt(i);
            audioView.bookId = bookId;
            audioView.chapterId = chapterId;
        }
    }

    static void scrollToVerse(Context context, String bibleCode, int verseId) {
        webView.evaluateJavascript("location.hash=" + JSONObject.quote(bibleCode + verseId), null);
    }

    void processAudioProgress(int currentPosition, String bibleCode) {
        JSONArray verses = verses(bibleCode, bookId, chapterId);
        if (verses == null) return;
        int verse = 1;
        // Advances while the next verse starts at or before the position. With verse starts of 0
        // and 4000 ms, position 4000 gives verse 2 and position 3999 gives verse 1.
        while (verse + 1 < verses.length() && verses.optJSONArray(verse + 1).optInt(0) <= currentPosition)
            verse++;
        boolean first = bibleCode.equals(bibles.get(0));
        // The last verse is kept per bible (first code or the other one), so each verse is
        // scrolled to once per change.
        if (verse == (first ? lastAudioIndex : lastAudioSecondIndex)) return;
        if (first) lastAudioIndex = verse;
        else lastAudioSecondIndex = verse;
        scrollToVerse(null, bibleCode, verse);
    }

    void afterSaveNote(Intent intent) {
        String id = "note_" + intent.getStringExtra("bibleCode") + intent.getIntExtra("verseId", 0);
        webView.evaluateJavascript("document.getElementById(" + JSONObject.quote(id) + ").textContent=" + JSONObject.quote(" " + intent.getStringExtra("note")), null);
    }
}
