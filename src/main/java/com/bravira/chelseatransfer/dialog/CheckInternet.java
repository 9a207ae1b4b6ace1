package com.bravira.chelseatransfer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Tells the user that there is no internet connection. The content is set in onCreate, because
 * callers request window features between the constructor and show().
 */
public class CheckInternet extends Dialog {

    public CheckInternet(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(getContext());
        message.setPadding(48, 48, 48, 48);
        message.setText("No internet connection. Please check your connection and try again.");
        setContentView(message);
    }
}
