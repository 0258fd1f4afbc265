/*
 * Calls the static MainActivity.showDelayDialog with the stored activity and the fixed argument 0.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Opens the default delay dialog on click.
 */
public class MainDelayClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainDelayClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.showDelayDialog(this.activity, 0);
    }
}
