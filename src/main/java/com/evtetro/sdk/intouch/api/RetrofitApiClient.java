/*
 * Builds the Retrofit service objects for two backends: a cached, authenticated client for the
 * main API and a fresh, plain client for the token endpoint. Services from getInstance pass
 * through the interceptor, which adds a JSON Accept header and the stored bearer token to each
 * request. When the server answers 401 or 400, the authenticator gets a new client-credentials
 * token through getOAuthApiClient, saves it in SecurityHelper and retries the request once. The
 * retry count travels in a request header, so a second failure returns null and the error response
 * reaches the caller.
 */
package com.evtetro.sdk.intouch.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.evtetro.sdk.intouch.auth.AuthenticationResponse;
import com.evtetro.sdk.intouch.auth.IntouchAuthManager;
import com.evtetro.sdk.tracking.core.utils.LogsUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitApiClient {
    private static Retrofit retrofit = null;
    private static OkHttpClient atlasOkHttpClient;

    /**
     * Creates a new service proxy on each call, but over one shared Retrofit and OkHttp instance,
     * so the context passed on the first call is the one the interceptor keeps.
     */
    public static RetrofitApiServices getInstance(@NonNull Context context) {
        return getClient(context).create(RetrofitApiServices.class);
    }

    /**
     * Builds a new Retrofit and OkHttp client on every call; this client has no interceptor or
     * authenticator, so a failing token request cannot re-enter authenticate.
     */
    public static RetrofitApiServices getOAuthApiClient() {
        return getTokenBuilder().create(RetrofitApiServices.class);
    }

    private static Retrofit getClient(@NonNull Context context) {

        if (retrofit == null) {
            // The base URL comes from a system property, with the built-in default as fallback.
            // Retrofit asks converter factories in the order they were added; Gson accepts any
            // type, so it must come after the scalars factory for String and primitive bodies to
            // be read as plain values.
            retrofit = new Retrofit.Builder()
                    .baseUrl(System.getProperty("evtetro.intouch.url", "https://intouch.evtetro.com/"))
                    .addConverterFactory(new NullOnEmptyConverterFactory())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(getOkHttpClient(context))
                    .build();
        }
        return retrofit;
    }

    private static OkHttpClient getOkHttpClient(@NonNull Context context) {
        if (atlasOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // A TLS handshake to a host matching the pinned pattern fails with
            // SSLPeerUnverifiedException unless the server chain contains one of the listed key
            // hashes.
            builder.certificatePinner(getCertificatePinner());

            builder.connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(new AuthenticationInterceptor(context))
                    .authenticator(new AuthenticationInterceptor(context));
            atlasOkHttpClient = builder.build();
        }
        return atlasOkHttpClient;
    }

    private static Retrofit getTokenBuilder() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("evtetro.outpost.url", "https://outpost.evtetro.com/api/"))
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getTokenOkHttpClient())
                .build();
    }

    private static OkHttpClient getTokenOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS);
        return builder.build();
    }

    /**
     * Three pins for one host pattern; OkHttp accepts the chain if any one of them matches, so a
     * key can be rotated without breaking installed clients.
     */
    private static CertificatePinner getCertificatePinner() {
        return new CertificatePinner.Builder()
                .add("*.mapmyindia.com", "sha256/2ilF2cqMoixaSpl4Zh3+3djhl5oFm00SC07clvOd/Ng=")
                .add("*.mapmyindia.com", "sha256/zUIraRNo+4JoAYA7ROeWjARtIoN4rIEbCpfCRQT6N6A=")
                .add("*.mapmyindia.com", "sha256/r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=")
                .build();
    }

    static class AuthenticationInterceptor implements Interceptor, Authenticator {

        private final Context mContext;
        /**
         * Overwritten from the request header at the start of each authenticate call, so it
         * carries no count from one request to the next.
         */
        private int retryCount = 0;
        private static AuthenticationInterceptor interceptor;

        public AuthenticationInterceptor(Context context) {
            this.mContext = context;
        }

        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request original = chain.request();

            Request.Builder builder = original.newBuilder();
            builder.header("Accept", "application/json");

            // Read fresh on every request, so a token saved by authenticate is used by all later
            // calls; String.format turns a null token into the text null.
            String accessToken = SecurityHelper.getInstance().getAccessToken(mContext);

            LogsUtils.d("intercept");
            setAuthHeader(builder, accessToken);

            return chain.proceed(builder.build());
        }

        private void setAuthHeader(Request.Builder builder, String accessToken) {
            builder.header("Authorization", String.format("bearer %s", accessToken));
        }

        @Override
        public Request authenticate(@NonNull Route route, @NonNull Response response) throws IOException {

            // Only 401 and 400 start a refresh; any other status reaches the final return null,
            // and OkHttp hands that response to the caller.
            if (response.code() == 401 || response.code() == 400) {
                // Locks on the shared client so concurrent failures refresh one at a time; a
                // thread that waited here still fetches its own token afterwards.
                synchronized (atlasOkHttpClient) {
                    // Trace: first 401, no header, count 0, so a token is fetched and the retry
                    // carries header value 1; if that retry gets 401, the count is 1 and null is
                    // returned.
                    retryCount = retryCount(response);
                    System.out.println("" + retryCount);
                    if (retryCount > 0) {
                        return null;
                    }

                    Map<String, String> map = new HashMap<>();
                    map.put("grant_type", IntouchAuthManager.GrantType.CLIENT_CREDENTIALS.getGrantType());
                    map.put("client_id", SecurityHelper.getInstance().getCI(mContext));
                    map.put("client_secret", SecurityHelper.getInstance().getCS(mContext));

                    // A blocking execute is used because OkHttp calls authenticate on the worker
                    // thread of the failed request, and the retried request needs the token before
                    // it is returned.
                    retrofit2.Response<AuthenticationResponse> tokenResponse = RetrofitApiClient.getOAuthApiClient().getOutPostToken(map).execute();
                    // The token is stored whenever a body was parsed, before the status code is
                    // checked.
                    if (tokenResponse.body() != null) {
                        SecurityHelper.getInstance().setAccessToken(mContext, tokenResponse.body().getAccessToken());
                    }
                    if (tokenResponse.code() != 200) {
                        return null;
                    } else {
                        if (SecurityHelper.getInstance().getAccessToken(mContext) != null) {
                            retryCount++;

                            // retryCount was 0 and is now 1, so the rebuilt request carries header
                            // value 1 along with the new bearer token.
                            return response.request().newBuilder()
                                    .header("Accept", "application/json")
                                    .header("Authorization", String.format("bearer %s", SecurityHelper.getInstance().getAccessToken(mContext)))
                                    .header("xObidanRetryCount", "" + retryCount)
                                    .build();
                        }
                    }
                }
            }
            return null;
        }

        private int retryCount(Response response) {
            // A missing header counts as 0; a non-numeric value makes parseInt throw
            // NumberFormatException out of authenticate.
            return response.request().header("xObidanRetryCount") != null ? Integer.parseInt(response.request().header("xObidanRetryCount")) : 0;
        }
    }
}
