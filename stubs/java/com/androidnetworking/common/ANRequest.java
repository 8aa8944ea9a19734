/*
 * Stand-in for the Fast Android Networking library's request and its builders (not served by any
 * registry). The request is made by OkHttp; its answer or error reaches the listener on the main
 * looper.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest {
    private final Request request;

    private ANRequest(Request request) {
        this.request = request;
    }

    public void getAsString(final StringRequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        if (request == null) {
            main.post(() -> listener.onError(new ANError(0, null)));
            return;
        }
        AndroidNetworking.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> listener.onError(new ANError(0, e)));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body() == null ? "" : response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    main.post(() -> listener.onResponse(body));
                } else {
                    // The error here keeps only the status and drops the body read above, unlike
                    // the library, whose ANError also carries the error body.
                    main.post(() -> listener.onError(new ANError(code, null)));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static class Builder<T extends Builder<T>> {
        private final String method;
        private final String url;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private final Map<String, String> bodyParameters = new LinkedHashMap<>();
        private final Map<String, String> queryParameters = new LinkedHashMap<>();

        Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        /**
         * This stub drops the tag, unlike the library, which keeps it so requests can be cancelled
         * by tag.
         */
        public T setTag(Object tag) {
            return (T) this;
        }

        public T addHeaders(Map<String, String> values) {
            if (values != null) headers.putAll(values);
            return (T) this;
        }

        public T addHeaders(String key, String value) {
            headers.put(key, value);
            return (T) this;
        }

        public T addBodyParameter(Map<String, String> values) {
            if (values != null) bodyParameters.putAll(values);
            return (T) this;
        }

        public T addQueryParameter(Map<String, String> values) {
            if (values != null) queryParameters.putAll(values);
            return (T) this;
        }

        public ANRequest build() {
            HttpUrl parsed = HttpUrl.parse(url);
            if (parsed == null) {
                return new ANRequest(null); // not a URL: the request fails when it is made
            }
            HttpUrl.Builder httpUrl = parsed.newBuilder();
            for (Map.Entry<String, String> entry : queryParameters.entrySet()) {
                httpUrl.addQueryParameter(entry.getKey(), entry.getValue());
            }
            Request.Builder builder = new Request.Builder().url(httpUrl.build());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getValue() != null) builder.header(entry.getKey(), entry.getValue());
            }
            if (method.equals("GET")) {
                builder.get();
            } else {
                FormBody.Builder form = new FormBody.Builder();
                for (Map.Entry<String, String> entry : bodyParameters.entrySet()) {
                    if (entry.getValue() != null) form.add(entry.getKey(), entry.getValue());
                }
                builder.method(method, form.build());
            }
            return new ANRequest(builder.build());
        }
    }

    public static class GetRequestBuilder extends Builder<GetRequestBuilder> {
        public GetRequestBuilder(String url) {
            super("GET", url);
        }
    }

    public static class PostRequestBuilder extends Builder<PostRequestBuilder> {
        public PostRequestBuilder(String url) {
            super("POST", url);
        }
    }

    public static class DeleteRequestBuilder extends Builder<DeleteRequestBuilder> {
        public DeleteRequestBuilder(String url) {
            super("DELETE", url);
        }
    }

    public static class PutRequestBuilder extends Builder<PutRequestBuilder> {
        public PutRequestBuilder(String url) {
            super("PUT", url);
        }
    }
}
