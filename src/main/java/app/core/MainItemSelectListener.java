/*
 * A tap on a frame row makes that position the selected index and loads its URI into the preview.
 * The selected index is the frame that DelayInputConfirmListener edits in case 1.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import jp.selsalia.apngmaker.MainActivity;

public class MainItemSelectListener implements AdapterView.OnItemClickListener{

    public final MainActivity activity;

    public MainItemSelectListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.activity.selectedIndex = position;
        this.activity.loadPreview(this.activity.getFrameUri(position));
    }
}
