// Stand-in for YCVideoPlayer's VideoPlayer: no renderer, it only keeps its url, looping flag and
// controller, whose view it shows.
package com.yc.video.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yc.video.controller.BaseVideoController;

public class VideoPlayer extends FrameLayout {
    private BaseVideoController controller;
    private String url;
    private boolean looping;

    public VideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoController getController() {
        return controller;
    }

    public void setController(BaseVideoController controller) {
        removeView(this.controller);
        this.controller = controller;
        addView(controller);
    }

    /**
     * Ignored in this stub, unlike YCVideoPlayer, which scales the video frame by this type.
     */
    public void setScreenScaleType(int screenScaleType) {
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void release() {
    }

    public void resume() {
    }

    public void pause() {
    }
}
