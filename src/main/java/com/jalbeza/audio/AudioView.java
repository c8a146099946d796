/*
 * One row of audio controls per bible, tagged "audio_view_" plus its code so it can be found by
 * tag. VerseManager.selectChapter writes bookId and chapterId here. A click then downloads that
 * chapter on a new thread or toggles playback through the shared AudioPlayer.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.jalbeza.bible.R;

public class AudioView extends LinearLayout implements View.OnClickListener {
    public int bookId, chapterId;
    private String bibleCode;

    public AudioView(Context context, String bibleCode) {
        super(context);
        this.bibleCode = bibleCode;
        setTag("audio_view_" + bibleCode);
        inflate(context, R.layout.audio_view, this);
        findViewById(R.id.audioPlay).setOnClickListener(this);
        findViewById(R.id.audioDownload).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AudioPlayer player = AudioPlayer.getInstance();
        // Playback stops only when this same bible is playing. Otherwise play starts it, and play
        // itself first stops whatever else was running.
        if (v.getId() == R.id.audioDownload)
            new DownloadTask(getContext(), bibleCode, bookId, chapterId).start();
        else if (player.isPlaying() && bibleCode.equals(AudioPlayer.paramMap.get("bibleCode")))
            player.stop(getContext());
        else
            player.play(getContext(), bibleCode, bookId, chapterId);
    }
}
