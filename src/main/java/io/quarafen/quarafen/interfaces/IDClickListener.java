/*
 * Click callback that passes the view, a string id and a position.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface IDClickListener {
    void onClick(View view, String id, int position);
}
