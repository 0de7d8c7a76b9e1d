/*
 * Click callback that passes the view with a community's id and name.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

public interface CommunityClickListener {
    void onClick(View view, String communityId, String communityName);
}
