/*
 * Holds the callbacks of a cast service, each tagged with the service id. onStart, onStop,
 * onError, onCast and onStatistics must be implemented. Every other method has an empty default,
 * except mirror authorization, which has a fixed answer.
 */
package com.zaltatro.cast.common.api;

import com.zaltatro.cast.common.sink.CastInfo;
import com.zaltatro.cast.common.sink.ClientInfo;
import com.zaltatro.cast.common.sink.ServerInfo;
import com.zaltatro.cast.common.sink.Statistics;

/**
 * Service and cast events of the cast SDK. Members with a body are optional.
 */
public interface IServerListener {

    void onStart(int serviceId, ServerInfo serverInfo);

    void onStop(int serviceId);

    void onError(int serviceId, int what, int extra);

    /**
     * A cast changed; castInfo.infoType says how (100 start, 101 cast, 102 stop, 103 size).
     */
    void onCast(int serviceId, CastInfo castInfo);

    void onStatistics(Statistics statistics);

    /**
     * This overload lacks ServerInfo, and its empty body lets implementers ignore it.
     */
    default void onStart(int serviceId) {
    }

    default void onConnect(int serviceId, ClientInfo info) {
    }

    default void onDisconnect(int serviceId, ClientInfo info) {
    }

    default void onAuthSDK(int serviceId, int code) {
    }

    default void onAudioFrame(byte[] bytes, int serviceId, int size, int sampleRate, int channels,
                              long timestamp) {
    }

    default void onSinkLatencyStat(int serviceId, String key, String value) {
    }

    default void onSinkStuckStat(int serviceId, String key, String value) {
    }

    default boolean onStartMirrorAuthorization() {
        return true;
    }

    default void onStartRecorder(int serviceId) {
    }

    default void onStopRecorder(int serviceId) {
    }
}
