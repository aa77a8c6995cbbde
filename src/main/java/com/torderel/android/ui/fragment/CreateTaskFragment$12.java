package com.torderel.android.ui.fragment;

import android.util.Log;
import android.webkit.JavascriptInterface;

class CreateTaskFragment$12 extends CreateTaskFragment.JsBridge
{

    final CreateTaskFragment this$0$;

    CreateTaskFragment$12(CreateTaskFragment createtaskfragment)
    {
        createtaskfragment.super();
        this$0$ = createtaskfragment;
    }

    /**
     * JavaScript calls arrive on a WebView background thread, so all view work is posted to the UI
     * thread.
     */
    @Override
    @JavascriptInterface
    public void receiveValueFromJs(String json)
    {
        super.receiveValueFromJs(json);
        Log.d(this$0$.logTag, json);
        this$0$.postToUi(new CreateTaskFragment$12$1(this, json));
    }
}
