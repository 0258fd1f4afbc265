/*
 * Passes the stored activity to the static MainActivity.showClearDialog. The listener holds no
 * state beyond that reference.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Opens the clear confirm dialog on click.
 */
public class MainClearClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainClearClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.showClearDialog(this.activity);
    }
}
