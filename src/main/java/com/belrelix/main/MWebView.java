package com.belrelix.main;

import android.content.Context;
import android.webkit.WebView;

/** The game's web view: keeps the pointer of the C++ object that its page answers to. */
public class MWebView extends WebView {
    private long mPointer;

    public MWebView(Context context) {
        super(context);
    }

    public MWebView setPointer(long pointer) {
        mPointer = pointer;
        return this;
    }

    public long getPointer() {
        return mPointer;
    }
}
