/*
 * Turns the app's broadcasts into UI updates on the main activity. Note saves go to the verse
 * manager, billing removes the ad fragment, and other actions are routed by their "status" extra
 * to a handler of the same name. Audio and download handlers find the AudioView tagged with a
 * bible code inside the audio layout. They update its play button, download button, seek bar and
 * time text, comparing the view's book and chapter with the broadcast or with the player's shared
 * paramMap so that only the displayed chapter shows progress. Static state in VerseManager,
 * AudioPlayer and DownloadTask is read and written here, and most view work is posted through
 * runOnUiThread.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.util.Util;

/**
 * Receiver for the app's own broadcasts. Apart from the "note" and "com.jalbeza.billing" actions,
 * each on* method taking (Context, Intent) is reached by name through reflection, so renaming one
 * or changing its parameters silently stops that broadcast from being handled.
 */
public class BroadcastManager extends BroadcastReceiver {
    /**
     * Supplies the views, the fragment manager, the shared preferences and the toast context for
     * every handler.
     */
    private MainNewActivity mainActivity;
    /**
     * Only note saves and audio progress go through this instance; chapter selection and scrolling
     * call VerseManager statics.
     */
    private VerseManager verseManager;

    public BroadcastManager(MainNewActivity mainActivity, VerseManager verseManager) {
        this.mainActivity = mainActivity;
        this.verseManager = verseManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These two actions are matched before reflection, so they need no "status" extra.
        if (action.equals("note")) {
            verseManager.afterSaveNote(intent);
            return;
        } else if (action.equals("com.jalbeza.billing")) {
            onBilling(context, intent);
            return;
        }
        // Dispatch to the handler method named by the "status" extra
        String status = intent.getStringExtra("status");
        // The lookup uses exactly these parameter types in this order, so every reflected handler
        // must declare (Context, Intent).
        Class[] argTypes = new Class[]{Context.class, Intent.class};
        try {
            Util.invokeDeclaredMethod(this, status, argTypes, new Object[]{context, intent});
        } catch (Exception e) {
            // Any failure, whether in the lookup or inside the handler, is logged and shown as a
            // short toast naming the status and exception class, and does not propagate out of
            // onReceive.
            Log.e("jalbeza", status + ":" + e.getMessage(), e);

            Toast.makeText(mainActivity, "Error:" + status + " " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no fragment has the tag; commit schedules the removal rather than running
     * it immediately.
     */
    void onBilling(Context context, Intent intent) {
        FragmentManager manager = mainActivity.getSupportFragmentManager();
        Fragment frag = manager.findFragmentByTag("adFragmentTag");
        if (frag != null) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.remove(frag);
            ft.commit();
        }
    }

    void onError(Context context, Intent intent) {
        final String errorMessage = intent.getStringExtra("errorMessage");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    void onScrollToVerse(Context context, Intent intent) {
        // A missing extra reads as 0, so nothing scrolls unless a positive verse id is sent.
        int verseId = intent.getIntExtra("verseId", 0);
        if (verseId > 0)
            VerseManager.scrollToVerse(context, intent.getStringExtra("bibleCode"), verseId);
    }

    void onSelectChapter(Context context, Intent intent) {
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        // If either id is missing, both are replaced: the current VerseManager chapter if both of
        // its ids are set, otherwise book 1 chapter 1. For example, bookId 5 with no chapterId
        // opens the current chapter, not book 5.
        if (bookId == 0 || chapterId == 0) {
            if (VerseManager.bookId != 0 && VerseManager.chapterId != 0) {
                bookId = VerseManager.bookId;
                chapterId = VerseManager.chapterId;
            } else {
                bookId = 1;
                chapterId = 1;
            }
        }
        // The navigation drawer is closed before the chapter is loaded.
        DrawerLayout drawer = mainActivity.findViewById(R.id.drawer);
        drawer.closeDrawer(Gravity.START);
        VerseManager.selectChapter(context, bookId, chapterId);
    }

    public void onDownloadStatus(Context context, Intent intent) {
        // The first element is the status code. The second depends on it: an int percentage for 2
        // and a Throwable for 3.
        Object[] params = (Object[]) intent.getSerializableExtra("param");
        int status = (int) params[0];
        int bookId = intent.getIntExtra("bookId", 0);
        int chapterId = intent.getIntExtra("chapterId", 0);
        String bibleCode = intent.getStringExtra("bibleCode");
        View audioLayout = mainActivity.findViewById(R.id.audioLayout);
        // Returns quietly when no audio view exists for this bible code.
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        if (audioView == null) return;
        DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
        if (downloadButton == null) return;
        switch (status) {
            case 1: // download started
                // The button only enters its download state when the broadcast's chapter is the
                // one displayed, but it spins either way.
                if (bookId == audioView.bookId && chapterId == audioView.chapterId)
                    downloadButton.startDownload();
                downloadButton.startSpin();
                break;

            case 2: // download progress
                // Progress for a chapter other than the displayed one only keeps the spinner
                // going.
                if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
                    downloadButton.setDownloadProgress((int) params[1]);
                } else {
                    downloadButton.startSpin();
                }
                break;

            case 4: // download succeeded
                if (bookId == audioView.bookId && chapterId == audioView.chapterId)
                    downloadButton.setDownloadSuccess();

                // The success toast is shown for any chapter, built from the book name map plus
                // the chapter number.
                String message = mainActivity.bookNameMap.get(bookId) + " " + chapterId + " download success!";
                Toast.makeText(mainActivity, message, Toast.LENGTH_SHORT).show();
                break;
            case 3: // download failed
                // A failure resets the button whichever chapter it concerned.
                String msgStr = "Download Error:" + ((Throwable) params[1]).getMessage();
                Toast.makeText(mainActivity, msgStr, Toast.LENGTH_SHORT).show();
                downloadButton.reset();
                break;

            case 5: // already downloaded
                downloadButton.stopSpin();
                Toast.makeText(mainActivity, "This chapter audio has been downloaded.", Toast.LENGTH_SHORT).show();
                break;

            case 6: // batch download finished
                downloadButton.stopSpin();
                // The completion toast appears only once DownloadTask.downloadIndex is zero or
                // below.
                if (DownloadTask.downloadIndex <= 0)
                    Toast.makeText(mainActivity, "Batch download complete!", Toast.LENGTH_SHORT).show();
                break;
        }
    }


    /**
     * Shows the play icon with the spinner stopped, may show an interstitial, and then reloads the
     * chapter named in the extras.
     */
    public void onAudioCompletion(Context context, Intent intent) {
        audioButtonShow(true, false);
        SharedPreferences defaultSp = mainActivity.getSharedPreferences("BIBLE", Activity.MODE_PRIVATE);
        boolean billing = defaultSp.getBoolean("billing", false);
        if (!billing) {
            Class[] adTypes = new Class[]{Activity.class, Boolean.class};
            // The ad class is looked up by name with an (Activity, Boolean) signature; the
            // interstitial is skipped when the "billing" preference is true.
            Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", adTypes, new Object[]{mainActivity, false});
        }
        boolean audioRepeat = defaultSp.getBoolean("audio_repeat", false);

        // The chapter reload needs the verse web view to be present and repeat to be off, and both
        // ids must be positive.
        if (mainActivity.findViewById(R.id.verse_web_view) != null && !audioRepeat) {
            int bookId = intent.getIntExtra("bookId", 0);
            int chapterId = intent.getIntExtra("chapterId", 0);
            if (bookId > 0 && chapterId > 0)
                VerseManager.selectChapter(context, bookId, chapterId);
        }
    }

    public void onAudioStart(Context context, Intent intent) {
        try {
            // Both indexes are cleared to -1 for the new playback before the button shows pause
            // with the spinner running.
            VerseManager.lastAudioIndex = -1;
            VerseManager.lastAudioSecondIndex = -1;
            audioButtonShow(false, true);
        } catch (Throwable e) {
            Log.e("jalbeza", "onAudioStart error:" + e.getMessage(), e);
        }
    }

    /**
     * Gives the same button state as onAudioStartPlay: pause icon, spinner stopped.
     */
    public void onAudioPause(Context context, Intent intent) {
        audioButtonShow(false, false);
    }

    public void onAudioStartPlay(Context context, Intent intent) {
        audioButtonShow(false, false);
    }

    public void onBufferProgress(Context context, Intent intent) {
        // The loaded track comes from AudioPlayer.paramMap, not from the intent; the casts unbox
        // the stored values.
        int aBookId = (int) AudioPlayer.paramMap.get("bookId");
        int aChapterId = (int) AudioPlayer.paramMap.get("chapterId");
        String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
        int percent = intent.getIntExtra("percent", 0);
        View audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        // The buffered percentage is applied as secondary progress, unscaled, and only when the
        // view shows the player's chapter.
        if (audioView != null && aBookId == audioView.bookId && aChapterId == audioView.chapterId) {
            SeekBar musicProgress = audioView.findViewById(R.id.music_progress);
            musicProgress.setSecondaryProgress(percent);
        }
    }


    /**
     * Shared by several handlers. It posts to the UI thread and finds the view by the player's
     * bible code; the first flag picks the icon and the second the spinner. Errors are logged
     * rather than thrown.
     */
    void audioButtonShow(final boolean isPlayNotPause, final boolean spinOrNot) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
                    View audioLayout = mainActivity.findViewById(R.id.audioLayout);
                    AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
                    if (audioView != null) {
                        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
                        if (isPlayNotPause) {
                            audioButton.showPlay();
                        } else {
                            audioButton.showPause();
                        }
                        if (spinOrNot) {
                            audioButton.startSpin();
                        } else {
                            audioButton.stopSpin();
                        }
                    }
                } catch (Throwable e) {
                    Log.e("jalbeza", "audioButtonShow:" + e.getMessage(), e);
                }
            }
        });
    }

    public void onAudioError(Context context, Intent intent) {
        final String errorMessage = intent.getStringExtra("errorMessage");
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This already runs on the UI thread, where runOnUiThread inside audioButtonShow
                // runs its work immediately, so the icon resets before the toast.
                audioButtonShow(true, false);
                Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }


    void onDestroyApp(Context context, Intent intent) {
        // Finishing the activity is the whole of the app shutdown here.
        mainActivity.finish();
    }


    /**
     * Stopping speech reuses the audio stop handling unchanged.
     */
    void onSpeakStop(Context context, Intent intent) {
        onAudioStop(context, intent);
    }

    public void onAudioStop(Context context, Intent intent) {
        // Unlike audioButtonShow, this takes the bible code from the intent; a missing "pause"
        // extra shows the play icon.
        final String code = intent.getStringExtra("bibleCode");
        final boolean showPause = intent.getBooleanExtra("pause", false);
        mainActivity.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            View audioLayout = mainActivity.findViewById(R.id.audioLayout);
                            AudioView audioView = audioLayout.findViewWithTag("audio_view_" + code);
                            if (audioView != null) {
                                AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
                                if (showPause) {
                                    audioButton.showPause();
                                } else {
                                    audioButton.showPlay();
                                }
                            }
                        } catch (Throwable e) {
                            Log.e("jalbeza", "onAudioStop:" + e.getMessage(), e);
                        }
                    }
                });
    }

    /**
     * The progress work runs on the UI thread, and exceptions are logged so one bad tick does not
     * stop later ones.
     */
    public void onAudioProgress(Context context, Intent intent) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    opAudioProgress();
                } catch (Exception e) {
                    Log.e("jalbeza", "Audio progress:" + e.getMessage(), e);
                }
            }
        });
    }

    void opAudioProgress() {
        AudioPlayer player = AudioPlayer.getInstance();
        // While nothing is playing, the bar and time text keep their last values.
        if (!player.isPlaying()) return;
        int aBookId = (int) AudioPlayer.paramMap.get("bookId");
        int aChapterId = (int) AudioPlayer.paramMap.get("chapterId");
        String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");

        View audioLayout = mainActivity.findViewById(R.id.audioLayout);
        AudioView audioView = audioLayout.findViewWithTag("audio_view_" + bibleCode);
        if (audioView == null) return;
        AudioButton audioButton = audioView.findViewById(R.id.audioPlay);
        // The pause icon is set again on every tick while playing.
        audioButton.showPause();
        SeekBar musicProgress = audioView.findViewById(R.id.music_progress);
        TextView musicDuration = audioView.findViewById(R.id.music_duration);

        if (aBookId == audioView.bookId && aChapterId == audioView.chapterId) {
            // Skips the update while the user is dragging the bar or when its max is 0.
            if (!musicProgress.isPressed() && musicProgress.getMax() > 0) {
                int currentPosition = player.mediaPlayer.getCurrentPosition();
                int duration = player.mediaPlayer.getDuration();
                if (duration > 0) {
                    // Scales the playback position to the bar's range. For example, max 1000,
                    // position 30000 ms and duration 120000 ms give 250. The product is computed
                    // in int.
                    musicProgress.setProgress(musicProgress.getMax() * currentPosition / duration);
                    // The time text is built from whole seconds with no zero padding, and minutes
                    // wrap at 60. For example, 30000 ms of 125000 ms gives 30 and 125 seconds,
                    // shown as "0:30/2:5".
                    duration = duration / 1000;
                    int durationMinutes = duration / 60 % 60;
                    int durationSeconds = duration % 60;
                    currentPosition = currentPosition / 1000;
                    int posMinutes = currentPosition / 60 % 60;
                    int posSeconds = currentPosition % 60;
                    musicDuration.setText(posMinutes + ":" + posSeconds + "/" + durationMinutes + ":" + durationSeconds);
                }
            }
        } else {
            // When the view shows another chapter, its bar is zeroed unless being dragged, and the
            // time text is cleared.
            if (!musicProgress.isPressed() && musicProgress.getMax() > 0) {
                musicProgress.setProgress(0);
            }
            musicDuration.setText("");
        }
        // Verse syncing reads a fresh position and runs for the matching chapter even while the
        // bar is pressed.
        if (aBookId == audioView.bookId && aChapterId == audioView.chapterId) {
            int currentPosition = player.mediaPlayer.getCurrentPosition();
            verseManager.processAudioProgress(currentPosition, bibleCode);
        }
    }


    /**
     * Forwards the request to the activity's ad-free purchase flow.
     */
    void onClickPaidVersion(Context context, Intent intent) {
        mainActivity.clickAdFree();
    }
}
