/*
 * Button handler that asks the main activity to show its loop dialog.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

public class MainLoopClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainLoopClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.showLoopDialog();
    }
}
