// Stand-in for ChatKit's ImageLoader (library not served by any registry): the app's way of loading an image url into an ImageView.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {

    void loadImage(ImageView imageView, String url, Object payload);
}
