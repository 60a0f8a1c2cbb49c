/*
 * Stand-in for RootEncoder's MicrophoneSource: no microphone is read, only the mute state is kept.
 */
package com.pedro.encoder.input.sources.audio;

public class MicrophoneSource {
    private volatile boolean muted;

    public void mute() { muted = true; }
    public void unMute() { muted = false; }
    public boolean isMuted() { return muted; }
}
