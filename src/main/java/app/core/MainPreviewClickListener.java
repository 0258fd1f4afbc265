/*
 * A tap on the preview moves it on by calling showNextFrame on the main activity.
 */
package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

public class MainPreviewClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainPreviewClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.showNextFrame();
    }
}
