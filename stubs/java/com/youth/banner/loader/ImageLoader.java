// Stand-in for the youth banner library's com.youth.banner.loader.ImageLoader (not served): the
// app's subclass puts one slide's image into the banner's ImageView.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
