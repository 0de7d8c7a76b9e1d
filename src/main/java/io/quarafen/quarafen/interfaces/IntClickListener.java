/*
 * Click callback that passes the view together with a single int value.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface IntClickListener {
    void onClick(View view, int value);
}
