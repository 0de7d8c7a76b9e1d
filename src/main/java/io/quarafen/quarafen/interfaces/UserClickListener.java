/*
 * Click callback that passes the view, a User and an int position.
 */
package io.quarafen.quarafen.interfaces;

import android.view.View;

import io.quarafen.quarafen.model.User;

public interface UserClickListener {
    void onClick(View view, User user, int position);
}
