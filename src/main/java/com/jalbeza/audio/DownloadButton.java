/*
 * Button that reports a chapter download: "Download" when idle, a percentage while running,
 * "Saved" when done. The constructor calls reset after AudioButton has shown Play, so the idle
 * label wins.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.util.AttributeSet;

public class DownloadButton extends AudioButton {
    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    public void startDownload() {
        setDownloadProgress(0);
    }

    public void setDownloadProgress(int percent) {
        show(percent + "%", 0xFF6A1B9A);
    }

    public void setDownloadSuccess() {
        stopSpin();
        show("Saved", 0xFF455A64);
    }

    public void reset() {
        stopSpin();
        show("Download", 0xFF1565C0);
    }
}
