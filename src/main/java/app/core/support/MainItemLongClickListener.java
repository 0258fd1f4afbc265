package app.core.support;

import android.view.View;
import android.widget.AdapterView;

import jp.selsalia.apngmaker.MainActivity;

/**
 * Selects and previews the pressed frame, then asks for that frame's delay.
 */
public class MainItemLongClickListener implements AdapterView.OnItemLongClickListener{

    public final MainActivity activity;

    public MainItemLongClickListener(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        this.activity.selectedIndex = position;
        this.activity.loadPreview(this.activity.getFrameUri(position));
        MainActivity.showDelayDialog(this.activity, 1);
        return true;
    }
}
