package com.evtetro.sdk.intouch.api;

import androidx.annotation.NonNull;

import com.evtetro.sdk.intouch.auth.InTouchError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback of the device API: a successful answer goes to onSuccess, any other status to
 * onError with the InTouchError of that status, a failed call to onError as UNKNOWN_ISSUE.
 */
public abstract class InTouchCallback<T> implements Callback<T> {

    protected abstract void onSuccess(T body);

    protected abstract void onError(String reason, String errorCode, String errorDescription);

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        if (response.isSuccessful()) {
            // Any 2xx status, including one whose body is null.
            onSuccess(response.body());
        } else {
            // e.g. 401 gives ACCESS_DENIED with code "401"; 404, having no own error, gives
            // UNKNOWN_ISSUE with code "404".
            onError(InTouchError.fromHttpCode(response.code()).toString(), "" + response.code(), response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        // A cancelled call reports nothing, so listeners hear nothing after a cancel.
        if (!call.isCanceled()) {
            onError(InTouchError.UNKNOWN_ISSUE.toString(), null, t.getMessage());
        }
    }
}
