// Stand-in for the 3-D Secure SDK core (a whole SDK with its own challenge UI, not rebuilt). The device
// data is plain base64url JSON, not encrypted to the directory server. doChallenge checks the challenge
// parameters and starts the timeout but shows no ACS page: completeChallenge and cancelChallenge stand in
// for the cardholder's answer on that page.
package com.elvevio.threeds2.sdk;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import com.elvevio.threeds2.sdk.cfg.ChallengeParameters;
import com.elvevio.threeds2.sdk.event.ACSPageEvents;
import com.elvevio.threeds2.sdk.event.CompletionEvent;
import com.elvevio.threeds2.sdk.event.ErrorMessage;
import com.elvevio.threeds2.sdk.event.ProtocolErrorEvent;
import com.elvevio.threeds2.sdk.event.RuntimeErrorEvent;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction {
    private final String sdkTransactionID = UUID.randomUUID().toString();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> {
        ChallengeStatusReceiver receiver = finish();
        if (receiver != null) receiver.timedout();
    };
    private final AuthenticationRequestParameters parameters;
    private ChallengeStatusReceiver receiver;
    private boolean closed;

    Transaction(String sdkAppID, String directoryServerID, String messageVersion) {
        try {
            String deviceData = new JSONObject()
                    .put("sdkAppID", sdkAppID)
                    .put("directoryServerID", directoryServerID)
                    .put("messageVersion", messageVersion)
                    .put("deviceModel", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .toString();
            parameters = new AuthenticationRequestParameters(sdkTransactionID,
                    Base64.encodeToString(deviceData.getBytes(StandardCharsets.UTF_8),
                            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                    new ECKeyGenerator(Curve.P_256).generate().toPublicJWK().toJSONString(),
                    sdkAppID, "3DS_SDK_STAND_IN");
        } catch (JOSEException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public AuthenticationRequestParameters getAuthenticationRequestParameters() {
        return parameters;
    }

    /**
     * Missing challenge data gives a protocol error, signed content that is no JWS or a closed transaction a
     * runtime error; otherwise the challenge waits for the cardholder, at most timeoutMinutes.
     */
    public void doChallenge(Activity activity, ChallengeParameters challengeParameters,
                            ChallengeStatusReceiver receiver, int timeoutMinutes) {
        if (closed) {
            receiver.runtimeError(new RuntimeErrorEvent("The transaction is closed"));
            return;
        }
        if (isBlank(challengeParameters.get3DSServerTransactionID()) || isBlank(challengeParameters.getAcsTransactionID())
                || isBlank(challengeParameters.getAcsRefNumber()) || isBlank(challengeParameters.getAcsSignedContent())) {
            receiver.protocolError(new ProtocolErrorEvent(
                    new ErrorMessage("A required challenge parameter is missing")));
            return;
        }
        try {
            JWSObject.parse(challengeParameters.getAcsSignedContent());
        } catch (ParseException e) {
            receiver.runtimeError(new RuntimeErrorEvent("The ACS signed content is not a JWS"));
            return;
        }
        this.receiver = receiver;
        receiver.acsPageActionTaken(ACSPageEvents.CHALLENGE_SHOWN);
        handler.postDelayed(timeout, timeoutMinutes * 60_000L);
    }

    /** Stands in for the ACS page ending with the given transaction status ("Y", "N", ...). */
    public void completeChallenge(String transactionStatus) {
        ChallengeStatusReceiver receiver = finish();
        if (receiver != null) receiver.completed(new CompletionEvent(transactionStatus, null));
    }

    /** Stands in for the cardholder cancelling on the ACS page. */
    public void cancelChallenge() {
        ChallengeStatusReceiver receiver = finish();
        if (receiver == null) return;
        receiver.acsPageActionTaken(ACSPageEvents.CANCEL_CLICKED);
        receiver.cancelled(new CompletionEvent("N", "Challenge cancelled by the cardholder"));
    }

    public void close() {
        closed = true;
        finish();
    }

    private ChallengeStatusReceiver finish() {
        handler.removeCallbacks(timeout);
        ChallengeStatusReceiver current = receiver;
        receiver = null;
        return current;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
