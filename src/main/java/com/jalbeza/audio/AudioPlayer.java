/*
 * Plays one chapter's audio at a time through a single shared MediaPlayer and reports each step as
 * a "com.jalbeza.bible" broadcast whose status extra names the event. play stops any earlier
 * player and records the request in paramMap. It then prepares asynchronously from the downloaded
 * file if there is one, else from the configured URL. Once prepared, playback starts and a tick
 * posted on the main looper broadcasts progress every second until the player stops or is
 * replaced.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.jalbeza.bible.VerseManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AudioPlayer {
    /**
     * Holds the last requested bibleCode, bookId and chapterId. stop reads bibleCode from here,
     * and AudioView compares against it to decide whether a tap stops or plays.
     */
    public static Map<String, Object> paramMap = new HashMap<>();
    private static AudioPlayer instance;
    public MediaPlayer mediaPlayer;
    private Handler handler = new Handler(Looper.getMainLooper());

    public static AudioPlayer getInstance() {
        if (instance == null) instance = new AudioPlayer();
        return instance;
    }

    static Intent status(String status, String bibleCode) {
        return new Intent("com.jalbeza.bible").putExtra("status", status).putExtra("bibleCode", bibleCode);
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void play(final Context context, final String bibleCode, final int bookId, final int chapterId) {
        // Stopping first broadcasts onAudioStop with the previous bibleCode, before paramMap is
        // overwritten below.
        stop(context);
        paramMap.put("bibleCode", bibleCode);
        paramMap.put("bookId", bookId);
        paramMap.put("chapterId", chapterId);
        context.sendBroadcast(status("onAudioStart", bibleCode));
        final MediaPlayer player = mediaPlayer = new MediaPlayer();
        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Comparing with mediaPlayer first ends the loop once stop or a new play has
                // replaced this player, and the short-circuit means isPlaying is never called on a
                // released one.
                if (player != mediaPlayer || !player.isPlaying()) return;
                context.sendBroadcast(status("onAudioProgress", bibleCode));
                handler.postDelayed(this, 1000);
            }
        };
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                context.sendBroadcast(status("onAudioStartPlay", bibleCode));
                handler.postDelayed(tick, 1000);
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                context.sendBroadcast(status("onBufferProgress", bibleCode).putExtra("percent", percent));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                context.sendBroadcast(status("onAudioError", bibleCode).putExtra("errorMessage", "Audio error " + what + "/" + extra));
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sends the following chapter when the content has it, else 0. After chapter 3,
                // for example, chapterId is 4 only if verses finds the key "code book 4".
                boolean hasNext = VerseManager.verses(bibleCode, bookId, chapterId + 1) != null;
                context.sendBroadcast(status("onAudioCompletion", bibleCode).putExtra("bookId", bookId)
                        .putExtra("chapterId", hasNext ? chapterId + 1 : 0));
            }
        });
        File file = DownloadTask.file(context, bibleCode, bookId, chapterId);
        try {
            player.setDataSource(file.exists() ? file.getPath() : DownloadTask.url(context, bibleCode, bookId, chapterId));
            player.prepareAsync();
        } catch (Exception e) {
            context.sendBroadcast(status("onAudioError", bibleCode).putExtra("errorMessage", "Audio error " + e.getMessage()));
        }
    }

    public void stop(Context context) {
        if (mediaPlayer == null) return;
        mediaPlayer.release();
        mediaPlayer = null;
        context.sendBroadcast(status("onAudioStop", (String) paramMap.get("bibleCode")));
    }
}
