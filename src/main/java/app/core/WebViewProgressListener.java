package app.core;

import android.view.View;

import jp.selsalia.apngmaker.WebViewActivity;

/**
 * Makes the ad text view visible when callback c fires.
 */
public class WebViewProgressListener extends c.b.b.a.a.a0.c_2{

    public final WebViewActivity activity;

    public WebViewProgressListener(WebViewActivity activity){
        super();
        this.activity = activity;
    }

    @Override
    public void c() {
        this.activity.adTextView.setVisibility(View.VISIBLE);
    }
}
