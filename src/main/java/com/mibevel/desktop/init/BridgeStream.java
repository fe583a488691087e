package com.mibevel.desktop.init;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jettison.json.JSONObject;

/**
 * Hands stream messages to the bridge over the bridge link. No-op when the bridge link is not connected.
 * <p>
 * Delivery is best-effort: a single background worker drains a bounded queue, and when the queue is saturated new messages are dropped rather than buffered.
 * A bridge that does not know the publish action logs a single notice and the messages are dropped.
 */
public final class BridgeStream {
  public static final String STATS = "stats";
  public static final String INTERACTION = "interaction";

  private static final Log LOGGER = LogFactory.getLog(BridgeStream.class);

  private static final ThreadPoolExecutor SENDER = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(200), new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "bridge-stream");
      t.setDaemon(true);
      return t;
    }
  }, new ThreadPoolExecutor.DiscardPolicy());

  private static volatile boolean oldBridgeNoted = false;

  private BridgeStream() {
  }

  /**
   * Queues one stream message (topic and body) for the bridge to publish. Dropped when the link is down.
   */
  public static void publish(final String topic, final String body) {
    if (!BridgeLink.INSTANCE.connected()) {
      return;
    }
    SENDER.execute(new Runnable() {
      @Override
      public void run() {
        try {
          BridgeLink.INSTANCE.call("stream.publish", new JSONObject().put("topic", topic).put("body", body));
        } catch (Throwable e) {
          String msg = String.valueOf(e.getMessage());
          if (msg.startsWith("Unknown action")) {
            if (!oldBridgeNoted) {
              oldBridgeNoted = true;
              LOGGER.info("The desktop bridge does not stream to the platform yet (older version); messages are dropped");
            }
          } else {
            LOGGER.debug("Stream hand-over to the bridge failed: " + msg);
          }
        }
      }
    });
  }

  /**
   * True only when the bridge link is connected and the bridge status reports streaming as available under "messaging".
   */
  public static boolean connected() {
    if (!BridgeLink.INSTANCE.connected()) {
      return false;
    }
    try {
      Object res = BridgeLink.INSTANCE.call("status", new JSONObject());
      JSONObject messaging = (res instanceof JSONObject) ? ((JSONObject) res).optJSONObject("messaging") : null;
      return messaging != null && messaging.optBoolean("streaming", false);
    } catch (Throwable e) {
      return false;
    }
  }
}
