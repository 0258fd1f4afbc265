package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Moves to the next frame on click.
 */
public class MainCaptureClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainCaptureClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.showNextFrame();
    }
}
