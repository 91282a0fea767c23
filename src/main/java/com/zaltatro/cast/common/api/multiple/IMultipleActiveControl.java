package com.zaltatro.cast.common.api.multiple;

/**
 * Control of one client's cast from the receiver's side.
 */
public interface IMultipleActiveControl {
    /**
     * Ends the client's cast; the sender sees STOPPED.
     */
    void stop(String clientId, boolean notify);

    /**
     * @param volume 0..1
     */
    void setPlayerVolume(String clientId, float volume);
}
