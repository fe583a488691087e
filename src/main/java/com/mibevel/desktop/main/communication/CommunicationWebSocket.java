/*
 * Keeps the last opened WebSocket session in a static field so that the static send method can
 * push text to that peer without waiting; the message, close and error callbacks do nothing.
 */
package com.mibevel.desktop.main.communication;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * WebSocket for communication.
 */
@ClientEndpoint
@ServerEndpoint("/comm")
@WebSocket(maxIdleTime = Integer.MAX_VALUE)
public class CommunicationWebSocket {
  /**
   * Shared by all instances and overwritten on each open, so send targets the newest session.
   */
  private static Session session = null;

  private static Log LOGGER = LogFactory.getLog(CommunicationWebSocket.class);

  @OnOpen
  public void onOpen(Session session) {
    CommunicationWebSocket.session = session;
  }

  @OnMessage
  public void onMessageReceived(Session session, String message) {
  }

  @OnClose
  public void onClose(CloseReason reason) {
  }

  @OnError
  public void onWebSocketError(Throwable cause) {
  }

  /**
   * Skips sending when no session exists or it has closed; exceptions raised here are logged, not
   * rethrown.
   */
  public static void send(String msg) throws Exception {
    try {
      if (session != null && session.isOpen()) {
        session.getAsyncRemote().sendText(msg);
      }
    } catch (Exception e) {
      LOGGER.error("Error in sending text", e);
    }
  }
}
