/*
 * Loads an existing clip and a missing clip into a two-slot player, then plays the failed slot and
 * the good one without throwing.
 */
package utils;

import org.junit.Test;

public class SoundPlayerTest {
    @Test
    public void aClipThatFailedToLoadIsSkipped() {
        SoundPlayer player = new SoundPlayer(2);
        player.loadClip("/NextMenu.mmf", "audio/mmf", 0);
        player.loadClip("/Missing.mmf", "audio/mmf", 0);
        player.playClip(1, 1);
        player.playClip(0, 1);
    }
}
