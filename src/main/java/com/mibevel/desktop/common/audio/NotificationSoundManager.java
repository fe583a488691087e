/*
 * Plays one of two bundled MP3 clips through the jaco player, for a new order or a new receipt.
 * Two static flags shared across the JVM gate it: enabled switches the sounds off, and working
 * makes a request return silently. Callers can read or set either flag directly.
 */
package com.mibevel.desktop.common.audio;

import jaco.mp3.player.MP3Player;

import java.net.URL;

public class NotificationSoundManager {

  private static boolean enabled = true;
  private static boolean working = false;

  public static void playForNewOrder() {
    if (enabled && !working) {
      // Set before loading and cleared once play() returns, so a call that finds it true in
      // between plays nothing.
      working = true;
      ClassLoader ccl = NotificationSoundManager.class.getClassLoader();
      URL url = ccl.getResource("audio/order-bell.mp3");
      MP3Player player = new MP3Player(url);
      player.play();
      working = false;
    }
  }

  public static void playForNewReceipt() {
    if (enabled && !working) {
      working = true;
      ClassLoader ccl = NotificationSoundManager.class.getClassLoader();
      URL url = ccl.getResource("audio/receipt-alarm.mp3");
      MP3Player player = new MP3Player(url);
      player.play();
      working = false;
    }
  }

  public static boolean isWorking() {
    return working;
  }

  public static void setWorking(boolean working) {
    NotificationSoundManager.working = working;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static void setEnabled(boolean enabled) {
    NotificationSoundManager.enabled = enabled;
  }
}
