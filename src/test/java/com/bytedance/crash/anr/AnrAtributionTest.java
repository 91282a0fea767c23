/*
 * These tests exercise AnrAtribution's static state. The setters store the process, CPU and thread
 * figures and the message history. markReason turns that state into reason flags, addResult turns
 * flags into keys on an AnrAnalyzeResult, and startAtribution runs both and then clears the
 * dispatching message. Because every field is static, clear runs both before and after each test,
 * and the tests call reset between cases within a method.
 */
package com.bytedance.crash.anr;

import static com.bytedance.crash.anr.AnrAtribution.*;
import static org.junit.Assert.*;

import com.bytedance.crash.entity.ScheduleMsgItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnrAtributionTest {
    /**
     * The format of a Looper dispatch log line; parseMessageKey takes the class name before the
     * '@' that follows the brace block, giving com.foo.Task.
     */
    private static final String LINE = ">>>>> Dispatching to Handler (android.os.Handler) {3f1c2a} com.foo.Task@5e4b1: 0";
    /**
     * A JSON array of stack frames with a queueIdle frame; findClassWhenIdle yields the frame
     * above it, trimmed, as "idle com.foo.Bar.run".
     */
    private static final String IDLE_STACK = "[\"  at com.foo.Bar.run(Bar.java:10)\", \"at com.foo.Idle.queueIdle(Idle.java:5)\", \"at android.os.MessageQueue.next(MessageQueue.java:1)\"]";

    private final Map<String, String> keys = new HashMap<>();
    /**
     * Standard and custom keys go into one map, so a later call for the same key overwrites the
     * earlier value.
     */
    private final AnrDataCallback.AnrAnalyzeResult result = new AnrDataCallback.AnrAnalyzeResult() {
        @Override
        public void addResult(String key, String value) {
            keys.put(key, value);
        }

        @Override
        public void addCustomResult(String key, String value) {
            keys.put(key, value);
        }
    };

    @Before
    @After
    public void clear() {
        // After reset, the block, reason and stack fields are nulled directly, so every test
        // starts with them cleared.
        reset();
        sLastBlockInfo = sLastSBlockInfo = sLastBlockUUID = sLastSBlockUUID = null;
        sMaxBlockInfoMsg = sMaxSBlockInfoMsg = sMaxBlockMsgUUID = null;
        sAnrReason = sProcessName = sPackageName = mTopCpuThreadName = null;
        sMainStack = null;
    }

    /**
     * uuid and stack are derived from the duration so that assertions can tell items apart, for
     * example 1800 gives u1800 and stack1800.
     */
    private static ScheduleMsgItem msg(int duration, String line) {
        ScheduleMsgItem item = new ScheduleMsgItem();
        item.uuid = "u" + duration;
        item.mBlockStack = "stack" + duration;
        item.mDuration = duration;
        item.mScheduleMsg = line;
        return item;
    }

    private static void history(int... durations) {
        ScheduleMsgItem[] items = new ScheduleMsgItem[durations.length];
        for (int i = 0; i < durations.length; i++) {
            items[i] = msg(durations[i], LINE);
        }
        // Every history item shares LINE and is measured against the TIMEOUT_OTHER window.
        adjustLongMessage(Arrays.asList(items), TIMEOUT_OTHER);
    }

    private static void mainBusy() {
        // Puts the main thread in state R at 90, which the tests treat as a busy main thread.
        setThreadsCpuList("R", "main", 1, 90);
    }

    /** The README example: load high, main thread busy, a long dispatching message. */
    @Test
    public void readmeExample() {
        setCurProcessName("com.cyvarel.cast", "com.cyvarel.cast");
        setCpuLoad(32f, 25f, 18f);
        setSysCpu(40f, 20f, 1f);
        setAfterTopCpuProcess("com.cyvarel.cast", 4321, 180f);
        setThreadsCpuList("R", "main", 4321, 90);
        setThreadsCpuList("S", "RenderThread", 4350, 10);
        ScheduleMsgItem dispatching = new ScheduleMsgItem();
        dispatching.uuid = "b7e1";
        dispatching.mDuration = 4200;
        dispatching.mScheduleMsg = ">>>>> Dispatching to Handler (android.os.Handler) {3f1c2a} com.cyvarel.cast.SlowTask@5e4b1: 0";
        setDispatchingMsg(dispatching);
        setAnrReason("Input dispatching timed out");

        long reason = startAtribution(result);

        assertEquals(0x101, reason);
        assertEquals("current_long_msg", keys.get("any_key"));
        assertEquals("long_msg: com.cyvarel.cast.SlowTask", keys.get("anr_key_detail"));
        assertEquals("b7e1", keys.get("max_msg_block"));
        assertEquals("b7e1", keys.get("last_block"));
        // startAtribution consumes the dispatching message, clearing it after it is reported.
        assertNull(mDispatchingMsg);
    }

    @Test
    public void loadHighWithoutPressure() {
        setCurProcessName("app", "app");
        setCpuLoad(30f, 0f, 0f);
        setBeforeTopCpuProcess("other", 2, 150f);
        // With a load of 30, another process at 150 is blamed.
        assertEquals(ANR_REASON_OTHER_PROCESS_BUSY, markReason());
        reset();
        setCpuLoad(30f, 0f, 0f);
        setThreadsCpuList("R", "main", 1, 10);
        setThreadsCpuList("R", "Worker", 2, 60);
        // A worker thread at 60 beside a main thread at 10 shifts the blame to a sub thread.
        assertEquals(ANR_REASON_SUB_THREAD_BUSY, markReason());
        reset();
        setCpuLoad(30f, 0f, 0f);
        mainBusy();
        history(2000, 1500);
        // Two long history messages with a busy main thread give the plural history flag together
        // with the main-thread flag.
        assertEquals(ANR_REASON_MAIN_THREAD_BUSY | ANR_REASON_HISTORY_LONG_MSGS, markReason());
    }

    @Test
    public void ioOrMemoryPressure() {
        setCurProcessName("app", "app");
        // kswapd at 25 counts as pressure, even without a CPU load set.
        setKswapdCpuValue(25f);
        setAfterTopCpuProcess("other", 2, 250f);
        assertEquals(ANR_REASON_OTHER_PROCESS_BUSY, markReason());
        reset();
        setSysCpu(0f, 0f, 6f);
        assertEquals(ANR_REASON_SUB_THREAD_BUSY, markReason());
        reset();
        // mmcqd at 20 is another pressure source; here only the current message's duration decides
        // between the history flag (500 ms) and the current-message flag (2500 ms).
        setMmcqdCpuValue(20f);
        mainBusy();
        history(2000);
        setDispatchingMsg(msg(500, LINE));
        assertEquals(ANR_REASON_MAIN_THREAD_BUSY | ANR_REASON_HISTORY_LONG_MSG, markReason());
        setDispatchingMsg(msg(2500, LINE));
        assertEquals(ANR_REASON_MAIN_THREAD_BUSY | ANR_REASON_CUR_LONG_MSG, markReason());
    }

    @Test
    public void noPressure() {
        history(2000);
        setDispatchingMsg(msg(2500, LINE));
        // Without pressure, a 2500 ms dispatching message is reported as current; at 500 ms the
        // blame falls back to the 2000 ms history.
        assertEquals(ANR_REASON_CUR_LONG_MSG, markReason());
        setDispatchingMsg(msg(500, LINE));
        assertEquals(ANR_REASON_HISTORY_LONG_MSG, markReason());
        // This replaces the history: 1500 ms alone gives sub-thread busy until the main thread is
        // marked busy.
        history(1500);
        assertEquals(ANR_REASON_SUB_THREAD_BUSY, markReason());
        mainBusy();
        assertEquals(ANR_REASON_HISTORY_LONG_MSGS, markReason());
        reset();
        // dex2oat at 30 gives the compete reason.
        setDex2oatCpuValue(7, 30f);
        assertEquals(ANR_REASON_DEX2OAT_COMPETE, markReason());
    }

    @Test
    public void addResultKeys() throws Exception {
        setDispatchingMsg(msg(2500, LINE));
        // With the current-message and dex2oat flags both set, the keys describe the current long
        // message.
        addResult(ANR_REASON_CUR_LONG_MSG | ANR_REASON_DEX2OAT_COMPETE, result);
        assertEquals("current_long_msg", keys.get("any_key"));
        assertEquals("long_msg: com.foo.Task", keys.get("anr_key_detail"));
        assertEquals("stack2500", keys.get("max_msg_block_stack"));

        setMainThreadStack(new JSONArray(IDLE_STACK));
        // A null schedule line counts as idle, so the detail comes from the main stack through
        // findClassWhenIdle.
        setDispatchingMsg(msg(2500, null));
        addResult(ANR_REASON_CUR_LONG_MSG, result);
        assertEquals("current_long_msg_idle", keys.get("any_key"));
        assertEquals("long_msg: dispatching msg idle com.foo.Bar.run", keys.get("anr_key_detail"));

        // An idle history message adds its uuid as max_msg_block.
        setHistoryMsgs(Arrays.asList(msg(1800, null)));
        addResult(ANR_REASON_HISTORY_LONG_MSGS, result);
        assertEquals("history_long_msg_idle", keys.get("any_key"));
        assertEquals("long_msg: history msg idle com.foo.Bar.run", keys.get("anr_key_detail"));
        assertEquals("u1800", keys.get("max_msg_block"));

        // The longest message is assigned directly, bypassing adjustLongMessage.
        mHistoryLongestMsg = msg(1800, LINE);
        addResult(ANR_REASON_HISTORY_LONG_MSG, result);
        assertEquals("history_long_msg", keys.get("any_key"));
        assertEquals("long_msg: com.foo.Task", keys.get("anr_key_detail"));

        mTopCpuThreadName = "Worker";
        sTopCpuProcessName = "other";
        // Each row holds a reason value, the expected any_key and the expected detail: sub_thread
        // reads mTopCpuThreadName, other_process reads sTopCpuProcessName, and 0 gives unknown.
        String[][] cases = {{"8", "sub_thread", "sub_thread: Worker"}, {"16", "dex2oat", "dex2oat: dex2oat"},
                {"512", "other_process", "other_process: other"}, {"0", "unknown", "unknown"}};
        for (String[] c : cases) {
            addResult(Long.parseLong(c[0]), result);
            assertEquals(c[1], keys.get("any_key"));
            assertEquals(c[2], keys.get("anr_key_detail"));
        }
    }

    @Test
    public void adjustLongMessageStopsOnceWindowIsCovered() {
        // The asserts fit only 6000 and 3000: their 9000 ms passes the 8000 ms window, which is
        // consistent with counting from the list's end and stopping there. The null entry, the 500
        // ms one and the 5000 ms one add nothing.
        adjustLongMessage(Arrays.asList(msg(5000, LINE), msg(6000, LINE), null, msg(500, LINE), msg(3000, LINE)), 8000);
        assertEquals(9000, mHistoryLongMsgTotalTime);
        assertEquals(2, mHistoryLongMsgList.length());
        assertEquals(6000, mHistoryLongestMsg.mDuration);
    }

    @Test
    public void parseMessageKeyAndFindClassWhenIdle() throws Exception {
        assertEquals("com.foo.Task", parseMessageKey("(android.os.Handler) {abc} com.foo.Task@1a2b: 0"));
        // Without an '@', the key is the text before the brace, trailing space included.
        assertEquals("Handler ", parseMessageKey("Handler {abc}"));
        assertEquals("idle com.foo.Bar.run", findClassWhenIdle(new JSONArray(IDLE_STACK)));
        // A stack without a queueIdle frame, or a null one, gives plain idle.
        assertEquals("idle", findClassWhenIdle(new JSONArray("[\"at a.B.c(B.java:1)\"]")));
        assertEquals("idle", findClassWhenIdle(null));
    }

    @Test
    public void getAnrAtributionResetsState() throws Exception {
        setKswapdCpuValue(25f);
        setCpuLoad(30f, 0f, 0f);
        history(2000);
        // getAnrAtribution reports the collected state as JSON and then resets it.
        JSONObject first = getAnrAtribution();
        assertEquals(25.0, first.getJSONObject("cpu").getDouble("kswapd"), 0);
        assertEquals(1, first.getJSONObject("message").getJSONArray("history_long_msg").length());

        JSONObject second = getAnrAtribution();
        // The second report shows defaults: kswapd 0, no load key and an empty history with a
        // total of 0.
        assertEquals(0.0, second.getJSONObject("cpu").getDouble("kswapd"), 0);
        assertFalse(second.getJSONObject("cpu").has("load"));
        assertEquals(0, second.getJSONObject("message").getJSONArray("history_long_msg").length());
        assertEquals(0, second.getJSONObject("message").getInt("history_long_msg_total"));
    }

    @Test
    public void secondAttributionWithLongHistoryMessages() {
        for (int i = 0; i < 2; i++) {
            setHistoryMsgs(Arrays.asList(msg(2000, LINE), msg(300, LINE)));
            // Running attribution twice over the same history gives the same reason and key each
            // time.
            assertEquals(ANR_REASON_HISTORY_LONG_MSG, startAtribution(result));
            assertEquals("history_long_msg", keys.get("any_key"));
        }
        setHistoryMsgs(Arrays.asList(msg(2000, LINE), msg(300, LINE), msg(2500, LINE)));
        // The re-collection keeps the 2000 and 2500 ms messages and not the 300 ms one, hence a
        // length of 2.
        reCollectCurScheduleMessage();
        assertEquals(2, mHistoryLongMsgList.length());
    }
}
