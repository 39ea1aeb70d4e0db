import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI track /music<track>.mid through MMAPI. volume (0..100) is stored with the sound
 * setting. A device that cannot play is printed, and the game goes on silent.
 */
public final class MusicPlayer {
    public static int volume = 100;
    Player player;

    /**
     * Stops any track that plays, then plays the track loopCount times; -1 loops it for ever.
     */
    public final void play(int track, int loopCount) {
        stop();
        try {
            player = Manager.createPlayer(
                    getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
            player.realize();
            player.setLoopCount(loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
