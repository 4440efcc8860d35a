/*
 * Streams microphone audio to the speech-to-text service and exposes the transcripts as an
 * Observable. Each subscription to recognizeSpeech builds a client with the API key from
 * resources, opens the microphone stream and starts recognition over a web socket. Transcripts are
 * emitted as they arrive, errors are logged and end the stream, and a disconnect completes it. The
 * recognize options read the stream field, so the stream must be opened first. stopRecognition
 * closes the stream opened by the last subscription.
 */
package com.es.CEdev.speech;

import android.app.Activity;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.utils.AppServiceLocator;
import com.ibm.cloud.sdk.core.security.IamAuthenticator;
import com.ibm.watson.developer_cloud.android.library.audio.MicrophoneHelper;
import com.ibm.watson.developer_cloud.android.library.audio.MicrophoneInputStream;
import com.ibm.watson.speech_to_text.v1.SpeechToText;
import com.ibm.watson.speech_to_text.v1.model.RecognizeOptions;
import com.ibm.watson.speech_to_text.v1.model.SpeechRecognitionResults;
import com.ibm.watson.speech_to_text.v1.websocket.BaseRecognizeCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class WatsonSpeechHelper {

    private static final String logTag = "com.es.CEdev.a.a";
    private Activity activity;
    private MicrophoneHelper microphoneHelper;
    private MicrophoneInputStream audioStream;
    private SpeechToText speechToText;

    /**
     * The microphone helper is created once and reused by every recognition.
     */
    public WatsonSpeechHelper(Activity activity){
        this.activity = activity;
        microphoneHelper = new MicrophoneHelper(activity);
    }

    public Observable<String> recognizeSpeech()
    {
        // Nothing runs until a subscriber arrives, and each subscription opens a new recognition.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                IamAuthenticator authenticator = new IamAuthenticator(activity.getResources().getString(R.string.watson_speech_to_text_api_key));
                speechToText = new SpeechToText(authenticator);

                try {
                    // Cleared first, so that if opening the microphone throws, the field holds no
                    // stream from an earlier recognition.
                    audioStream = null;
                    audioStream = microphoneHelper.getInputStream(true);
                    // Results arrive through the callback below and not as a return value.
                    speechToText.recognizeUsingWebSocket(createRecognizeOptions(), new BaseRecognizeCallback()
                    {
                        @Override
                        public void onTranscription(SpeechRecognitionResults speechRecognitionResults)
                        {
                            // Only the first alternative of the first result is emitted. Because
                            // interim results are on, one utterance can be emitted several times
                            // as its text grows.
                            if(speechRecognitionResults.getResults() != null && !speechRecognitionResults.getResults().isEmpty()) {
                                String text = speechRecognitionResults.getResults().get(0).getAlternatives().get(0).getTranscript();

                                emitter.onNext(text);
                                Log.e(logTag, text);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(logTag, e.toString());
                            // Most IOExceptions are kept out of analytics; a
                            // SocketTimeoutException, itself an IOException, is logged in the
                            // block below.
                            if(!(e instanceof IOException)) {
                                AppServiceLocator.getInstance().getAnalyticsService(activity).log(logTag, 'e', "baseRecognizeCallback/onError "+e.toString(), true);
                            }
                            //handle timeout
                            if (e instanceof SocketTimeoutException){
                                AppServiceLocator.getInstance().getAnalyticsService(activity).log(logTag, 'e', "baseRecognizeCallback/onError "+e.toString(), true);
                                // The dialog is built on the UI thread because this callback may
                                // run on another thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String clickMessage = activity.getResources().getString(R.string.button_ok);
                                        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

                                        builder.title("")
                                                .content("Unfortunately the service isn't responding right now, please try again or type your search.")
                                                .positiveText(clickMessage)
                                                .canceledOnTouchOutside(true)
                                                .show();

                                    }
                                });

                            }
                            // Every recognition error ends the Observable after logging.
                            emitter.onError(e);
                        }

                        @Override public void onDisconnected() {
                            // A closed socket completes the Observable, so subscribers see the end
                            // of a normal session.
                            emitter.onComplete();
                            Log.e(logTag, "onDisconnected");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures while opening the microphone or starting the socket also end the
                    // Observable with an error.
                    emitter.onError(e);
                    AppServiceLocator.getInstance().getAnalyticsService(activity).log(logTag, 'e', "baseRecognizeCallback/onError "+e.toString(), true);
                }
            }
        });
    }

    /**
     * Closes the audio stream first and then the microphone; any exception is printed and not
     * rethrown.
     */
    public void stopRecognition()
    {
        try {
            audioStream.close();
            microphoneHelper.closeInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads audioStream for both the audio and its content type, so it must run after the stream
     * is opened. The model is fixed to en-US broadband, and both customization ids come from
     * string resources.
     */
    private RecognizeOptions createRecognizeOptions() {
        return new RecognizeOptions.Builder()
                .interimResults(true)
                .acousticCustomizationId(activity.getResources().getString(R.string.acoustic_customization_id))
                .audio(audioStream)
                .contentType(audioStream.getContentType())
                .model("en-US_BroadbandModel")
                .smartFormatting(true)
                .customizationId(activity.getResources().getString(R.string.customization_id))
                .build();
    }

}
