package io.quarafen.quarafen.interfaces;

import okhttp3.Response;

/**
 * Receives the response of an HTTP call, or the exception that ended it.
 */
public interface RequestCallback {
    void done(Response response, Exception exception);
}
