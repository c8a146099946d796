/*
 * Imitates the ad module: a yellow "Ad" text banner, and a showInterstitial that ignores force and
 * always shows a dialog.
 */
package com.jalbeza.adsmodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Stand-in for the ad module, which is not rebuilt: a placeholder banner and interstitial. */
public class AdFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView banner = new TextView(getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFFC107);
        return banner;
    }

    public static void showInterstitial(Activity activity, Boolean force) {
        new AlertDialog.Builder(activity).setMessage("Ad (interstitial stand-in)").setPositiveButton("Close", null).show();
    }
}
