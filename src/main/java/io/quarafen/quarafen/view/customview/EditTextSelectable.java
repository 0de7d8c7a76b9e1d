/*
 * Selection listeners are kept in a list created on the first add and are called on every
 * onSelectionChanged. GIF input works only if a GifClickListener is set when the keyboard
 * connects. In that case onCreateInputConnection declares image/gif as accepted content and wraps
 * the connection, so that committed content is copied through DiskUtils and its path is passed to
 * the listener. A listener set after the connection was made takes effect only when the next
 * connection is created.
 */
package io.quarafen.quarafen.view.customview;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.util.ArrayList;
import java.util.List;

import io.quarafen.quarafen.interfaces.GifClickListener;
import io.quarafen.quarafen.utils.DiskUtils;

/**
 * EditText that reports cursor and selection moves, and that accepts GIFs from the keyboard once a
 * GifClickListener is set.
 */
public class EditTextSelectable extends AppCompatEditText {
    private static final String[] GIF_MIME_TYPES = {"image/gif"};

    /**
     * Null until the first listener is added.
     */
    private List<onSelectionChangedListener> selectionListeners;
    private GifClickListener gifListener;

    public EditTextSelectable(Context context) {
        super(context);
    }

    public EditTextSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnSelectionChangedListener(onSelectionChangedListener listener) {
        if (selectionListeners == null) selectionListeners = new ArrayList<>();
        selectionListeners.add(listener);
    }

    /**
     * The listener gets the path of a local copy of each GIF the keyboard sends.
     */
    public void setGifListener(GifClickListener listener) {
        gifListener = listener;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // TextView calls this from its constructor, before the list exists.
        if (selectionListeners != null) {
            for (onSelectionChangedListener listener : selectionListeners) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Without a listener the keyboard is not told that GIFs are accepted.
        if (connection == null || gifListener == null) return connection;

        EditorInfoCompat.setContentMimeTypes(outAttrs, GIF_MIME_TYPES);
        return InputConnectionCompat.createWrapper(connection, outAttrs, new InputConnectionCompat.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat info, int flags, Bundle opts) {
                // Permission is requested only on API 25 and up, and only when the keyboard set
                // the read-grant flag.
                boolean askPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                        && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0;
                String path;
                try {
                    if (askPermission) info.requestPermission();
                    // The keyboard's Uri is only readable for now, so the GIF is copied to a file.
                    path = DiskUtils.getPathFromUri(getContext(), info.getContentUri());
                } catch (SecurityException e) {
                    // A Uri the app may not read rejects the content, which tells the keyboard it
                    // was not taken.
                    return false;
                } finally {
                    // Released in finally, so the grant is dropped both after a copy and after a
                    // failure.
                    if (askPermission) info.releasePermission();
                }
                // The listener is checked again because it may have been cleared after the
                // connection was wrapped; a null path from DiskUtils also rejects the content.
                if (path == null || gifListener == null) return false;
                gifListener.onClick(EditTextSelectable.this, path);
                // Returning true tells the keyboard the GIF was taken.
                return true;
            }
        });
    }

    /**
     * Receives the new selection bounds, which are equal when only the cursor moved.
     */
    public interface onSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }
}
