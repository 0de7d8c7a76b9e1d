/*
 * Callback that receives a result of type T and an error of type E.
 */
package io.quarafen.quarafen.interfaces;

public interface ResultCallback<T, E> {
    void done(T result, E error);
}
