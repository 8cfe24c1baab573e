// Stand-in for bga-photopicker's BGAImageView: a plain ImageView.
package cn.bingoogolapple.photopicker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BGAImageView extends ImageView {
    public BGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
