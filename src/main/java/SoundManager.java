import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds: one resource per effect (GameResources.resourcePaths), all in the
 * format that the SMTYPE setting names, played through javax.microedition.media.
 */
public final class SoundManager {
    /** Content types by SMTYPE: 0 MIDI, 1 WAV, 2 AMR, 3 MP3. */
    private static final String[] TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"};
    /** Sound on: nothing plays while it is false. */
    public static boolean active;

    private final String[] paths;
    private final String type;
    private int[] priorities;
    private Player player;
    /** Index of the sound playing or last asked for, -1 before any. */
    public int playing = -1;

    public SoundManager(String[] paths, int smType) {
        this.paths = paths;
        // A setting outside 0 to 3 falls back to MIDI.
        this.type = TYPES[smType >= 0 && smType < TYPES.length ? smType : 0];
        this.priorities = new int[paths.length];
    }

    /** One digit per sound: a sound does not cut off one of higher priority that is still playing. */
    public void setPriority(String digits) {
        for (int i = 0; i < priorities.length; i++) {
            // A null string, a short string or a non-digit gives priority 0. For example, "21"
            // gives sound 0 priority 2 and sound 1 priority 1.
            priorities[i] = digits != null && i < digits.length() && Character.isDigit(digits.charAt(i))
                    ? digits.charAt(i) - '0' : 0;
        }
    }

    /** Plays sound index, loops times (-1 for ever), when the sound is on. */
    public void play(int index, int loops) {
        if (!active || index < 0 || index >= paths.length) return;
        // A sound of lower priority is dropped while another is started; equal or higher priority
        // replaces it.
        if (player != null && playing >= 0 && player.getState() == Player.STARTED
                && priorities[index] < priorities[playing]) return;
        release();
        // Set before loading, so a sound that fails to load still counts as the last one asked
        // for.
        playing = index;
        try {
            InputStream in = ResourceUtil.openResource(paths[index]);
            if (in == null) return;
            player = Manager.createPlayer(in, type);
            player.realize();
            // A loop count of 0 is not accepted by the player, so it plays once.
            player.setLoopCount(loops == 0 ? 1 : loops);
            player.start();
        } catch (Exception e) {
            // On any failure the half-built player is closed, leaving none.
            release();
        }
    }

    /** Stops the sound that plays. */
    public void stop() {
        if (player != null) {
            try {
                // The player is kept here; only release frees it.
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /** The game is hidden or on hold: the sound stops. */
    public void pause() {
        stop();
    }

    /** Frees the player. */
    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
