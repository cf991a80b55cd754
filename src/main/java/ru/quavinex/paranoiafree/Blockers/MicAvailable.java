/*
 * Checks whether the microphone can really be recorded from by briefly running a MediaRecorder on
 * the mic source. Output goes to /dev/null, so nothing is kept. A lazily created singleton
 * supplies the one instance. The check is synchronized, so concurrent callers run one check at a
 * time.
 */
package ru.quavinex.paranoiafree.Blockers;

import android.media.MediaRecorder;

public class MicAvailable {
    private static MicAvailable instance; //синглетон

    private MicAvailable() {

    }

    //получение экземпляра объекта
    public static MicAvailable getInstance() {
        if (instance == null) {
            instance = new MicAvailable();
        }
        return instance;
    }

    //проверка разрешения на использование mic
    public synchronized boolean isMicAvailable() {
        // A new recorder is made on each call, and every path below resets and releases it.
        final MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        recorder.setOutputFile("/dev/null");

        boolean result;
        try {
            recorder.prepare();
            recorder.start();
            // Records for 100 ms before stopping. Any exception from prepare, start or stop lands
            // in a catch below and gives false.
            Thread.sleep(100);
            recorder.stop();
            recorder.reset();
            recorder.release();
            result = true;
        } catch (Exception e) {
            //к микрофону нет доступа
            recorder.reset();
            recorder.release();
            result = false;
        } catch (Throwable e) {
            recorder.reset();
            recorder.release();
            result = false;
        }
        return result;
    }
}
