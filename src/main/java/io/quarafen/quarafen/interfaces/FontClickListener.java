/*
 * Click callback that passes a font file name and an all-caps flag.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface FontClickListener {
    void onClick(View view, String fontFilename, boolean isAllCaps);
}
