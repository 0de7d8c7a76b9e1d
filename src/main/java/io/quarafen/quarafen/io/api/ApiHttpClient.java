/*
 * Builds a new OkHttp client on each call, with 20-second connect, write and read timeouts. The
 * upload variant also sets redirect following, connection-failure retry and no cache.
 */
package io.quarafen.quarafen.io.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

@SuppressWarnings("unused")
public class ApiHttpClient {

	public static OkHttpClient build() {

		return new OkHttpClient.Builder()
				.connectTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(20, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.build();
	}

	public static OkHttpClient buildForUpload() {

		return new OkHttpClient.Builder()
				.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.connectTimeout(20, TimeUnit.SECONDS)
				.writeTimeout(20, TimeUnit.SECONDS)
				.readTimeout(20, TimeUnit.SECONDS)
				.cache(null)
				.build();
	}
}
