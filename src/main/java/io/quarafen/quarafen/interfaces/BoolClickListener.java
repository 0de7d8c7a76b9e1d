/*
 * Click callback that passes a boolean, toggleOn, along with the view.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface BoolClickListener {
    void onClick(View view, boolean toggleOn);
}
