/*
 * Click handler that passes its MainActivity to the static openGallery, which starts the image
 * gallery for a result.
 */
package app.core.support;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Opens the gallery on click.
 */
public class MainImageClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainImageClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.openGallery(this.activity);
    }
}
