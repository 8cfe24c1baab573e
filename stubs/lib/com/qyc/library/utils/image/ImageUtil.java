// Stands in for the maker's base library com.qyc.library (not served), written from the app's calls.
package com.qyc.library.utils.image;

import android.content.Context;
import android.widget.ImageView;
import com.bumptech.glide.Glide;

public class ImageUtil {
    private static final ImageUtil INSTANCE = new ImageUtil();

    public static ImageUtil getInstance() {
        return INSTANCE;
    }

    /** Loads url into view with Glide, bound to the view's lifecycle (ctx may be a fragment's null context). */
    public void loadImage(Context ctx, ImageView view, String url) {
        Glide.with(view).load(url).into(view);
    }
}
