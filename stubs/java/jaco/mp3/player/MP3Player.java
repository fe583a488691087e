// Stand-in for jaco.mp3.player.MP3Player (the sound device; no registry serves the library): logs what it would play.
package jaco.mp3.player;

import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MP3Player {

    private static Log LOGGER = LogFactory.getLog(MP3Player.class);

    private final URL url;

    public MP3Player(URL url) {
        this.url = url;
    }

    public void play() {
        LOGGER.info("Playing sound [" + url + "]");
    }
}
