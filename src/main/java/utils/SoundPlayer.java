package utils;

import com.samsung.util.AudioClip;

public final class SoundPlayer {
    private AudioClip[] clips;
    private int clipCount = 0;
    private int[] clipIds;
    private AudioClip currentClip;
    public int volume = 5;

    /**
     * Holds at most capacity clips, filled in load order.
     */
    public SoundPlayer(int capacity) {
        this.clips = new AudioClip[capacity];
        this.clipIds = new int[capacity];
    }

    public final void playClip(int id, int repeat) {
        // Volume 0 or below, or a clip that failed to load, skips playback and leaves the current
        // clip playing.
        if (this.volume <= 0 || this.clips[id] == null) {
            return;
        }
        this.currentClip.stop();
        this.currentClip = this.clips[id];
        this.currentClip.play(repeat, this.volume);
    }

    /**
     * playClip takes the slot index in load order; clipId is only recorded.
     */
    public final void loadClip(String fileName, String mimeType, int clipId) {
        this.clipIds[this.clipCount] = clipId;
        int audioType = 0;
        if (mimeType == "audio/midi") {
            audioType = 3;
        }
        if (mimeType == "audio/mp3") {
            audioType = 2;
        }
        if (mimeType == "audio/mmf") {
            audioType = 1;
        }
        // A failed load leaves a null slot but still uses an index, so later clips keep their
        // positions.
        try {
            this.currentClip = new AudioClip(audioType, fileName);
            this.clips[this.clipCount] = this.currentClip;
        } catch (Exception e) {
        }
        this.clipCount++;
    }
}
