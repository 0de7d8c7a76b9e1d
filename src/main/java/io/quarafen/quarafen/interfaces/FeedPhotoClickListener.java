/*
 * Photo click callback carrying the event and user names, myEvent, the Medium list and an index.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

import io.quarafen.quarafen.model.Medium;

import java.util.List;

public interface FeedPhotoClickListener {
    void onClick(View view, String eventName, String userName, boolean myEvent, List<Medium> photos, int index);
}
