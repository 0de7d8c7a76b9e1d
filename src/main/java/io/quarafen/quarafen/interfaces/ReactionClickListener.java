/*
 * Click callback that passes an id, an emoji name and a boolean flag.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface ReactionClickListener {
    void onClick(View view, String id, String emojiName, boolean flag);
}
