/*
 * Stand-in for the Watson Android SDK's microphone stream (not served by any registry): 16 kHz,
 * 16-bit mono PCM read from the platform AudioRecord until closed.
 */
package com.ibm.watson.developer_cloud.android.library.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.InputStream;

/**
 * Always records 16 kHz, 16-bit mono PCM from AudioRecord, unlike the Watson SDK stream, which can
 * also encode Opus.
 */
public class MicrophoneInputStream extends InputStream {

    private static final int SAMPLE_RATE = 16000;
    private final AudioRecord record;
    private volatile boolean closed;

    MicrophoneInputStream() {
        int size = Math.max(3200, AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        record.startRecording();
    }

    public String getContentType() {
        return "audio/l16;rate=" + SAMPLE_RATE;
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        if (closed) return -1;
        int count = record.read(buffer, offset, length);
        return count < 0 ? -1 : count;
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        record.stop();
        record.release();
    }
}
