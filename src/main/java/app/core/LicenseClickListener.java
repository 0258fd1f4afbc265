/*
 * Shows the license text from the app's assets in an AlertDialog with an OK button. The loaded
 * text is kept on the activity, not on this listener, so every instance shares the same cache.
 */
package app.core;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import jp.selsalia.apngmaker.MainActivity;
import jp.selsalia.apngmaker.R;

/**
 * Reads license.txt once, caches it in licenseText, and shows it in a dialog.
 */
public class LicenseClickListener implements View.OnClickListener{

    public final MainActivity activity;

    public LicenseClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // An empty licenseText means the text is not loaded yet, so later clicks reuse the cached
        // text.
        if(this.activity.licenseText.equals("")){
            BufferedReader in;
            AssetManager manager = this.activity.appContext.getAssets();
            try{
                in = new BufferedReader(new InputStreamReader(manager.open("license.txt")));
                String line = "";
                StringBuilder builder = new StringBuilder();
                while(true) {
                    line = in.readLine();
                    if(line == null){
                        break;
                    }
                    // Non-empty lines are joined with no separator, and blank lines become
                    // newlines. For example, the lines "a", "b", "", "c" give "ab\nc".
                    if(line.equals("")){
                        line = "\n";
                    }
                    builder.append(line);
                }
                in.close();
                // The text is stored only after the whole file has been read, so a failed read
                // leaves licenseText empty.
                this.activity.licenseText = builder.toString();
            }
            catch(IOException e){

            }
        }
        // When loading failed or the file is empty, no dialog appears and the next click tries to
        // load again.
        if(!this.activity.licenseText.equals("")) {
            new AlertDialog.Builder(this.activity)
                    .setTitle("License")
                    .setMessage(this.activity.licenseText)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
