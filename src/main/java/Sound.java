/*
 * Plays short MMAPI tones for effect ids and keeps both volumes clamped to 0..100. musicVolume is
 * only stored here.
 */
import javax.microedition.media.Manager;

/** Sound effects as MMAPI tones; volumes are 0..100. */
public final class Sound {
    public static int musicVolume = 60;
    public static int effectVolume = 60;
    private static boolean silent = false;
    /**
     * Each effect id indexes a MIDI note number, where 60 is middle C.
     */
    private static final int[] notes = {72, 74, 76, 79, 60, 55, 50, 67, 62, 84};

    public static final void play(byte id) {
        if (silent || effectVolume <= 0 || id < 0 || id >= notes.length) return;
        try {
            // Each tone lasts 80 ms at the effect volume.
            Manager.playTone(notes[id], 80, effectVolume);
        } catch (Throwable e) {
            // After any failure, every later play returns at once.
            silent = true;
        }
    }

    public static final void setMusicVolume(int volume) {
        musicVolume = Math.max(0, Math.min(100, volume));
    }

    public static final void setEffectVolume(int volume) {
        effectVolume = Math.max(0, Math.min(100, volume));
    }
}
