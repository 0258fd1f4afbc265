package app.core;

import android.view.View;

import jp.selsalia.apngmaker.WebViewActivity;

/**
 * Makes the ad text view visible once the rewarded ad has loaded.
 */
public class WebViewAdLoadListener extends c.b.b.a.a.a0.c_2{

    public final WebViewActivity activity;

    public WebViewAdLoadListener(WebViewActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void c() {
        this.activity.adTextView.setVisibility(View.VISIBLE);
    }
}
