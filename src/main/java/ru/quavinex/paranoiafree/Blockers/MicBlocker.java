/*
 * Occupies the microphone. block starts a MediaRecorder on the mic that writes to /dev/null and
 * then mutes the mic through AudioManager; unblock unmutes it, stops the recorder and releases it.
 * A single lazily created instance keeps the recorder, the audio manager and a blocked flag
 * between calls, and both methods are synchronized on that instance. block returns Tools result
 * codes: success when the mic is already blocked or once recording starts, error when the recorder
 * cannot be configured, and warning when preparing, starting or muting fails.
 */
package ru.quavinex.paranoiafree.Blockers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import ru.quavinex.paranoiafree.Utils.Tools;

public class MicBlocker {
    private static MicBlocker instance; //синглетон
    private MediaRecorder recorder;
    /**
     * True only after block has started recording and muted the mic. While it is true, repeated
     * block calls return success without creating another recorder.
     */
    private Boolean allreadyBlocked;
    private AudioManager am;

    private MicBlocker() {
        allreadyBlocked = false;
        am=null;
    }

    //получение экземпляра объекта
    public static MicBlocker getInstance() {
        if (instance == null) {
            instance = new MicBlocker();
        }
        return instance;
    }

    //разблокировка mic
    public synchronized void unblock(final Context context) {
        // Cleared first, so a later block builds a new recorder even if the teardown below throws.
        allreadyBlocked = false;
        // The AudioManager is looked up only when none is cached yet. block replaces the cached
        // one on its start path.
        if (am==null && context!=null) {
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }

        try {
            am.setMicrophoneMute(false);
        } catch (Exception e) {

        }

        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // A recorder that never started cannot be stopped; it is still reset and released.
            }
            try {
                recorder.reset();
                recorder.release();
            } catch (Exception e) {

            }
            // Dropping the reference lets unblock run again without touching a released recorder.
            recorder = null;
        }
    }

    //блокировка mic
    public synchronized int block(final Context context) throws InterruptedException {
        // Repeated calls while blocked leave the running recorder alone.
        if (allreadyBlocked) return Tools.RESULT_SUCCESS;

        recorder = new MediaRecorder();

        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile("/dev/null");
        } catch (Exception e) {
            //неизвестное устройство? падаем
            unblock(context);
            // unblock has already cleared the flag, so the next call retries from scratch.
            allreadyBlocked = false;
            return Tools.RESULT_ERROR;
        }

        try {
            recorder.prepare();
            recorder.start();
            // Muting is requested only after recording has started.
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setMicrophoneMute(true);
        } catch (IllegalStateException exception) {
            //cannot read error
            unblock(context);
            return Tools.RESULT_WARNING;
        } catch (Exception e) {
            try {
                unblock(context);
            } finally {
                // The return sits in finally, so a failure inside unblock still gives the warning
                // code instead of propagating.
                return Tools.RESULT_WARNING;
            }
        }
        allreadyBlocked = true;
        return Tools.RESULT_SUCCESS;
    }
}
