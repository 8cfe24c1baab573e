// Stand-in for OkGo 3's com.lzy.okgo.request.PostRequest: builds the POST and enqueues it on OkHttp.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class PostRequest<T> {
    private final String url;
    private Object tag;
    private RequestBody requestBody;
    private HttpParams params = new HttpParams();
    private boolean isMultipart;

    public PostRequest(String url) {
        this.url = url;
    }

    public PostRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public PostRequest<T> upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public PostRequest<T> params(HttpParams params) {
        this.params = params;
        return this;
    }

    public PostRequest<T> isMultipart(boolean isMultipart) {
        this.isMultipart = isMultipart;
        return this;
    }

    /** 2xx goes to onSuccess, any other status or an IOException to onError (body null without a reply); then onFinish. */
    public void execute(final Callback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        final Call call = okGo.client.newCall(new Request.Builder().url(url).tag(tag).post(body()).build());
        okGo.calls.add(call);
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliver(new Response<T>(null, -1, e.getMessage()), false);
            }

            @Override
            public void onResponse(Call c, okhttp3.Response response) {
                try {
                    T body = callback.convertResponse(response);
                    // Only 2xx reaches onSuccess here. OkGo 3 sends only 404 and 5xx to onError,
                    // without reading the body, and every other status to onSuccess.
                    deliver(new Response<>(body, response.code(), response.message()), response.isSuccessful());
                } catch (IOException e) {
                    onFailure(c, e);
                }
            }

            private void deliver(final Response<T> response, final boolean success) {
                okGo.handler.post(() -> {
                    okGo.calls.remove(call);
                    if (call.isCanceled()) {
                        return;
                    }
                    if (success) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError(response);
                    }
                    callback.onFinish();
                });
            }
        });
    }

    private RequestBody body() {
        if (requestBody != null) {
            return requestBody;
        }
        if (isMultipart) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : params.urlParamsMap.entrySet()) {
                builder.addFormDataPart(e.getKey(), e.getValue());
            }
            for (Map.Entry<String, List<File>> e : params.fileParamsMap.entrySet()) {
                for (File file : e.getValue()) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    builder.addFormDataPart(e.getKey(), file.getName(),
                            RequestBody.create(MediaType.parse(type != null ? type : "application/octet-stream"), file));
                }
            }
            return builder.build();
        }
        // Files put without isMultipart(true) are dropped here; OkGo 3 builds a multipart body
        // whenever files are present.
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> e : params.urlParamsMap.entrySet()) {
            builder.add(e.getKey(), e.getValue());
        }
        return builder.build();
    }
}
