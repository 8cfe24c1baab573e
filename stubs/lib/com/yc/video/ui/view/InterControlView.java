// Stand-in for YCVideoPlayer's InterControlView: a component a video controller shows over the player.
package com.yc.video.ui.view;

import android.view.View;

public interface InterControlView {
    View getView();
}
