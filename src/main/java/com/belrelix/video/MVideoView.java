package com.belrelix.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/** The video view of the video layout. */
public class MVideoView extends VideoView {
    public MVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
