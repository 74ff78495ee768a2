package utils;

import android.media.MediaPlayer;

import com.obrolio.ObrolioLauncherApplication;
import com.obrolio.entities.MediaAddress;

import logging.Logger;

/** Plays a recorded clip on the application's shared MediaPlayer (GnListOfMedia). */
public class MediaPlaybackUtils {

    private static final String TAG = MediaPlaybackUtils.class.getName();

    /** Stops what the player is playing and plays the clip at the address's path. */
    public static void playAudio(MediaAddress address) {
        MediaPlayer player = ObrolioLauncherApplication.getMediaPlayer();
        try {
            player.reset();
            player.setDataSource(address.getMediaAddress());
            player.prepare();
            player.start();
        } catch (Exception e) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "playAudio(" + address.getMediaAddress() + "): " + e.getMessage());
        }
    }
}
