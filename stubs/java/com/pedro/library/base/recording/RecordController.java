/*
 * Stand-in for RootEncoder's RecordController: the recording status, its listener and track choice.
 */
package com.pedro.library.base.recording;

public class RecordController {
    public enum Status { STARTED, STOPPED, RECORDING, PAUSED, RESUMED }
    public enum RecordTracks { ALL, VIDEO, AUDIO }

    public interface Listener {
        void onStatusChange(Status status);
        default void onError(Exception e) {}
    }
}
