/*
 * Button that shows a play state by text and colour, green "Play" or red "Pause", always on the
 * white text set once in the constructor. startSpin and stopSpin add or clear an endless rotation,
 * separately from the label.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;

public class AudioButton extends Button {
    public AudioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        showPlay();
    }

    void show(String text, int color) {
        setText(text);
        setBackgroundColor(color);
    }

    public void showPlay() {
        show("Play", 0xFF2E7D32);
    }

    public void showPause() {
        show("Pause", 0xFFC62828);
    }

    public void startSpin() {
        // Pivots of 0.5 relative to itself turn the button about its own centre, one turn per 1000
        // ms, until stopSpin clears it.
        Animation spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        spin.setDuration(1000);
        spin.setRepeatCount(Animation.INFINITE);
        startAnimation(spin);
    }

    public void stopSpin() {
        clearAnimation();
    }
}
