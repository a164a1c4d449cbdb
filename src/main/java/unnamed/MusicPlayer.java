/*
 * Plays one MIDI track at a time from "/audio/", keeping its name, loop count and volume in static
 * fields. play() resumes the current player when the same track and loop are asked for, otherwise
 * closes it and builds a new one. A volume of 0 closes the player but keeps the track name, so
 * raising the volume later replays that track; stop() only pauses, leaving the player for a later
 * start.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.util.ContextHolder;

/**
 * 音乐播放器
 */
public final class MusicPlayer {
    private static Player player; // 音效播放器
    private static String trackName;  // 音效名
    private static int loopCount;      // 音效循环次数
    private static int volume = 100;   // 音效音量

    public static void release() {
        if (player != null) {
            player.close();
        }
        player = null;
        System.gc();
    }

    /**
     * Values of 0 or less close the player; going from 0 to a positive value rebuilds the
     * remembered track looping, since no player exists then.
     */
    public static void setVolume(int volume) {
        if (volume > 0) {
            if (MusicPlayer.volume > 0) {
                MusicPlayer.volume = volume;
                if (player != null) {
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume);
                }
            } else {
                MusicPlayer.volume = volume;
                MusicPlayer.play(trackName, -1);
            }
        } else {
            MusicPlayer.volume = volume;
            MusicPlayer.release();
        }
    }

    public static void play(String track, int loop) {
        // Same track and loop count resume the existing player instead of reloading it.
        if (MusicPlayer.trackName != null && player != null && MusicPlayer.trackName.equals(track) && MusicPlayer.loopCount == loop) {
            MusicPlayer.startIfNotPlaying();
        } else if (track != null) {
            if (player != null) {
                MusicPlayer.release();
            }
            MusicPlayer.trackName = track;
            MusicPlayer.loopCount = loop;
            // At volume 0 the name and loop are recorded but no player is made, so a later
            // setVolume() can start it.
            if (MusicPlayer.volume != 0) {
                try {
                    player = Manager.createPlayer(ContextHolder.getResourceAsStream(track.getClass(), "/audio/" + track), "audio/midi");
                    player.realize();
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(MusicPlayer.volume);
                    // A loop count of -1 makes the player repeat until stopped.
                    player.setLoopCount(loop);
                    MusicPlayer.startIfNotPlaying();
                } catch (Exception e) {
                    // Clearing the name makes the next play() of this track rebuild instead of
                    // resuming; a player that failed to realize is closed.
                    MusicPlayer.trackName = null;
                    MusicPlayer.release();
                }
            }
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (MediaException ignored) {
            }
        }
    }

    /**
     * Plays the remembered track looping; nothing happens when no track was played yet.
     */
    public static void restart() {
        MusicPlayer.play(trackName, -1);
    }

    public static String getTrackName() {
        return trackName;
    }

    private static void startIfNotPlaying() {
        if (player != null && player.getState() != Player.STARTED) {
            try {
                player.start();
            } catch (MediaException ignored) {
            }
        }
    }
}
