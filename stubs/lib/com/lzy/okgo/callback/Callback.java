// Stand-in for OkGo 3's com.lzy.okgo.callback.Callback: turns the reply into T and receives the result.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.IOException;

/**
 * Only these four methods here; OkGo 3's Callback also has onStart, cache and progress callbacks.
 */
public interface Callback<T> {
    T convertResponse(okhttp3.Response response) throws IOException;

    void onSuccess(Response<T> response);

    void onError(Response<T> response);

    void onFinish();
}
