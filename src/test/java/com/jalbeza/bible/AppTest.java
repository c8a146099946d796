/*
 * Robolectric tests that drive the main activity only through clicks and broadcasts and check what
 * is visible: the loaded HTML, the last script, toasts, dialogs and the tb audio row. Main-looper
 * work runs only when send or later idles it, so delayed work such as the one-second audio tick
 * runs only once later passes its time. Static fields in AudioPlayer, DownloadTask and
 * BillingManager are set back so the tests stay independent.
 */
package com.jalbeza.bible;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jalbeza.audio.*;
import com.jalbeza.billing.BillingManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainNewActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // Otherwise static player state could make isPlaying or stop act on an earlier test's
        // player.
        AudioPlayer.getInstance().mediaPlayer = null;
        DownloadTask.downloadIndex = 0;
        activity = Robolectric.buildActivity(MainNewActivity.class).setup().get();
        webView = activity.findViewById(R.id.verse_web_view);
    }

    private void send(String status, Intent extras) {
        // A null status picks the billing action; any other goes out as a bible status, and
        // later(0) runs the receiver.
        activity.sendBroadcast(extras.setAction(status == null ? "com.jalbeza.billing" : "com.jalbeza.bible").putExtra("status", status));
        later(0);
    }

    private void later(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T audio(int id) {
        // Looks inside the tb AudioView, found by the tag it sets on itself.
        return activity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_tb").findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>audio(id).getText().toString();
    }

    private String page() {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    private String script() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private Intent chapter(int bookId, int chapterId) {
        return new Intent().putExtra("bookId", bookId).putExtra("chapterId", chapterId);
    }

    private Intent tb() {
        return new Intent().putExtra("bibleCode", "tb");
    }

    private void waitForToast(String text) throws InterruptedException {
        // The download runs on a real thread, so this polls up to 250 times 20 ms, about 5 s,
        // idling the looper each time to deliver its broadcasts.
        for (int i = 0; i < 250 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(20);
            later(0);
        }
        assertTrue(ShadowToast.showedToast(text));
    }

    private void play() {
        // The host plays only the sources it is told of: 12 s here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("file:stubs/audio/tb/1_1.mp3"), new ShadowMediaPlayer.MediaInfo(12000, 0));
        audio(R.id.audioPlay).performClick();
        later(0);
    }

    @Test
    public void startShowsBothBiblesAudioViewsAndBanner() {
        assertTrue(page().contains("Kejadian 1:1") && page().contains("Genesis 1:1"));
        // selectChapter at startup also set chapter 1 on the kjv row.
        assertEquals(1, activity.findViewById(R.id.audioLayout).<AudioView>findViewWithTag("audio_view_kjv").chapterId);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("adFragmentTag"));
    }

    @Test
    public void statusBroadcastsReachTheirHandlers() {
        send("onError", new Intent().putExtra("errorMessage", "No network"));
        assertEquals("No network", ShadowToast.getTextOfLatestToast());
        send("onNoSuchStatus", new Intent());
        // An unknown status gives an error toast but leaves the activity running.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error:onNoSuchStatus"));
        assertFalse(activity.isFinishing());
        send("onDestroyApp", new Intent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void selectChapterClosesTheDrawerAndFallsBack() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(Gravity.START, false);
        send("onSelectChapter", chapter(2, 1));
        // Closing animates, so 30 steps of 20 ms with computeScroll let the drawer settle.
        for (int frame = 0; frame < 30; frame++) {
            later(20);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(page().contains("Keluaran 1:3") && page().contains("Exodus 1:3"));
        assertEquals(2, ((AudioView) audio(R.id.audioPlay).getParent()).bookId);
        // With no extras the shown book stays 2, as the page check proves.
        send("onSelectChapter", new Intent());
        assertTrue(page().contains("Keluaran 1:1"));
        send("onSelectChapter", chapter(9, 1));
        assertTrue(page().contains("tb 9:1 is not available."));
        // Row 0 is the lowest book id, which brings back the first book.
        activity.<ListView>findViewById(R.id.bookList).performItemClick(null, 0, 0);
        later(0);
        assertTrue(page().contains("Kejadian 1:1"));
    }

    @Test
    public void scrollAndNoteReachTheVerse() {
        send("onScrollToVerse", new Intent().putExtra("bibleCode", "kjv").putExtra("verseId", 3));
        // Without verseId nothing new is evaluated, so the kjv3 script from the first call is
        // still the last one.
        send("onScrollToVerse", new Intent().putExtra("bibleCode", "kjv"));
        assertEquals("location.hash=\"kjv3\"", script());
        activity.sendBroadcast(tb().setAction("note").putExtra("verseId", 2).putExtra("note", "Ingat \"ini\""));
        later(0);
        // The quotes in the note come out escaped by JSONObject.quote, after a leading space.
        assertTrue(script().endsWith("(\"note_tb2\").textContent=\" Ingat \\\"ini\\\"\""));
    }

    @Test
    public void adFreePurchaseRemovesTheBannerOnceAndStopsTheInterstitial() throws Exception {
        // In an unpaid app, audio completion shows the interstitial dialog.
        send("onAudioCompletion", new Intent());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.reset();
        send("onClickPaidVersion", new Intent());
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("adFragmentTag"));
        // paid is package-private in BillingManager, so reflection sets it, and finally restores
        // unpaid for the other tests.
        Field paid = BillingManager.class.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(null, true);
        try {
            send("onClickPaidVersion", new Intent());
        } finally {
            paid.set(null, false);
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("adFragmentTag"));
        // A second billing broadcast must not toast; the one toast counted is the earlier purchase
        // failure.
        send(null, new Intent());
        assertEquals(1, ShadowToast.shownToastCount());
        send("onAudioCompletion", new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void playFollowsProgressAndMarksEachVerseOnce() {
        play();
        assertEquals("Pause", text(R.id.audioPlay));
        assertNull(audio(R.id.audioPlay).getAnimation());
        // The first tick at 1 s scrolls to verse 1.
        later(1000);
        assertEquals("location.hash=\"tb1\"", script());
        // Blanks the last script so the next check shows whether anything new was sent.
        webView.evaluateJavascript("", null);
        later(2000);
        // At 3 s the position is still in verse 1, so no script is sent: each verse is scrolled to
        // once.
        assertEquals("", script());
        later(1000);
        assertEquals("location.hash=\"tb2\"", script());
        SeekBar bar = audio(R.id.music_progress);
        // 4000 of 12000 ms gives 33.
        assertEquals(33, bar.getProgress());
        assertEquals("0:4/0:12", text(R.id.music_duration));
        send("onBufferProgress", new Intent().putExtra("percent", 50));
        assertEquals(50, bar.getSecondaryProgress());
        send("onAudioStart", new Intent());
        assertNotNull(audio(R.id.audioPlay).getAnimation());
        send("onSelectChapter", chapter(2, 1));
        // A chapter change clears the progress bar and the time text.
        later(1000);
        assertEquals(0, bar.getProgress());
        assertEquals("", text(R.id.music_duration));
    }

    @Test
    public void playEndsByStopCompletionOrError() {
        play();
        audio(R.id.audioPlay).performClick();
        later(0);
        assertEquals("Play", text(R.id.audioPlay));
        play();
        // Past the 12 s length, completion moves to chapter 2 and the button returns to Play.
        later(13000);
        assertEquals("Play", text(R.id.audioPlay));
        assertTrue(page().contains("Kejadian 2:1"));
        // With audio_repeat set, a completion naming book 2 leaves the shown book at 1.
        activity.getSharedPreferences("BIBLE", 0).edit().putBoolean("audio_repeat", true).apply();
        send("onAudioCompletion", chapter(2, 1));
        assertEquals(1, VerseManager.bookId);
        send("onAudioStop", tb().putExtra("pause", true));
        assertEquals("Pause", text(R.id.audioPlay));
        // The code pair 1/-1004 reaches the toast in the "Audio error what/extra" form that
        // AudioPlayer builds.
        shadowOf(AudioPlayer.getInstance().mediaPlayer).invokeErrorListener(1, -1004);
        later(0);
        assertEquals("Play", text(R.id.audioPlay));
        assertEquals("Audio error 1/-1004", ShadowToast.getTextOfLatestToast());
        send("onAudioStart", new Intent());
        // onSpeakStop for tb also returns the spinning button to Play.
        send("onSpeakStop", tb());
        assertEquals("Play", text(R.id.audioPlay));
    }

    @Test
    public void downloadSucceedsOnceOrToastsItsFailure() throws InterruptedException {
        audio(R.id.audioDownload).performClick();
        waitForToast("Batch download complete!");
        assertTrue(ShadowToast.showedToast("Kejadian 1 download success!"));
        assertEquals("Saved", text(R.id.audioDownload));
        audio(R.id.audioDownload).performClick();
        waitForToast("This chapter audio has been downloaded.");
        activity.getSharedPreferences("BIBLE", 0).edit().putString("audio_url", "file:none/%s/%d_%d.mp3").apply();
        send("onSelectChapter", chapter(1, 2));
        audio(R.id.audioDownload).performClick();
        // The audio_url preference overrides the config pattern. The missing file's exception
        // message ends the toast, and the button resets.
        waitForToast("Download Error:none/tb/1_2.mp3 (No such file or directory)");
        assertEquals("Download", text(R.id.audioDownload));
    }

    @Test
    public void downloadButtonFollowsOnlyTheShownChapter() {
        Intent status = chapter(1, 2).putExtra("bibleCode", "tb").putExtra("param", new Object[]{2, 40});
        send("onDownloadStatus", status);
        // A status for chapter 2 while chapter 1 is shown starts the spin but leaves the label
        // unchanged.
        assertEquals("Download", text(R.id.audioDownload));
        assertNotNull(audio(R.id.audioDownload).getAnimation());
        send("onDownloadStatus", status.putExtra("chapterId", 1));
        assertEquals("40%", text(R.id.audioDownload));
        DownloadTask.downloadIndex = 1;
        // With downloadIndex left at 1, the final code 6 stops the spin but shows no toast.
        send("onDownloadStatus", status.putExtra("param", new Object[]{6, null}));
        assertNull(audio(R.id.audioDownload).getAnimation());
        assertNull(ShadowToast.getLatestToast());
    }
}
