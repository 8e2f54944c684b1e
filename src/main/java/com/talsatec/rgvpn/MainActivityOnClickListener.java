/*
 * Holds a saved server's index and fields, fixed at construction. When a dialog button is
 * clicked, it passes them, together with the dialog and the clicked button, to
 * MainActivity.onServerDialogClick, which decides what the click does.
 */
package com.talsatec.rgvpn;

import android.content.DialogInterface;

public final class MainActivityOnClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String config;
    public final int index;
    public final String name;
    public final String role;
    public final String adminToken;
    public final String adminUrl;

    public MainActivityOnClickListener(MainActivity activity, String config, int index, String name, String role, String adminToken, String adminUrl) {
        this.activity = activity;
        this.config = config;
        this.index = index;
        this.name = name;
        this.role = role;
        this.adminToken = adminToken;
        this.adminUrl = adminUrl;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onServerDialogClick(activity, config, index, name, role, adminToken, adminUrl, dialog, which);
    }
}
