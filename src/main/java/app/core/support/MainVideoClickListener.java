/*
 * Click handler that passes its MainActivity to the static pickVideo, which opens the video
 * picker.
 */
package app.core.support;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Opens the video picker on click.
 */
public class MainVideoClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainVideoClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.pickVideo(this.activity);
    }
}
