package ui;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;

/**
 * Plays the acknowledgement sound of a scan: a sound file given by its path, or a sound shipped in
 * the assets. Each player is released when its sound ends.
 */
public final class SoundPlayer {

    private SoundPlayer() {
    }

    /** Plays the file at path; false when it is missing or cannot be played. */
    public static boolean playFile(Context context, String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            return play(player);
        } catch (Exception e) {
            player.release();
            return false;
        }
    }

    /** Plays the named asset; false when it is missing or cannot be played. */
    public static boolean playAsset(Context context, String name) {
        MediaPlayer player = new MediaPlayer();
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(name)) {
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return play(player);
        } catch (Exception e) {
            player.release();
            return false;
        }
    }

    private static boolean play(MediaPlayer player) throws java.io.IOException {
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.prepare();
        player.start();
        return true;
    }
}
