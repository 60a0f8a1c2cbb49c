/*
 * Stand-in for RootEncoder's GenericStream, the camera encoder and its RTMP/SRT transport. Nothing
 * is encoded: startStream opens a real TCP connection to the URL's host and port and reports it to
 * the ConnectChecker; startRecord writes a real MP4 file at the given path (no
 * samples; stopRecord fills in its duration).
 */
package com.pedro.library.generic;

import android.content.Context;
import android.os.SystemClock;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.sources.audio.MicrophoneSource;
import com.pedro.encoder.input.sources.video.Camera2Source;
import com.pedro.library.base.recording.RecordController;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Keeps the prepared, streaming and recording flags and the video source; the MicrophoneSource
 * argument is not kept, so audio has no effect.
 */
public class GenericStream {
    private final ConnectChecker checker;
    private final Camera2Source video;
    private volatile Socket socket;
    private volatile boolean streaming, recording, prepared;
    private RecordController.Listener recordListener;
    private int bitrate;
    private String recordPath;
    private long recordStart;

    public GenericStream(Context context, ConnectChecker checker, Camera2Source video, MicrophoneSource audio) {
        this.checker = checker;
        this.video = video;
    }

    public boolean prepareVideo(int width, int height, int bitrate, int fps) {
        if (width <= 0 || height <= 0 || fps <= 0) return false;
        this.bitrate = bitrate;
        video.start();
        prepared = true;
        return true;
    }

    /**
     * Accepts any positive sample rate and ignores the other arguments, unlike RootEncoder, which
     * sets up an audio encoder.
     */
    public boolean prepareAudio(int sampleRate, boolean stereo, int bitrate) { return sampleRate > 0; }

    public void startStream(final String url) {
        streaming = true;
        checker.onConnectionStarted(url);
        new Thread(() -> {
            try {
                URI u = URI.create(url);
                // srt URLs are also reached over TCP here, though SRT itself runs over UDP.
                int port = u.getPort() > 0 ? u.getPort() : ("srt".equals(u.getScheme()) ? 9000 : 1935);
                Socket s = new Socket();
                s.connect(new InetSocketAddress(u.getHost(), port), 5000);
                socket = s;
                if (!streaming) { s.close(); return; }
                // One report of the configured bitrate, where a real stream reports the measured
                // rate as it sends.
                checker.onNewBitrate(bitrate);
                checker.onConnectionSuccess();
            } catch (Exception e) {
                streaming = false;
                checker.onConnectionFailed(String.valueOf(e.getMessage()));
            }
        }, "stream-connect").start();
    }

    public void stopStream() {
        streaming = false;
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        socket = null;
        checker.onDisconnect();
    }

    public boolean isStreaming() { return streaming; }

    public void startRecord(String path, RecordController.RecordTracks tracks, RecordController.Listener listener) throws Exception {
        if (!prepared) throw new IllegalStateException("not prepared");
        recordListener = listener;
        // ftyp + moov/mvhd (varighed udfyldes ved stopRecord) + mdat, så filen er et lille MP4-segment
        ByteBuffer b = ByteBuffer.allocate(24 + 116 + 4096);
        b.putInt(24).put("ftypisom".getBytes("US-ASCII")).putInt(0x200).put("isommp41".getBytes("US-ASCII"));
        b.putInt(116).put("moov".getBytes("US-ASCII")).putInt(108).put("mvhd".getBytes("US-ASCII"));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(0).putInt(0x10000).putShort((short) 0x100);
        b.position(b.position() + 10);
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        for (int m : matrix) b.putInt(m);
        b.position(b.position() + 24);
        b.putInt(2).putInt(4096).put("mdat".getBytes("US-ASCII"));
        try (FileOutputStream out = new FileOutputStream(path)) { out.write(b.array()); }
        recordPath = path;
        recordStart = SystemClock.elapsedRealtime();
        recording = true;
        if (listener != null) listener.onStatusChange(RecordController.Status.STARTED);
        if (listener != null) listener.onStatusChange(RecordController.Status.RECORDING);
    }

    public void stopRecord() {
        if (recording && recordPath != null) {
            try (RandomAccessFile f = new RandomAccessFile(recordPath, "rw")) {
                f.seek(56);   // mvhd-varighed (ms)
                f.writeInt((int) (SystemClock.elapsedRealtime() - recordStart));
            } catch (Exception e) {
                if (recordListener != null) recordListener.onError(e);
            }
        }
        recording = false;
        if (recordListener != null) recordListener.onStatusChange(RecordController.Status.STOPPED);
    }

    public boolean isRecording() { return recording; }

    public void release() {
        if (streaming) stopStream();
        recording = false;
        prepared = false;
        video.stop();
    }
}
