/*
 * Wraps OkHttp so that every request is built through Api.configureBuilder, sent asynchronously
 * with the client from ApiHttpClient.build, and answered through a RequestCallback. commonHandler
 * turns both transport failures and non-2xx responses into an exception passed with a null
 * response, and it closes each response once the callback returns.
 */
package io.quarafen.quarafen.io.api.requests;

import android.content.Context;
import android.util.Log;

import io.quarafen.quarafen.interfaces.RequestCallback;
import io.quarafen.quarafen.io.api.Api;
import io.quarafen.quarafen.io.api.ApiException;
import io.quarafen.quarafen.io.api.ApiHttpClient;
import io.quarafen.quarafen.utils.Pair;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtils {

    public static void get(String url, List<Pair<String, String>> queries, Context context, RequestCallback callback) {
        // Defaults to an authenticated request with user credentials, not the client token.
        HttpUtils.get(url, queries, true, false, context, callback);
    }

    public static void get(String url, List<Pair<String, String>> queries, boolean needAuthentication, boolean useClientToken, Context context, RequestCallback callback) {
        Request.Builder builder = Api.configureBuilder(url, needAuthentication, useClientToken, context);

        // url must be an absolute http or https URL: otherwise HttpUrl.parse returns null and
        // newBuilder throws on the caller's thread.
        HttpUrl.Builder httpUrlBuilder = HttpUrl.parse(url).newBuilder();
        if (queries != null) {
            for (Pair<String, String> item: queries) {
                // addQueryParameter percent-encodes names and values; for example the pair page
                // and 2 turns .../events into .../events?page=2.
                httpUrlBuilder.addQueryParameter(item.getFirst(), item.getSecond());
            }
        }
        HttpUrl httpUrl = httpUrlBuilder.build();
        // Setting the URL here makes the version with query parameters the one that is sent.
        builder.url(httpUrl);
        Request request = builder.build();
        ApiHttpClient.build().newCall(request).enqueue(commonHandler(callback));
    }

    public static void post(String url, RequestBody requestBody, Context context, RequestCallback callback) {
        // post, put, patch and delete always require authentication with user credentials; only
        // get can ask for the client token.
        Request.Builder builder = Api.configureBuilder(url, true, false, context);
        builder.post(requestBody);
        Request request = builder.build();
        ApiHttpClient.build().newCall(request).enqueue(commonHandler(callback));
    }

    public static void delete(String url, Context context, RequestCallback callback) {
        Request.Builder builder = Api.configureBuilder(url, true, false, context);
        builder.delete();
        Request request = builder.build();
        ApiHttpClient.build().newCall(request).enqueue(commonHandler(callback));
    }

    public static void put(String url, RequestBody requestBody, Context context, RequestCallback callback) {
        Request.Builder builder = Api.configureBuilder(url, true, false, context);
        builder.put(requestBody);
        Request request = builder.build();
        ApiHttpClient.build().newCall(request).enqueue(commonHandler(callback));
    }

    public static void patch(String url,  RequestBody requestBody, Context context, RequestCallback callback) {
        Request.Builder builder = Api.configureBuilder(url, true, false, context);
        builder.patch(requestBody);
        Request request = builder.build();
        ApiHttpClient.build().newCall(request).enqueue(commonHandler(callback));
    }

    private static Callback commonHandler(RequestCallback callback) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Something went wrong
                callback.done(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // isSuccessful covers status codes 200 to 299; anything else becomes an
                    // ApiException built from the response.
                    if (response.isSuccessful()) {
                        // The response is closed in finally right after done returns, so the
                        // callback must read the body synchronously inside done.
                        callback.done(response, null);
                        Log.i("Quarafen\u00A0-\u00A0API", ">>> code:" + response.code() + " url:" + response.request().url().toString());
                    } else {
                        throw new ApiException(response);
                    }
                } catch (ApiException e) {
                    callback.done(null, e);
                } finally {
                    response.close();
                }
            }
        };
    }
}
