/*
 * Click callback that passes the view and a path string with it.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface GifClickListener {
    void onClick(View view, String path);
}
