// Stand-in for YCVideoPlayer's BaseVideoController: the layer over the player that holds its control components.
package com.yc.video.controller;

import android.content.Context;
import android.widget.FrameLayout;

import com.yc.video.ui.view.InterControlView;

public class BaseVideoController extends FrameLayout {

    public BaseVideoController(Context context) {
        super(context);
    }

    public void addControlComponent(InterControlView component) {
        addView(component.getView());
    }

    public void removeControlComponent(InterControlView component) {
        removeView(component.getView());
    }
}
