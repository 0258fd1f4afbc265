package app.core;

import android.view.View;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Opens the main confirm dialog on click.
 */
public class MainActionListener implements View.OnClickListener{

    public final MainActivity activity;

    public MainActionListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.showConfirmDialog(this.activity);
    }
}
