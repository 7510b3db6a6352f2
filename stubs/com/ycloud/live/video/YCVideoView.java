/*
 * Stand-in for the live-video SDK's video view (no live-video service here): a plain View that
 * shows no video.
 */
package com.ycloud.live.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class YCVideoView extends View {
    public YCVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void linkToVideo(long userGroupId, long streamId) {
    }

    public void unlinkFromVideo(long userGroupId, long streamId) {
    }

    public void release() {
    }
}
