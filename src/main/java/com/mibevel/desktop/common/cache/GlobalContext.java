/*
 * Holds process-wide shared state: one Jackson ObjectMapper, and slots for five embedded Jetty
 * servers. All of it is set up once, when the class loads. The server fields start as null and are
 * public and mutable, so other code assigns and reads them.
 */
package com.mibevel.desktop.common.cache;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.server.Server;

public class GlobalContext {

  private static Log LOGGER = LogFactory.getLog(GlobalContext.class);

  public static final ObjectMapper jmapper;
  public static Server AUTH_API_SERVER;
  public static Server PRINT_API_SERVER;
  public static Server SPEECH_SERVER;
  public static Server TRAY_SERVER;
  public static Server USB_API_SERVER;

  static {
    // shared lenient, snake_case mapper
    jmapper = new ObjectMapper();
    // The mapper ignores unknown JSON fields and maps camelCase properties to snake_case names,
    // for example orderId to order_id. It also tolerates subtype ids it cannot resolve, and writes
    // property-less objects as {} instead of failing.
    try {
      jmapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
      jmapper.setPropertyNamingStrategy(PropertyNamingStrategy.SNAKE_CASE);
      jmapper.disable(DeserializationFeature.FAIL_ON_INVALID_SUBTYPE);
      jmapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    } catch (Exception e) {
      // A failure is only logged; jmapper stays assigned, keeping whatever settings were applied
      // before the error.
      LOGGER.error("Error in creating mapper", e);
    }
    AUTH_API_SERVER = null;
    PRINT_API_SERVER = null;
    SPEECH_SERVER = null;
    TRAY_SERVER = null;
    USB_API_SERVER = null;
  }
}
