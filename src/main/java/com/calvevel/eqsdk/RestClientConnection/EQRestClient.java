/*
 * Creates Retrofit proxies of EQApiMethods on OkHttp, optionally with an interceptor that stamps
 * an API key header on each request. Both entry points go through build, which installs one
 * converter for every type. Responses come back as the raw body string, and request bodies are
 * serialised to JSON with Gson.
 */
package com.calvevel.eqsdk.RestClientConnection;

import com.calvevel.eqsdk.Networking.EQApiMethods;
import com.google.gson.Gson;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.Converter;
import retrofit.Retrofit;

/**
 * Builds the Retrofit clients of the SDK. Response bodies are read as Strings, request bodies are
 * written as JSON.
 */
public class EQRestClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");

    public static EQApiMethods getClient(String baseUrl) {
        return build(baseUrl, new OkHttpClient());
    }

    /**
     * Every request carries the API key in the EQ-Api-Key header.
     */
    public static EQApiMethods getClientwithHeader(String baseUrl, final String apiKey) {
        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new Interceptor() {
            @Override
            public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
                // header() replaces any EQ-Api-Key value already on the request rather than adding
                // a second one. The key is captured when the client is built.
                Request request = chain.request().newBuilder().header("EQ-Api-Key", apiKey).build();
                return chain.proceed(request);
            }
        });
        return build(baseUrl, client);
    }

    private static EQApiMethods build(String baseUrl, OkHttpClient client) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(new Converter.Factory() {
                    @Override
                    public Converter<?> get(Type type) {
                        // The requested type is ignored, so every call in EQApiMethods receives
                        // its response as a String and must parse it itself.
                        return new StringJsonConverter();
                    }
                })
                .build();
        return retrofit.create(EQApiMethods.class);
    }

    static class StringJsonConverter implements Converter<Object> {
        @Override
        public Object fromBody(ResponseBody body) throws IOException {
            // string() reads the whole body into memory and closes it.
            return body.string();
        }

        @Override
        public RequestBody toBody(Object value) {
            // A new Gson is made for each body with default settings, so null fields are left out
            // of the JSON.
            return RequestBody.create(JSON, new Gson().toJson(value));
        }
    }
}
