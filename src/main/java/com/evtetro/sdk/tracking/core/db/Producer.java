/*
 * Uploads the locations queued in LocationStorage, over MQTT on a background AsyncTask, and falls
 * back to an HTTP request when the broker connection fails twice. produce starts ProduceAsync,
 * which marks storage as busy, connects the shared client and calls sendData. The payload is a
 * snapshot of stored locations turned to JSON, compressed and encrypted with the key from the
 * initialization config, then published to a topic built from the tracking code. After a
 * successful send, the sent locations are removed, and after a 2 s pause any still pending are
 * sent again over the same transport. The empty case and most failure paths call
 * scheduleSendingLocation(0) instead.
 */
package com.evtetro.sdk.tracking.core.db;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.evtetro.sdk.intouch.api.RetrofitApiClient;
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModel;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.utils.Connectivity;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.core.utils.CoreUtils;
import com.evtetro.sdk.tracking.core.utils.LogsUtils;
import com.evtetro.sdk.tracking.utils.Trace;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Package-private singleton reached through getInstance, so its client and retry counter persist
 * from one send run to the next.
 */
@Deprecated
final class Producer {


    /**
     * Created lazily by getInstance; synchronized there, so concurrent first calls still yield one
     * instance.
     */
    private static Producer producer;
    /**
     * QoS 0 is MQTT's at-most-once level, so the broker sends no acknowledgement for a publish.
     */
    private static final int MQTT_QOS = 0;
    /**
     * Created on the first run and then reused; its connected state decides whether a run must
     * connect again.
     */
    private MqttClient client;
    private static final int MQTT_KEEP_ALIVE_QOS = 0;
    private final Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * Failed connect attempts in the current run; doInBackground resets it before each connect
     * sequence.
     */
    private int count = 0;
    /**
     * Chooses between debug and release values in the credential, password and broker URL getters.
     */
    private boolean isDebug = false;
    private String clientId = MqttClient.generateClientId();
    private boolean isSuccess;


    /**
     * Lazy initialization; every caller shares the same client and counter.
     */
    public static synchronized Producer getInstance() {
        if (producer == null) {
            producer = new Producer();
        }
        return producer;
    }

    private void disconnect() {
        try {
            if (client != null) {
                if (client.isConnected()) {
                    client.disconnect();
                }
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getUserName() {
        // If debug is true then using debug credentials
        if (isDebug) {
            return "dev_user";
        } else {
            return "tracker";
        }
    }

    private String getPassword() {
        // If debug is true then using debug credentials
        if (isDebug) {
            return "<DEBUG_MQTT_PASSWORD>";
        } else {
            return "<MQTT_PASSWORD>";
        }
    }

    private String getBrokerUrl() {
        // If debug is true then using debug url
        if (isDebug) {
            return "tcp://dev-broker.example:1883";
        } else {
            return "tcp://broker.example:1883";
        }
    }

    /**
     * For tracking code "ABC" this yields "/evtetro/iot/secure/uplink/v1/ABC/", with both a
     * leading and a trailing slash.
     */
    private String getTopic(String trackingCode) {
        return "/evtetro/iot/secure/uplink/v1/" + trackingCode + "/";
    }

    /**
     * AsyncTask.execute must be called from the main thread; the work itself then runs in the
     * background.
     */
    void produce(Context mContext) {
        new ProduceAsync(mContext).execute();
    }

    /**
     * Publishes only when the client is connected and the device has network; otherwise it just
     * reschedules.
     */
    private void sendData(Context mContext) {
        LogsUtils.i("sending data");
        if (client != null && client.isConnected() && Connectivity.isConnected(mContext)) {

            // A copy, so changes to storage during the publish don't alter the list that is later
            // marked as sent.
            List<SendLocationModel> payload = prepareLocationRequest();

            DeviceResponse initializationConfig = CorePreference.getInstance().getInitializationConfig(mContext);

            // With nothing queued there is no publish; the next attempt is simply scheduled.
            if (payload.size() == 0) {
                LogsUtils.i("There is nothing to send.");
                LocationStorage.getInstance().scheduleSendingLocation(0);
                return;
            }
            byte[] encryptedMessage = getBeaconPayloadBytes(payload, initializationConfig, true);
            MqttMessage message = new MqttMessage(encryptedMessage);
            message.setQos(MQTT_QOS);
            // Retained, so the broker keeps this message as the topic's last value for later
            // subscribers.
            message.setRetained(true);
            MqttTopic topic = client.getTopic(getTopic(CorePreference.getInstance().getTrackingCode(mContext)));
            try {
                topic.publish(message);
                LogsUtils.i("sending data successful %s", new Gson().toJson(payload));
                Trace.WriteLine("sending data successful:-" + new Gson().toJson(payload));
                // Locations leave storage only after publish returned without an exception.
                updateLocationDb(payload);
                // Passing true keeps draining the queue over MQTT, so sendData and
                // checkForPendingData alternate on this thread until storage is empty or a step
                // fails.
                checkForPendingData(mContext, true);
            } catch (MqttException e) {
                LogsUtils.i("sending data failed %s", new Gson().toJson(payload));
                Trace.WriteLine("sending data failed:-" + new Gson().toJson(payload));
                // The locations stay in storage, so the scheduled retry sends them again.
                LocationStorage.getInstance().scheduleSendingLocation(0);
            }

        } else {
            LogsUtils.i("Client is not connected.");
            LocationStorage.getInstance().scheduleSendingLocation(0);
        }
    }


    /**
     * Serializes the locations to JSON bytes, compressed and encrypted if requested.
     */
    private byte[] getBeaconPayloadBytes(List<SendLocationModel> messageInfo, DeviceResponse deviceResponse, boolean shouldEncrypt) {
        byte[] encryptedBytes;
        LogsUtils.i("sending data %s", new Gson().toJson(messageInfo));
        if (shouldEncrypt) {
            // Order matters: JSON, then UTF-8 bytes, then compression, then encryption with a key
            // derived from deviceResponse.getKey(), so deviceResponse must be non-null here.
            encryptedBytes = CoreUtils.encrypt(CoreUtils.compress((new Gson().toJson(messageInfo)).getBytes(StandardCharsets.UTF_8)), CoreUtils.getSecretKey(deviceResponse.getKey()));
        } else {
            encryptedBytes = new Gson().toJson(messageInfo).getBytes();
        }
        return encryptedBytes;
    }

    /**
     * Inner, not static, so it works directly on Producer's shared client and count.
     */
    private class ProduceAsync extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        ProduceAsync(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work, so storage sees a send in
            // progress from the start.
            LocationStorage.getInstance().setBeingSend(true);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared when doInBackground returns; an HTTP upload enqueued during that run may
            // still be in flight.
            LocationStorage.getInstance().setBeingSend(false);
        }

        @Override
        protected void onCancelled() {
            // onPostExecute is not called for a cancelled AsyncTask, so the flag is cleared here
            // and a new attempt is scheduled.
            super.onCancelled();
            LocationStorage.getInstance().setBeingSend(false);
            LocationStorage.getInstance().scheduleSendingLocation(0);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                LogsUtils.d("Broker Url %s, Topic %s, Username %s", getBrokerUrl(), getTopic(CorePreference.getInstance().getTrackingCode(mContext)), getUserName());

                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(getUserName());
                options.setPassword(getPassword().toCharArray());
                // Keep-alive of 60 s and a connection timeout of 45 s.
                options.setKeepAliveInterval(60);
                options.setAutomaticReconnect(true);
                options.setConnectionTimeout(45);
                // Clean session: the broker keeps no session state between connections.
                options.setCleanSession(true);

                // Built once with a freshly generated id and in-memory persistence; later runs
                // reuse it.
                if (client == null) {
                    client = new MqttClient(getBrokerUrl(), MqttClient.generateClientId(), new MemoryPersistence());
                }
                if (!client.isConnected()) {
                    // Each run gets its own retry budget in connectToClient.
                    count = 0;
                    connectToClient(client, options);
                }
                // Checked again because connectToClient may have given up and handed the data to
                // HTTP, leaving the client disconnected.
                if (client.isConnected()) {
                    sendData(mContext);
                }
            } catch (Exception e) {
                LogsUtils.e(e);
                // Any failure while connecting or sending leaves the data queued and schedules
                // another try.
                LocationStorage.getInstance().scheduleSendingLocation(0);
            }
            return null;
        }

        /**
         * Trace: first failure sets count to 1 (below 2), waits 3 s and retries; a second failure
         * sets it to 2 and switches to HTTP, so each run makes at most two connect attempts.
         */
        private void connectToClient(MqttClient client, MqttConnectOptions mqttConnectOptions) {
            try {
                LogsUtils.i("Connecting to client");
                client.connect(mqttConnectOptions);
            } catch (MqttException e) {
                count++;
                LogsUtils.i("connection failed retrying %d", count);
                if (count < 2) {
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    connectToClient(client, mqttConnectOptions);
                } else {
                    // try sending records using the http
                    sendDataUsingHttp(mContext);
                }
            }
        }
    }

    private List<SendLocationModel> prepareLocationRequest() {
        // Copies the storage list, so callers work on a fixed snapshot.
        return new ArrayList<>(LocationStorage.getInstance().getLocations());
    }

    private void updateLocationDb(List<SendLocationModel> locations) {
        // A null or empty list changes neither storage nor the last-sent time.
        if (locations != null && locations.size() > 0) {
            LocationStorage.getInstance().locationSuccessfullySent(locations);
            // Only a publish or an HTTP answer that took the locations counts as sent
            LocationStorage.getInstance().setLastTimeSuccessfullySent(System.currentTimeMillis());
        }
    }

    /**
     * HTTP fallback: the same encrypted payload, made into text, goes with the tracking code
     * through an asynchronous Retrofit call.
     */
    private void sendDataUsingHttp(Context mContext) {
        if (mContext == null) {
            return;
        }
        // Starts true and becomes false on a failure path.
        isSuccess = true;
        LogsUtils.i("sending data");
        List<SendLocationModel> payload = prepareLocationRequest();
        DeviceResponse initializationConfig = CorePreference.getInstance().getInitializationConfig(mContext);
        try {
            if (payload.size() == 0) {
                LogsUtils.i("There is nothing to send.");
                LocationStorage.getInstance().scheduleSendingLocation(0);
                return;
            }
            // The payload is always encrypted, then passed through CoreUtils.bytesToHex to get the
            // request string.
            String payloadString = CoreUtils.bytesToHex(getBeaconPayloadBytes(payload, initializationConfig, true));
            if (Connectivity.isConnected(mContext)) {
                RetrofitApiClient.getOAuthApiClient().sendBeaconToInTouch(CorePreference.getInstance().getTrackingCode(mContext), payloadString).enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Only status 202 counts as accepted; any other code keeps the locations
                        // and schedules nothing here.
                        if (response.code() == 202) {
                            updateLocationDb(payload);
                            // The pending check sleeps, so it leaves the callback's main thread
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> checkForPendingData(mContext, false));
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        LogsUtils.i("sending data failed %s", new Gson().toJson(payload));
                        Trace.WriteLine("sending data failed:- " + new Gson().toJson(payload));
                        // The locations remain in storage for the scheduled retry.
                        LocationStorage.getInstance().scheduleSendingLocation(0);
                        isSuccess = false;

                    }
                });
            } else {
                LocationStorage.getInstance().scheduleSendingLocation(0);
            }
        } catch (Exception e) {
            // Serialization, encryption or building the request can throw here; the data stays
            // queued and a retry is scheduled.
            LogsUtils.i("sending data failed %s", new Gson().toJson(payload));
            Trace.WriteLine("sending data failed " + new Gson().toJson(payload));
            LocationStorage.getInstance().scheduleSendingLocation(0);
            isSuccess = false;
        }
    }

    /**
     * Waits 2 s, then continues draining over the transport named by isMqtt, or schedules the next
     * run when nothing is left.
     */
    private void checkForPendingData(Context mContext, boolean isMqtt) {
        // checking if there are any pending locations to send.
        try {
            // An interrupted sleep just ends the pause early; the check still runs.
            Thread.sleep(2 * 1000);
        } catch (InterruptedException e) {
            // Do nothing
        }
        try {
            // Reads the live storage count, not the snapshot that was just sent.
            int pendingLocations = LocationStorage.getInstance().getLocations().size();
            if (pendingLocations > 0) {
                if (isMqtt) {
                    sendData(mContext);
                } else {
                    sendDataUsingHttp(mContext);
                }
            } else {
                LocationStorage.getInstance().scheduleSendingLocation(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LocationStorage.getInstance().scheduleSendingLocation(0);
        }
    }
}
