/*
 * Stand-in for the audio helpers of the Watson Android SDK (com.ibm.watson.developer_cloud:
 * android-sdk), which no registry serves. The microphone is a device piece: this opens it through
 * the platform AudioRecord. Only the members the app calls.
 */
package com.ibm.watson.developer_cloud.android.library.audio;

import android.app.Activity;

public class MicrophoneHelper {

    private MicrophoneInputStream inputStream;

    public MicrophoneHelper(Activity activity) {
    }

    /** The stand-in sends 16 kHz linear PCM; Opus encoding is not done, whatever is asked. */
    public MicrophoneInputStream getInputStream(boolean opusEncoded) {
        closeInputStream();
        inputStream = new MicrophoneInputStream();
        return inputStream;
    }

    public void closeInputStream() {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }
    }
}
