/*
 * Callback run when work ends, handed an error of type E.
 */
package io.quarafen.quarafen.interfaces;

public interface DoneCallback<E> {
    void done(E error);
}
