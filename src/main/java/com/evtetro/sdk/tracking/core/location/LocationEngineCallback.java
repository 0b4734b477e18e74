/*
 * Receives an asynchronous result of type T, or the exception that stopped it.
 */
package com.evtetro.sdk.tracking.core.location;

import androidx.annotation.NonNull;

public interface LocationEngineCallback<T> {

    void onSuccess(T result);

    void onFailure(@NonNull Exception exception);
}
