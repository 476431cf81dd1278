/*
 * Stand-in for the handset's sound API (com.samsung.util), which no registry serves. It checks
 * that the clip's resource exists and plays nothing.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    public AudioClip(int type, String name) throws IOException {
        InputStream is = AudioClip.class.getResourceAsStream(name);
        if (is == null) {
            throw new IOException(name);
        }
        is.close();
    }

    public void play(int loop, int volume) {
    }

    public void stop() {
    }
}
