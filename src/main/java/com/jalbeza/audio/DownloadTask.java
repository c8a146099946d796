/*
 * Downloads one chapter's mp3 on its own thread to the same local path that AudioPlayer checks
 * before streaming. Each step is broadcast as onDownloadStatus with the chapter and a param pair
 * [code, extra]. downloadIndex counts the downloads in progress across all tasks.
 */
package com.jalbeza.audio;

import android.content.Context;

import com.jalbeza.bible.BuildConfig;
import com.jalbeza.bible.VerseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadTask extends Thread {
    public static int downloadIndex;
    private Context context;
    private String bibleCode;
    private int bookId, chapterId;

    public DownloadTask(Context context, String bibleCode, int bookId, int chapterId) {
        this.context = context;
        this.bibleCode = bibleCode;
        this.bookId = bookId;
        this.chapterId = chapterId;
    }

    static File file(Context context, String bibleCode, int bookId, int chapterId) {
        return new File(context.getFilesDir(), BuildConfig.LOCAL_STORAGE_PATH + "/" + bibleCode + "/" + bookId + "_" + chapterId + ".mp3");
    }

    /** The audio_url preference, else the content's audioUrl: a pattern of code, book and chapter. */
    static String url(Context context, String bibleCode, int bookId, int chapterId) {
        String pattern = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_url", VerseManager.config.optString("audioUrl"));
        // Arguments fill the pattern in the order code, book, chapter. For example,
        // "file:none/%s/%d_%d.mp3" with tb, 1, 2 gives "file:none/tb/1_2.mp3".
        return String.format(pattern, bibleCode, bookId, chapterId);
    }

    /**
     * Synchronized because several task threads change the one shared count.
     */
    static synchronized void count(int change) {
        downloadIndex += change;
    }

    void send(int status, Object extra) {
        context.sendBroadcast(AudioPlayer.status("onDownloadStatus", bibleCode).putExtra("bookId", bookId)
                .putExtra("chapterId", chapterId).putExtra("param", new Object[]{status, extra}));
    }

    @Override
    public void run() {
        File file = file(context, bibleCode, bookId, chapterId);
        if (file.exists()) {
            // An existing file sends code 5 and returns before count(1), so the counter is never
            // raised for it.
            send(5, null);
            return;
        }
        count(1);
        send(1, null);
        try {
            URLConnection connection = new URL(url(context, bibleCode, bookId, chapterId)).openConnection();
            int length = connection.getContentLength(), total = 0, n;
            // The folder under getFilesDir may not exist yet, and FileOutputStream needs it.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Progress is sent only when the server gives a length. The long product
                    // avoids int overflow on large files; for example, 32768 of 65536 bytes gives
                    // 50.
                    if (length > 0) send(2, (int) (total * 100L / length));
                }
            }
            send(4, null);
        } catch (Exception e) {
            file.delete(); // a broken download must not pass for a downloaded chapter
            send(3, e);
        }
        // Runs after success and failure alike, so every count(1) is matched before the final code
        // 6.
        count(-1);
        send(6, null);
    }
}
