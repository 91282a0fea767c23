/*
 * A plain record whose public fields callers fill directly, then serialize with toJson under
 * snake_case keys.
 */
package com.bytedance.crash.entity;

import com.bytedance.crash.util.JSONUtils;

import org.json.JSONObject;

/**
 * One record of the main looper: a dispatched message, or a stretch of idle time between
 * messages. Durations are milliseconds.
 */
public class ScheduleMsgItem {
    public String uuid;
    public String mBlockStack;
    public String mSeriousBlockStack;
    public int mDuration;
    /** The looper's dispatch line, e.g. ">>>>> Dispatching to Handler (android.os.Handler) {..} com.foo.Task@1a2b: 0". */
    public String mScheduleMsg;

    public ScheduleMsgItem() {
    }

    /**
     * Idle time dispatches no message, so an idle item is one without a dispatch line.
     */
    public boolean isIdle() {
        // An item is idle exactly when mScheduleMsg is null, so setting any dispatch line makes it
        // a message item.
        return mScheduleMsg == null;
    }

    /**
     * Null fields are left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONUtils.jsonPutWithCatch(json, "uuid", uuid);
        JSONUtils.jsonPutWithCatch(json, "block_stack", mBlockStack);
        JSONUtils.jsonPutWithCatch(json, "serious_block_stack", mSeriousBlockStack);
        // mDuration is an int, so it is always written, as 0 when unset; the string fields drop
        // out because put with a null value removes the key.
        JSONUtils.jsonPutWithCatch(json, "duration", mDuration);
        JSONUtils.jsonPutWithCatch(json, "msg", mScheduleMsg);
        return json;
    }
}
