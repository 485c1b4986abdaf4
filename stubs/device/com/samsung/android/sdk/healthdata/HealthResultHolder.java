// Stand-in for the Samsung Health SDK's HealthResultHolder: the pending result of a request.
// Here the result is already known; it is delivered on the given handler, or at once without one.
package com.samsung.android.sdk.healthdata;

import android.os.Handler;

/**
 * Has no await() or cancel(), unlike the SDK's result holder.
 */
public class HealthResultHolder<T> {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final Handler handler;
    private final T result;

    HealthResultHolder(Handler handler, T result) {
        this.handler = handler;
        this.result = result;
    }

    public void setResultListener(final ResultListener<T> listener) {
        if (handler == null) {
            listener.onResult(result);
        } else {
            handler.post(() -> listener.onResult(result));
        }
    }
}
