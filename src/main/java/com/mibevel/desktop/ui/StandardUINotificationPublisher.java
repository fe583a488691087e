package com.mibevel.desktop.ui;

import com.mibevel.common.messaging.model.Notification;
import com.mibevel.desktop.main.communication.CommunicationWebSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standard notification publisher
 *
 */
public class StandardUINotificationPublisher {

  private static Log LOGGER = LogFactory.getLog(StandardUINotificationPublisher.class);
  
  /**
   * Standard notification publisher to pump notifications
   * 
   * @param id id
   * @param mc mc
   * @param sc sc
   */
  public static synchronized void publish(String id, String mc, String sc) {
    try {
      Notification notif = new Notification();
      notif.setMc(mc);
      notif.setSc(sc);
      notif.setId(id);
      // Stamped with the publish time in epoch milliseconds.
      notif.setOon(System.currentTimeMillis());
   
      // Sent as the notification's string form. Being synchronized, concurrent publishers send one
      // at a time, and a send failure is only logged.
      CommunicationWebSocket.send(notif.toString());
    } catch (Exception e) {
      LOGGER.error("Notification communication error [" + e.getMessage() + "]");
    }
  }
}
