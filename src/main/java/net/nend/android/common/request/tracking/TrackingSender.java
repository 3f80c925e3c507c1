/*
 * Fires tracking URLs as GET requests on one shared background thread. Requests from all instances
 * therefore run one at a time, in submission order. The response code or the failure message is
 * logged, tagged with the event type.
 */
package net.nend.android.common.request.tracking;

import android.content.Context;
import android.text.TextUtils;

import net.nend.android.internal.utilities.NendLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends a tracking URL as an HTTP GET on a background thread; the response body is not read.
 */
public class TrackingSender {
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  public enum EventType {
    ERROR, VIEW, STOP, PROGRESS
  }

  public void send(final Context context, final String url, final EventType eventType) {
    // Null or empty URLs are dropped without logging.
    if (TextUtils.isEmpty(url)) {
      return;
    }
    executor.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        // getResponseCode is what actually performs the request; openConnection alone does not
        // connect.
        NendLog.debug(eventType + " tracking sent: " + connection.getResponseCode());
      } catch (IOException e) {
        NendLog.warn(eventType + " tracking failed: " + e.getMessage());
      } finally {
        if (connection != null) {
          // Runs after both success and failure, releasing the connection each time.
          connection.disconnect();
        }
      }
    });
  }
}
