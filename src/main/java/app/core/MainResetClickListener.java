package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Calls resetFrameDelays with argument 0 on click.
 */
public class MainResetClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainResetClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.resetFrameDelays(this.activity, 0);
    }
}
