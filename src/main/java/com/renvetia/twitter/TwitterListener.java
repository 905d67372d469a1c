package com.renvetia.twitter;

/**
 * Result of a Twitter request, delivered on the UI thread.
 */
public interface TwitterListener<T> {

    void onSuccess(T result);

    void onError(Throwable error);
}
