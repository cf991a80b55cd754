/*
 * A Runnable that, when run, mutes the microphone through the AudioManager held in the public
 * field of the given UnlockReceiver.
 */
package ru.quavinex.paranoiafree.Runnable;

import ru.quavinex.paranoiafree.Receivers.UnlockReceiver;

public final class Mute implements Runnable {
    private UnlockReceiver unlockReceiver;

    public Mute(UnlockReceiver unlockReceiver) {
        this.unlockReceiver = unlockReceiver;
    }

    @Override
    public final void run() {
        //включаем блокировку микрофона
        unlockReceiver.audioManager.setMicrophoneMute(true);
    }
}
