/*
 * Holds seven values fixed at construction. When a dialog button is clicked, it passes them,
 * together with the dialog and the clicked button index, to a static MainActivity method that
 * decides what the click does.
 */
package com.talsatec.rgvpn;

import android.content.DialogInterface;

public final class MainActivityOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String text;
    public final int index;
    public final String title;
    public final String message;
    public final String token;
    public final String url;

    public MainActivityOnClickListener(MainActivity activity, String text, int index, String title, String message, String token, String url) {
        this.activity = activity;
        this.text = text;
        this.index = index;
        this.title = title;
        this.message = message;
        this.token = token;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.$r8$lambda$z2FPTsSRNhIo8kJDtDIoK23IVyU(activity, text, index, title, message, token, url, dialog, which);
    }
}
