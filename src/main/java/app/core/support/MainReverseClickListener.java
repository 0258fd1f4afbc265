package app.core.support;

import android.view.View;

import java.util.Collections;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Reverses the frame order and refreshes the list and the preview.
 */
public class MainReverseClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainReverseClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Reverses in place; each frame keeps its own delay.
        Collections.reverse(this.activity.frames);
        this.activity.refreshList();
    }
}
