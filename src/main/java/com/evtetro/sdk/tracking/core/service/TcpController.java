/*
 * Runs a single shared sender that moves tracking frames from a bounded in-memory queue to a TCP
 * server, or into local storage when sending is not possible. Producers such as
 * sendLocationContent and sendHeartBeat call log(). log() enqueues the item. One background loop
 * started by init() takes items in order and routes them by the isNotError flag. Sending writes
 * one "$type|code|content*" frame and waits for a one-byte acknowledgement. A failure closes and
 * reopens the socket, and the frame is saved to the database to go again later. stop() queues a
 * shutdown marker, closes the socket and drops the shared instance.
 */
package com.evtetro.sdk.tracking.core.service;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtetro.sdk.tracking.InTouchConnectionObserver;
import com.evtetro.sdk.tracking.core.AppExecutors;
import com.evtetro.sdk.tracking.core.CoreConfig;
import com.evtetro.sdk.tracking.core.db.LocationStorageProvider;
import com.evtetro.sdk.tracking.core.db.vo.SendLocationModelTcp;
import com.evtetro.sdk.tracking.core.location.LocationEngineCallback;
import com.evtetro.sdk.tracking.core.location.LocationEngineProvider;
import com.evtetro.sdk.tracking.core.location.LocationEngineResult;
import com.evtetro.sdk.tracking.core.model.TcpContent;
import com.evtetro.sdk.tracking.core.model.createdevice.DeviceResponse;
import com.evtetro.sdk.tracking.core.utils.Connectivity;
import com.evtetro.sdk.tracking.core.utils.CorePreference;
import com.evtetro.sdk.tracking.core.utils.LogsUtils;
import com.evtetro.sdk.tracking.utils.LocationHelper;
import com.evtetro.sdk.tracking.utils.ServerConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class TcpController {

  /**
   * Content value of the marker item that shutDown() queues; the consumer loop in init() ends when
   * it takes an item with this content.
   */
  private static final String SHUTDOWN_REQ = "SHUTDOWN";
  int counter = 0;
  /**
   * Volatile so that the double-checked locking in getController() never hands another thread a
   * half-built instance.
   */
  static volatile TcpController controller;
  private final boolean isTraceOn;
  private boolean isInitialized = false;
  private Context mContext;
  private Socket client = null;
  private OutputStream mOutToServer;
  private InputStream mInFromServer;
  private BlockingQueue<TcpContent> itemsToLog = null;
  /**
   * Set by shutDown(); log() checks it and stops accepting items once shutdown has started.
   */
  private volatile boolean shuttingDown;
  /**
   * Set when the consumer loop exits, for any reason. log() then drops items so they do not pile
   * up in a queue nobody drains.
   */
  private volatile boolean loggerTerminated;
  /**
   * True after the last connect or send succeeded. While false, the consumer stores non-offline
   * items instead of sending them. Offline items are still sent, and a successful send or
   * reconnect sets it back to true.
   */
  private boolean isNotError = true;

  private TcpController() {
    isTraceOn = false;

    // Prevent using a constructor by reflection
    if (controller != null) {
      throw new InstantiationError("Creating of this object is not allowed.");
    }
  }

  /**
   * Double-checked locking: the unsynchronized check avoids a lock on every call, and the second
   * check inside the lock stops two threads from both creating an instance.
   */
  public static TcpController getController() {
    if (controller == null) {
      synchronized (TcpController.class) {
        // Double check
        if (controller == null) {
          controller = new TcpController();
        }
      }
    }
    return controller;
  }

  /**
   * The context and storage engine are set on every call, but the queue and consumer are created
   * only on the first call. The queue capacity is fixed then: 500 in driving mode, otherwise 100.
   * put() in log() blocks while the queue is full.
   */
  public void init(Context mContext) {
    this.mContext = mContext;
    LocationStorageProvider.getStorageEngine().init(mContext);
    CoreConfig beaconConfiguration = CorePreference.getInstance().getBeaconConfiguration(mContext);
    if (isInitialized) {
      return;
    } else {
      isInitialized = true;

      if (itemsToLog == null) {
        itemsToLog = new ArrayBlockingQueue<>((beaconConfiguration != null && beaconConfiguration.isDrivingMode) ? 500 : 100);
      }

      AppExecutors.getInstance().networkIO().execute(() -> {
        try {

          while (true) {

            // Blocks the network thread until an item arrives, so the loop does not spin while the
            // queue is empty.
            TcpContent tcpContent = itemsToLog.take();

            if (tcpContent.getContent().equals(SHUTDOWN_REQ)) {
            /*
             * Start shutdown
             */
              break;
            }

            // Offline items come from storage, so they are always sent. Saving them again would
            // duplicate them.
            if (isNotError || tcpContent.isOffline()) {
              LogsUtils.d("Send data");
              sendToServer(tcpContent);
            } else {
              LogsUtils.d("Save data");
              LocationHelper.addToDb(tcpContent);
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          loggerTerminated = true;
        }
      });
    }

  }

  /**
   * Silently drops the item once shutdown has begun or the consumer has ended. An interrupt during
   * a blocking put restores the thread's interrupt flag before throwing.
   */
  public void log(TcpContent tcpContent) {
    if (!shuttingDown && !loggerTerminated) {
      try {
        itemsToLog.put(tcpContent);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("Unexpected interruption");
      }
    }
  }

  /**
   * Runs on the disk executor so database work never blocks the network thread. sendToServer
   * passes the item's time as this id.
   */
  private void delete(final long id) {
    AppExecutors.getInstance().diskIO().execute(() -> LocationStorageProvider.getStorageEngine().deleteRecord(id));
  }

  /**
   * Does nothing until init() has set a context. A payload is built only when an initialization
   * config is stored, because its key and tracking code are needed. The frame has type 0 and is
   * marked online. It is queued only when the device is connected and the caller asks for a send;
   * otherwise it goes straight to storage.
   */
  public void sendLocationContent(long timeInMillis, Location location, double[] accVal, int noofsat, Float proximity_value,
                                  Float pressure_value, Float temperature, Float lightValue, int mode, double[] gyroscope,
                                  int tripType, Integer locationPermission, Integer greenDriveType, boolean isLocationSendToServerRequired) {

    if (mContext == null) {
      return;
    }

    SendLocationModelTcp sendLocationModelTcp = LocationHelper.addLocation(mContext, timeInMillis, location, accVal, noofsat, proximity_value,
        pressure_value, temperature, lightValue, mode, gyroscope, tripType, locationPermission, greenDriveType);

    DeviceResponse deviceConfig = CorePreference.getInstance().getInitializationConfig(mContext);
    if (deviceConfig != null) {
      String payload = LocationHelper.getBeaconPayloadBytes(sendLocationModelTcp, deviceConfig.getKey());
      if (!TextUtils.isEmpty(payload)) {
        TcpContent tcpContent = new TcpContent(payload, deviceConfig.getTrackingCode(), 0, timeInMillis, false);
        if (Connectivity.isConnected(mContext) && isLocationSendToServerRequired) {
          log(tcpContent);
        } else {
          LocationHelper.addToDb(tcpContent);
        }
      }
    } else {
      LogsUtils.d("Send Location Content DeviceResponse is null");
    }
  }

  /**
   * A heartbeat is a type 3 frame with code and content "00". When there is no connectivity it is
   * dropped, not stored.
   */
  public void sendHeartBeat(Context context) {

    if (context == null) {
      return;
    }

    TcpContent tcpContent = new TcpContent("00", "00", 3, System.currentTimeMillis(), false);
    if (Connectivity.isConnected(context)) {
      log(tcpContent);
    }
  }

  /**
   * Replaces the socket after an unacknowledged or failed send. On success it marks the link
   * healthy and notifies the observer with true. Whatever the outcome, a non-offline frame is
   * saved to storage. An offline frame stays in storage because it was never deleted.
   */
  private void resetConnectAndSendData(TcpContent tcpContent) {
    try {
      closeConnection();
      client = new Socket(ServerConfig.getServerIp(), ServerConfig.getServerPort());
      // set alive always true
      client.setKeepAlive(true);
      client.setSoTimeout(1000 * 60);
      // Mark fixed once we re-connect
      isNotError = true;
      LogsUtils.d("Just connected to " + client.getRemoteSocketAddress());
      InTouchConnectionObserver.getInstance().onConnectionStateChange(true);
      debug("Re-connected to " + client.getRemoteSocketAddress());
      // The frame was not acknowledged: stored, it goes again with the other stored frames
      if (!tcpContent.isOffline()) {
        LocationHelper.addToDb(tcpContent);
      }
    } catch (UnknownHostException e) {
      if (!tcpContent.isOffline()) {
        LocationHelper.addToDb(tcpContent);
      }
      debug("UnknownHostException");
      isNotError = false;
    } catch (Exception e) {
      if (!tcpContent.isOffline()) {
        LocationHelper.addToDb(tcpContent);
      }
      isNotError = false;
      debug("handle connection lose." + e.getMessage());
    }
  }

  /**
   * Connects lazily, then writes one frame and reads one byte. Example: type 0, code "AB", content
   * "xy" gives "$0|AB|xy*". Any byte other than 1, including -1 at end of stream, triggers a
   * reconnect. When the byte is 1, an offline frame is deleted from storage.
   */
  private void sendToServer(TcpContent tcpContent) {
    if (tcpContent != null && tcpContent.isOffline()) {
      counter++;
    }

    try {

      // Setting for IP address and port number.
      if (client == null || !client.isConnected() || client.isClosed()) {
        debug("Server connection :- " + ServerConfig.getServerIp());
        // Cleared before connecting, so a constructor failure leaves the flag false when the catch
        // blocks run.
        isNotError = false;
        LogsUtils.d("Server:- " + ServerConfig.getServerIp());
        client = new Socket(ServerConfig.getServerIp(), ServerConfig.getServerPort());
        // set alive always true
        client.setKeepAlive(true);
        // A read that waits longer than 60 seconds throws SocketTimeoutException. That is an
        // IOException, so it is handled below by reconnecting.
        client.setSoTimeout(60000); // time out in 60s
        LogsUtils.d("Just connected to " + client.getRemoteSocketAddress());
      }
      if (client != null) {
        isNotError = true;
        mOutToServer = client.getOutputStream();
        DataOutputStream out = new DataOutputStream(mOutToServer);
        mInFromServer = client.getInputStream();
        DataInputStream in = new DataInputStream(mInFromServer);
        String valueStr = "$" + tcpContent.getType() + "|" + tcpContent.getCode() + "|" + tcpContent.getContent() + "*";
        if (!TextUtils.isEmpty(valueStr)) {
          LogsUtils.d(valueStr);
          out.writeBytes(valueStr); // send String
          // the server acknowledges with a single byte, 1 means accepted
          int read = in.read();
          LogsUtils.d("After Data Sent:- " + valueStr + " | Rsp: " + read);
          InTouchConnectionObserver.getInstance().onConnectionStateChange(true);
          if (read != 1) {
            resetConnectAndSendData(tcpContent);
          } else {
            debug("Data Sent:- " + valueStr + " | Rsp: " + read);
            if (tcpContent.isOffline()) delete(tcpContent.getTime());
          }

        }
      }
    } catch (SocketException e) {
      e.printStackTrace();
      debug("handle connection lose.");
      LogsUtils.d("handle connection lose.");
      isNotError = false;
      resetConnectAndSendData(tcpContent);
    } catch (UnknownHostException e) {
      e.printStackTrace();
      debug("handle UnknownHostException");
      isNotError = false;
      if (tcpContent != null) {
        if (!tcpContent.isOffline()) {
          LocationHelper.addToDb(tcpContent);
        }
      }

    } catch (IOException e) {
      e.printStackTrace();
      debug("handle connection lose(IOException).");
      isNotError = false;
      resetConnectAndSendData(tcpContent);

    } catch (Exception e) {
      LogsUtils.d("Exception");
      debug("handle connection lose." + e.getMessage());
      e.printStackTrace();
      isNotError = false;
      if (tcpContent != null) {
        if (!tcpContent.isOffline()) {
          LocationHelper.addToDb(tcpContent);
        }

      }
    }
  }

  private void debug(String s) {
  }

  /**
   * Closes the input, then the output, then the socket. An IOException on one close skips the
   * closes after it.
   */
  private void closeConnection() {
    try {
      if (mInFromServer != null) {
        mInFromServer.close();
      }
      if (mOutToServer != null) {
        mOutToServer.close();
      }
      if (client != null) {
        client.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The marker is queued first, so the consumer finishes the items ahead of it before exiting.
   * Clearing the shared instance makes the next getController() build a new one, which needs
   * init() again.
   */
  public void stop() {
    shutDown();
    closeConnection();
    reset();
  }

  private void reset() {
    if (controller != null) {
      controller = null;
    }
  }

  /**
   * put may block while the queue is full. An interruption here means the marker was never queued.
   */
  private void shutDown() {
    try {
      shuttingDown = true;
      itemsToLog.put(new TcpContent(SHUTDOWN_REQ, null, -1, -1L, false));
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  private void sendValueToServer(final Location lastLocation, final int event, final double acc[], boolean isLocationSendToServerRequired) {
    LocationEngineProvider.getBestLocationEngine(mContext).getLastLocation(new LocationEngineCallback<LocationEngineResult>() {
      @Override
      public void onSuccess(LocationEngineResult result) {
        Location position = result.getLastLocation();
        if (position == null) {
          return;
        }

        int actualEvent = event;
        if (actualEvent == 0) {
          if (lastLocation == null) {
            LogsUtils.d("Last Location value is null");
            return;
          }
          if (position.getSpeed() < lastLocation.getSpeed()) {
            actualEvent = GreenValues.HB.greenValue;
          } else {
            actualEvent = GreenValues.HA.greenValue;
          }
        }
        LogsUtils.d("G-Values ActualEvent:- " + actualEvent);
        Toast.makeText(mContext, "EventType : " + actualEvent, Toast.LENGTH_SHORT).show();
        sendLocationContent(position.getTime(), position, acc, 4, 0.0f, 0.f, 0.f, 0.0f, 3, null, 1,
            null, actualEvent, isLocationSendToServerRequired);

      }

      @Override
      public void onFailure(Exception exception) {

      }
    });
  }

  enum GreenValues {
    HA(1),
    HB(2),
    HC(3),
    LIGHT_CRASH(4),
    HEAVY_CRASH(5);

    private final int greenValue;

    GreenValues(int greenValue) {
      this.greenValue = greenValue;
    }
  }


}
