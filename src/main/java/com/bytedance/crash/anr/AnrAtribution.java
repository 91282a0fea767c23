/*
 * Gathers CPU, memory, IO and main-looper message data captured around an ANR into static fields,
 * then classifies the ANR's likely cause as a bit mask and reports it as string keys. Callers fill
 * the snapshot through the set* methods. startAtribution then trims the cached message history to
 * the ANR's timeout window, computes the mask with markReason, writes keys through addResult and
 * calls reset. All state is static and shared by every caller. reset clears most fields, but
 * process names, block UUIDs and stacks, the ANR reason text, the main stack and the configured
 * thresholds survive it.
 */
package com.bytedance.crash.anr;

import com.bytedance.crash.entity.ScheduleMsgItem;
import com.bytedance.crash.runtime.ApmConfig;
import com.bytedance.crash.util.FileUtils;
import com.bytedance.crash.util.JSONUtils;
import com.bytedance.crash.util.NpthLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * arn 归因的类，主要是需要数据进行归因的相加
 */
public class AnrAtribution {


    /**
     * Each reason below is a distinct bit so markReason can OR several together; for example
     * dex2oat plus main thread busy plus current long message gives 0x10 | 0x100 | 0x1 = 273. Zero
     * doubles as the "no bit set" value in addResult's tests.
     */
    public static final long ANR_REASON_UNKNOW = 0;

    //当前消息太卡
    public static final long ANR_REASON_CUR_LONG_MSG = 1;//0x1
    //最近的一条消息
    public static final long ANR_REASON_HISTORY_LONG_MSG = 1 << 1;//0x2
    //最近的消息队列
    public static final long ANR_REASON_HISTORY_LONG_MSGS = 1 << 2;//0x4


    //子线程太忙的情况
    public static final long ANR_REASON_SUB_THREAD_BUSY = 1 << 3;//0x8
    //dexopt
    public static final long ANR_REASON_DEX2OAT_COMPETE = 1 << 4;//0x10


    //负载高
    public static final long ANR_REASON_CPU_LOAD_HIGH = 1 << 5;//0x20
    //内存压力
    public static final long ANR_REASON_MEM_LOAD_HIGH = 1 << 6;//0x40
    //io压力
    public static final long ANR_REASON_IO_LOAD_HIGH = 1 << 7;//0x80

    //主线程太忙的情况
    public static final long ANR_REASON_MAIN_THREAD_BUSY = 1 << 8;//0x100
    //其它进程占满cpu
    public static final long ANR_REASON_OTHER_PROCESS_BUSY = 1 << 9;//0x200

    //cpu已经打满了
    public static final long ANR_TOP_CPU_LEVEL = 100;

    //cpu 累到50%算是打满
    public static final int HIGH_CPU_LEVEL = 50;

    //负载超过20算高
    public static final int HIGH_LOAD_LEVEL = 20;

    //1S
    public static final int DEFAULT_LONG_TIME = 1000;

    //ANR超时时间
    public static final int TIMEOUT_INPUT = 8000;
    /**
     * Timeouts in milliseconds chosen by reCollectCurScheduleMessage as the window that
     * adjustLongMessage sums back over. Reason text that matches none of them falls back to
     * TIMEOUT_OTHER.
     */
    public static final int TIMEOUT_SERVICE = 30000;
    public static final int TIMEOUT_RECEIVEER = 60000;
    public static final int TIMEOUT_PROVIDER = 20000;
    public static final int TIMEOUT_OTHER = 60000;

    //3秒已经不能再长了
    public static final int DEFAULT_LONG_LONG_TIME = 3000;

    /**
     * Block stacks of the message nearest the ANR, set by setDispatchingMsg or, while still null,
     * by setHistoryMsgs; reset does not clear them.
     */
    public static String sLastBlockInfo;
    public static String sLastSBlockInfo;
    public static String sMaxBlockInfoMsg;
    public static String sPackageName;
    public static String sProcessName;
    public static String sTopCpuProcessName;
    /**
     * Both maps key a pid string to an object holding process_name and cpu.
     */
    public static JSONObject mAfterCpuProcess;
    public static JSONObject mBeforeCpuProcess;
    public static String sLastBlockUUID;
    public static String sLastSBlockUUID;
    public static String sMaxBlockMsgUUID;
    /**
     * Raw ANR reason text; it is only substring-matched to pick a timeout.
     */
    public static String sAnrReason;

    /**
     * Three load values; only index 0 is read by isLoadHighPressure.
     */
    public static JSONArray mCpuLoad;
    //程序整个cpu负载
    public static float mKswapdCpuValue;
    /**
     * Compared in the pressure checks: kswapd at 20 or more means memory pressure, while mmcqd or
     * kwork at 20 or more, or iowait above 5, means IO pressure.
     */
    public static float mMmcqdCpuValue;
    public static float mKworkCpuValue;
    public static float mUserCpuValue;
    public static float mSysCpuValue;
    /**
     * Taken from the thread named "main" in setThreadsCpuList and doubled in
     * isMainThreadTopCpuTime as the bar other threads must reach.
     */
    public static float mMainThreadCpuTime;
    public static float mIOWaitCpuValue;

    //当前进程是否是 top cpu 进程，-1 表示未知
    public static int sCurProcessTopCpu = -1;

    /**
     * Maps a thread id string to an object holding thread_name and cpu.
     */
    public static JSONObject sCpuThreadList;
    /**
     * Written as a side effect of isMainThreadTopCpuTime and used in the sub_thread detail; reset
     * does not clear it.
     */
    public static String mTopCpuThreadName;

    /**
     * Stacks and UUID of the longest history message as recorded by setHistoryMsgs.
     */
    public static String sMaxSBlockInfoMsg;

    /**
     * "-1" means no thread has yet reached twice the main thread's CPU.
     */
    public static String mTopCpuThreadTid = "-1";


    /**
     * Main-thread stack lines, searched by findClassWhenIdle for an idle handler.
     */
    public static JSONArray sMainStack;

    /**
     * A non-null list alone sets the dex2oat bit in markReason and makes isOtherProcessTopCpuRate
     * false; the values stored are not read there.
     */
    public static JSONArray mDex2oatProcessList;

    /**
     * Both setHistoryMsgs and adjustLongMessage add to this sum for each message over the
     * long-message time.
     */
    public static int mHistoryLongMsgTotalTime;


    /**
     * Filled only by adjustLongMessage; markReason reads its length, where 1 selects the
     * single-message bit and any other length the multi-message bit.
     */
    public static JSONArray mHistoryLongMsgList = new JSONArray();
    public static ScheduleMsgItem mDispatchingMsg;
    /**
     * Longest message over the long-message time seen so far; both history walks compete to update
     * it.
     */
    public static ScheduleMsgItem mHistoryLongestMsg;

    /**
     * -1 means not yet loaded; the configured value is then read once and kept, since reset never
     * touches it.
     */
    public static int sLongMessageTime = -1;

    /**
     * Loads the threshold from config on first use, defaulting to 1000 ms, and returns the cached
     * value afterwards.
     */
    public static int getLongMessageTime() {
        if (sLongMessageTime == -1) {
            sLongMessageTime = (ApmConfig.anrAtributeLongMessageTime(DEFAULT_LONG_TIME));
        }
        return sLongMessageTime;
    }

    /**
     * Same lazy load as getLongMessageTime, defaulting to 3000 ms.
     */
    public static int getLongLongMessageTime() {
        if (sLongLongMessageTime == -1) {
            sLongLongMessageTime = ApmConfig.anrAtributeLongLongMessageTime(DEFAULT_LONG_LONG_TIME);
        }
        return sLongLongMessageTime;
    }

    public static int sLongLongMessageTime = -1;

    /**
     * Must run before the top-CPU setters, which compare their name against sProcessName.
     */
    public static void setCurProcessName(String processName, String packageName) {
        sPackageName = packageName;
        sProcessName = processName;
    }

    /**
     * The first call to this method or to setAfterTopCpuProcess since reset decides whether the
     * current process is the top CPU one; later calls only add entries. Another process stays
     * recorded as top only when its value exceeds 100, so 120 is kept and 90 clears it. name must
     * be non-null, since equals is called on it.
     */
    public static void setBeforeTopCpuProcess(String name, int pid, Float value) {
        if (mBeforeCpuProcess == null) {
            mBeforeCpuProcess = new JSONObject();
        }
        if (sCurProcessTopCpu == -1) {
            sCurProcessTopCpu = name.equals(sProcessName) ? 1 : 0;
            sTopCpuProcessName = name;
            if (sCurProcessTopCpu == 0 && value <= ANR_TOP_CPU_LEVEL) {
                sTopCpuProcessName = null;
            }
        }
        // Entries are keyed by pid, so a repeated pid overwrites the earlier entry.
        JSONUtils.jsonPutWithCatch(mBeforeCpuProcess, String.valueOf(pid),
                JSONUtils.jsonPutWithCatch(
                        JSONUtils.jsonPutWithCatch(
                                new JSONObject(),
                                "process_name", name),
                        "cpu", value));
    }


    /**
     * Same decision as setBeforeTopCpuProcess, but another process must exceed 200 (HIGH_CPU_LEVEL
     * * 4) to stay recorded; 150 clears it.
     */
    public static void setAfterTopCpuProcess(String name, int pid, Float value) {
        if (mAfterCpuProcess == null) {
            mAfterCpuProcess = new JSONObject();
        }
        if (sCurProcessTopCpu == -1) {
            sCurProcessTopCpu = name.equals(sProcessName) ? 1 : 0;
            sTopCpuProcessName = name;
            if (sCurProcessTopCpu == 0 && value <= HIGH_CPU_LEVEL * 4) {
                sTopCpuProcessName = null;
            }
        }
        JSONUtils.jsonPutWithCatch(mAfterCpuProcess, String.valueOf(pid),
                JSONUtils.jsonPutWithCatch(
                        JSONUtils.jsonPutWithCatch(
                                new JSONObject(),
                                "process_name", name),
                        "cpu", value));
    }



    /**
     * Lazily creates the list, so its existence marks that dex2oat was seen.
     */
    public static void setDex2oatCpuValue(int pid, Float value) {
        if (mDex2oatProcessList == null) {
            mDex2oatProcessList = new JSONArray();
        }
        mDex2oatProcessList.put(value);
    }


    public static void setAnrReason(String nativeSendMsg) {
        sAnrReason = nativeSendMsg;
    }


    public static void setSysCpu(float userTime, float sysTime, float iowaitTime) {
        mUserCpuValue = userTime;
        mSysCpuValue = sysTime;
        mIOWaitCpuValue = iowaitTime;
    }

    public static void setKswapdCpuValue(Float value) {
        mKswapdCpuValue = value;
    }

    /**
     * Unlike the other setters, this one accumulates: samples of 12 and 9 give 21, which passes
     * the IO test of 20 or more.
     */
    public static void setKworkCpuValue(Float value) {
        mKworkCpuValue += value;
    }

    public static void setMmcqdCpuValue(Float value) {
        mMmcqdCpuValue = value;
    }

    /**
     * Replaces any earlier load array with a fresh one holding the three values.
     */
    public static void setCpuLoad(Float first, Float second, Float third) {
        mCpuLoad = new JSONArray();
        mCpuLoad.put(first);
        mCpuLoad.put(second);
        mCpuLoad.put(third);
    }

    public static void setThreadsCpuList(String threadState, String threadName, int threadId, int cpuValue) {
        if (sCpuThreadList == null) {
            sCpuThreadList = new JSONObject();
        }

        //这里强制使用主线程的CPU率
        if ("main".equals(threadName)) {
            mMainThreadCpuTime = cpuValue;
        }

        // Keyed by thread id, so a repeated id overwrites the earlier entry.
        JSONObject threadValue = new JSONObject();
        JSONUtils.jsonPutWithCatch(threadValue, "thread_name", threadName);
        JSONUtils.jsonPutWithCatch(threadValue, "cpu", cpuValue);
        JSONUtils.jsonPutWithCatch(sCpuThreadList, String.valueOf(threadId), threadValue);
    }


    /**
     * msg must be non-null. Both UUIDs and both stacks come from this message, and because
     * setHistoryMsgs only fills stacks that are still null, calling this first keeps them.
     */
    public static void setDispatchingMsg(ScheduleMsgItem msg) {
        sLastBlockUUID = sLastSBlockUUID = msg.uuid;
        sLastBlockInfo = msg.mBlockStack;
        sLastSBlockInfo = msg.mSeriousBlockStack;
        mDispatchingMsg = msg;
    }

    public static void setMainThreadStack(JSONArray stack) {
        sMainStack = stack;
    }

    /**
     * Copy of the history list kept by setHistoryMsgs once it contains a long message;
     * adjustLongMessage walks it later.
     */
    public static List<ScheduleMsgItem> mCacheScheduleMsgList;

    /**
     * Walks from the newest message at the end back toward the oldest. Every duration, short ones
     * included, counts toward the window, and only long ones are recorded. With durations [500,
     * 4000, 2500, 2000], max 8000 and a 1000 ms threshold, it visits 2000 (total 2000), 2500
     * (4500), then 4000 (8500, stop); all three are recorded and 500 is never reached.
     */
    public static void adjustLongMessage(List<ScheduleMsgItem> msgs, long max) {
        if (msgs == null) {
            return;
        }
        //从最近的消息往前累计，直到覆盖 ANR 超时时间
        int pos = msgs.size() - 1;
        long total = 0;
        while (pos >= 0) {
            ScheduleMsgItem msg = msgs.get(pos);
            pos--;
            if (msg != null) {
                if (msg.mDuration > getLongMessageTime()) {
                    mHistoryLongMsgTotalTime += msg.mDuration;
                    mHistoryLongMsgList.put(msg.toJson());
                    // Seeds with an empty item so the comparison has something to beat; from then
                    // on the item with the larger mDuration is kept.
                    if(mHistoryLongestMsg == null){
                        mHistoryLongestMsg = new ScheduleMsgItem();
                    }
                    if (mHistoryLongestMsg.mDuration < msg.mDuration){
                        mHistoryLongestMsg = msg;
                    }
                }
                total += msg.mDuration;
            }
            // Checked after every item, null ones included, so reaching the window exactly also
            // stops the walk.
            if (total >= max) {
                return;
            }
        }
    }

    /**
     * Walks in list order. Block stacks are filled for whichever messages carry them, so the last
     * such message wins when they started null. Every long message adds to the total and competes
     * for longest, which also records its stacks and UUID.
     */
    public static void setHistoryMsgs(List<ScheduleMsgItem> msgs) {

        // Decided once before the loop from the state at entry, so stacks already set by
        // setDispatchingMsg are never overwritten here.
        boolean needBlock = sLastBlockInfo == null;
        boolean needSerious = sLastSBlockInfo == null;

        boolean cached = false;
        if(msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                ScheduleMsgItem msg = msgs.get(i);
                if (msg != null) {
                    if (needSerious && msg.mSeriousBlockStack != null) {
                        sLastSBlockInfo = msg.mSeriousBlockStack;
                        sLastSBlockUUID = msg.uuid;
                    }
                    if (needBlock && msg.mBlockStack != null) {
                        sLastBlockInfo = msg.mBlockStack;
                        sLastBlockUUID = msg.uuid;
                    }

                    if (msg.mDuration > getLongMessageTime()) {
                        mHistoryLongMsgTotalTime += msg.mDuration;
                        if (mCacheScheduleMsgList == null) {
                            mCacheScheduleMsgList = new ArrayList<>();
                        }
                        // Copies the whole list at most once per call; each further call with a
                        // long message appends its list again.
                        if (!cached) {
                            mCacheScheduleMsgList.addAll(msgs);
                            cached = true;
                        }
                        if(mHistoryLongestMsg == null){
                            mHistoryLongestMsg = new ScheduleMsgItem();
                        }
                        if (mHistoryLongestMsg.mDuration < msg.mDuration){
                            mHistoryLongestMsg = msg;
                            sMaxSBlockInfoMsg = msg.mSeriousBlockStack;
                            sMaxBlockInfoMsg = msg.mBlockStack;
                            sMaxBlockMsgUUID = msg.uuid;
                        }

                    }
                }

            }
        }
    }

    public static boolean isMemHighPressure() {
        return (mKswapdCpuValue >= 20);
    }

    /**
     * Any one signal is enough; iowait of 6 alone counts as IO pressure.
     */
    public static boolean isIOHighPressure() {
        return (mMmcqdCpuValue >= 20 || mIOWaitCpuValue > 5 || mKworkCpuValue >= 20);
    }

    /**
     * False whenever setCpuLoad was not called, even if user plus sys CPU is high. Otherwise
     * either load index 0 above 20 or user plus sys above 50 makes it true.
     */
    public static boolean isLoadHighPressure() {
        return mCpuLoad != null && mCpuLoad.length() > 0 && (mCpuLoad.optInt(0) > HIGH_LOAD_LEVEL || (mSysCpuValue + mUserCpuValue > HIGH_CPU_LEVEL));
    }


    public static boolean isCurProcessTopCpuRate() {
        //需要判断当前进程是否是topcpu
        return sCurProcessTopCpu == 1;
    }

    /**
     * The name also stays set when the current process is the top one, so markReason tests
     * isCurProcessTopCpuRate first.
     */
    public static boolean isOtherProcessTopCpuRate() {
        return sTopCpuProcessName != null && mDex2oatProcessList == null;
    }

    //需要判断主线程是否是topcpu
    public static boolean isMainThreadTopCpuTime() {
        if (sCpuThreadList != null) {
            Iterator<String> it = sCpuThreadList.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject value = sCpuThreadList.optJSONObject(key);
                if (value != null) {
                    if (mMainThreadCpuTime * 2 <= value.optInt("cpu")) {
                        mTopCpuThreadTid = key;
                        mTopCpuThreadName = value.optString("thread_name");
                        if ("main".equals(mTopCpuThreadName) || "default_npth_thread".equals(mTopCpuThreadName) || "HeapTaskDaemon".equals(mTopCpuThreadName)) {
                            continue;
                        } else {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }


    public static final boolean DEBUG = true;
    public static final String TAG = "AnrAtribution";

    /**
     * With no IO or memory pressure and high load, and again with IO or memory pressure, the order
     * of checks is: another top process, then a busy sub thread, then main thread busy plus
     * message analysis. With no pressure, only the messages are examined, and thread CPU only
     * decides between the sub-thread and multi-message bits. Example with no pressure: dispatching
     * 3500 ms against a history total of 2000 gives 3500 >= 3000, so the current-long-message bit
     * is set, giving 1, or 17 with dex2oat.
     */
    public static long markReason() {
        long maxReason = ANR_REASON_UNKNOW;
        boolean isLoadHighPressure = isLoadHighPressure();
        boolean isMemHighPressure = isMemHighPressure();
        boolean isIOHighPressure = isIOHighPressure();
        boolean isCurProcessTopCpuRate = isCurProcessTopCpuRate();
        // This call also records the top thread name that addResult reports, so markReason must
        // run before addResult.
        boolean isLongMain = isMainThreadTopCpuTime();
        boolean otherProcessTopRate = isOtherProcessTopCpuRate();


        // The dex2oat bit is added regardless of which branch below runs.
        if (mDex2oatProcessList != null) {
            maxReason |= ANR_REASON_DEX2OAT_COMPETE;
        }

        if (DEBUG) {
            NpthLog.i("anr", "loadHigh " + isLoadHighPressure + " isMemHigh " + isMemHighPressure + " isIOH " + isIOHighPressure + " isCurTop " + isCurProcessTopCpuRate + " isMainTop " + isLongMain);
        }

        if (!isIOHighPressure && !isMemHighPressure && isLoadHighPressure) {
            if (!isCurProcessTopCpuRate && otherProcessTopRate) {
                maxReason |= ANR_REASON_OTHER_PROCESS_BUSY;
            } else if (!isLongMain) {
                maxReason |= ANR_REASON_SUB_THREAD_BUSY;
            } else {
                maxReason |= ANR_REASON_MAIN_THREAD_BUSY;
                // In this branch the long-long comparison is strict, while the other two branches
                // accept equality.
                if (mDispatchingMsg != null && (mDispatchingMsg.mDuration > mHistoryLongMsgTotalTime || mDispatchingMsg.mDuration > getLongLongMessageTime())) {
                    maxReason |= ANR_REASON_CUR_LONG_MSG;
                } else {
                    //看看是不是最近的消息太卡
                    if(mDispatchingMsg != null && mHistoryLongestMsg != null && mDispatchingMsg.mDuration >= mHistoryLongestMsg.mDuration) {
                        maxReason |= ANR_REASON_CUR_LONG_MSG;
                    } else {
                        // An empty history list with a large total also lands on the multi-message
                        // bit, since only a length of exactly 1 selects the single-message bit.
                        if (mHistoryLongMsgTotalTime > getLongMessageTime()) {
                            if (mHistoryLongMsgList.length() == 1) {
                                maxReason |= ANR_REASON_HISTORY_LONG_MSG;
                            } else {
                                maxReason |= ANR_REASON_HISTORY_LONG_MSGS;
                            }
                        }
                    }
                }
            }
        } else if (isIOHighPressure || isMemHighPressure) {
            if (!isCurProcessTopCpuRate && otherProcessTopRate) {
                maxReason |= ANR_REASON_OTHER_PROCESS_BUSY;
            } else if (!isLongMain) {
                maxReason |= ANR_REASON_SUB_THREAD_BUSY;
            } else {
                maxReason |= ANR_REASON_MAIN_THREAD_BUSY;
                if (mDispatchingMsg != null && (mDispatchingMsg.mDuration > mHistoryLongMsgTotalTime  || mDispatchingMsg.mDuration >= getLongLongMessageTime())) {
                    maxReason |= ANR_REASON_CUR_LONG_MSG;
                } else {
                    //看看是不是最近的消息太卡
                    if(mDispatchingMsg != null && mHistoryLongestMsg != null && mDispatchingMsg.mDuration >= mHistoryLongestMsg.mDuration){
                        maxReason |= ANR_REASON_CUR_LONG_MSG;
                    } else {
                        if (mHistoryLongMsgTotalTime > getLongMessageTime()) {
                            if (mHistoryLongMsgList.length() == 1) {
                                maxReason |= ANR_REASON_HISTORY_LONG_MSG;
                            } else {
                                maxReason |= ANR_REASON_HISTORY_LONG_MSGS;
                            }
                        }
                    }
                }
            }
        } else {
            //没有系统压力
            if (mDispatchingMsg != null && (mDispatchingMsg.mDuration > mHistoryLongMsgTotalTime  || mDispatchingMsg.mDuration >= getLongLongMessageTime())) {
                maxReason |= ANR_REASON_CUR_LONG_MSG;
            } else {
                //看看是不是最近的消息太卡
                if(mDispatchingMsg != null && mHistoryLongestMsg != null && mDispatchingMsg.mDuration >= mHistoryLongestMsg.mDuration){
                    maxReason |= ANR_REASON_CUR_LONG_MSG;
                } else {
                    if (mHistoryLongMsgTotalTime > getLongMessageTime()) {
                        if (mHistoryLongMsgList.length() == 1) {
                            maxReason |= ANR_REASON_HISTORY_LONG_MSG;
                        } else if (!isLongMain) {
                            maxReason |= ANR_REASON_SUB_THREAD_BUSY;
                        } else {
                            maxReason |= ANR_REASON_HISTORY_LONG_MSGS;
                        }
                    }
                }
            }
        }


        return maxReason;

    }

    /**
     * The history is trimmed first so mHistoryLongMsgList is filled before markReason reads its
     * length; reset runs last, so the snapshot is gone once this returns.
     */
    public static long startAtribution(AnrDataCallback.AnrAnalyzeResult result) {
        reCollectCurScheduleMessage();
        long reason = markReason();
        NpthLog.i(TAG, "markReason :" + reason);
        addResult(reason, result);
        NpthLog.i(TAG, "buildResult :" + buildResult(reason));
        reset();
        return reason;
    }

    /**
     * Only one key is chosen, by fixed priority: current message, history, sub thread, dex2oat,
     * other process; a mask with none of these bits stays "unknown". The current-message case
     * needs mDispatchingMsg, which markReason only flags when it is non-null.
     */
    public static void addResult(long reason, AnrDataCallback.AnrAnalyzeResult result) {
        String anyKey = "unknown";
        String keyDetail = anyKey;
        if ((reason & ANR_REASON_CUR_LONG_MSG) != ANR_REASON_UNKNOW) {
            anyKey = "current_long_msg";
            if (mDispatchingMsg.mScheduleMsg != null) {
                keyDetail = "long_msg: " + parseMessageKey(mDispatchingMsg.mScheduleMsg);
            } else {
                if (mDispatchingMsg.isIdle()) {
                    anyKey = anyKey + "_idle";
                }
                keyDetail = "long_msg";
                if (mDispatchingMsg.isIdle()) {
                    String classIdle = findClassWhenIdle(sMainStack);
                    keyDetail = keyDetail + ": dispatching msg " + classIdle;
                } else {

                    keyDetail = keyDetail + ": dispatching msg unknow";
                }
            }
            result.addResult("max_msg_block", mDispatchingMsg.uuid);
            result.addResult("max_msg_series_block", mDispatchingMsg.uuid);
            result.addCustomResult("max_msg_block_stack", mDispatchingMsg.mBlockStack);
            result.addCustomResult("max_msg_series_block_stack", mDispatchingMsg.mSeriousBlockStack);
        } else if ((reason & ANR_REASON_HISTORY_LONG_MSG) != ANR_REASON_UNKNOW || (reason & ANR_REASON_HISTORY_LONG_MSGS) != ANR_REASON_UNKNOW) {
            anyKey = "history_long_msg";
            if (mHistoryLongestMsg.mScheduleMsg != null) {
                keyDetail = "long_msg: " + parseMessageKey(mHistoryLongestMsg.mScheduleMsg);
            } else {
                if (mHistoryLongestMsg.isIdle()) {
                    anyKey = anyKey + "_idle";
                }
                keyDetail = "long_msg";
                if (mHistoryLongestMsg.isIdle()) {
                    String classIdle = findClassWhenIdle(sMainStack);
                    keyDetail = keyDetail + ": history msg " + classIdle;
                } else {

                    keyDetail = keyDetail + ": history msg unknow";
                }
            }
            // Stacks and UUID here come from the fields setHistoryMsgs records, while the detail
            // text comes from mHistoryLongestMsg.
            result.addResult("max_msg_block", sMaxBlockMsgUUID);
            result.addResult("max_msg_series_block", sMaxBlockMsgUUID);
            result.addCustomResult("max_msg_block_stack", sMaxBlockInfoMsg);
            result.addCustomResult("max_msg_series_block_stack", sMaxSBlockInfoMsg);
        } else if ((reason & ANR_REASON_SUB_THREAD_BUSY) != ANR_REASON_UNKNOW) {

            anyKey = "sub_thread";
            keyDetail = anyKey + ": " + mTopCpuThreadName;
        } else if ((reason & ANR_REASON_DEX2OAT_COMPETE) != ANR_REASON_UNKNOW) {

            anyKey = "dex2oat";
            keyDetail = anyKey + ": dex2oat";
        } else if ((reason & ANR_REASON_OTHER_PROCESS_BUSY) != ANR_REASON_UNKNOW) {

            anyKey = "other_process";
            keyDetail = anyKey + ": " + sTopCpuProcessName;
        }
        result.addResult("any_key", anyKey);
        result.addResult("anr_key_detail", keyDetail);

        // Written in every case, even when the chosen key is unknown.
        result.addResult("last_block", sLastBlockUUID);
        result.addResult("last_series_block", sLastSBlockUUID);
        NpthLog.w("anr key detail: " + keyDetail);


    }

    /**
     * Matching is case-sensitive and the first match wins: "Input dispatching timed out" picks
     * 8000, and a null reason keeps 60000.
     */
    public static void reCollectCurScheduleMessage() {
        long max = TIMEOUT_OTHER;
        if (sAnrReason != null) {
            if (sAnrReason.contains("Input")) {
                max = TIMEOUT_INPUT;
            } else if (sAnrReason.contains("service")) {
                max = TIMEOUT_SERVICE;
            } else if (sAnrReason.contains("Broadcast")) {
                max = TIMEOUT_RECEIVEER;
            } else if (sAnrReason.contains("provider")) {
                max = TIMEOUT_PROVIDER;
            }
        }

        adjustLongMessage(mCacheScheduleMsgList, max);
    }

    /**
     * Runs the attribution on state already set, without trimming the history, and sends keys to a
     * logging callback. It then appends the given file's text, the mask and the built result to a
     * fixed file on external storage. Read or write errors are only printed, and reset still runs.
     */
    public static long startAtributionWithHistory(File file) {
        long reason = markReason();
        NpthLog.e(TAG, "markReason :" + reason);
        addResult(reason, new AnrDataCallback.AnrAnalyzeResult() {
            @Override
            public void addResult(String key, String value) {
                NpthLog.w("anr " + key + ": " + value);
            }

            @Override
            public void addCustomResult(String key, String value) {
                NpthLog.w("anr custom " + key + ": " + value);
            }
        });
        String buildResult = buildResult(reason);
        NpthLog.e(TAG, "buildResult :" + buildResult);


        try {
            File dest = new File("/sdcard/test_anr_result.txt");
            String preData = FileUtils.readFile(file);
            preData = "url: " + preData + "\n";

            preData = preData + "reason: " + reason + "\n" + "result: " + buildResult + "\n";
            FileUtils.writeFile(dest, preData, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        reset();
        return reason;
    }

    public static String buildResult(long reason) {
        StringBuilder builder = new StringBuilder();
        return builder.toString();
    }

    /**
     * Takes the stack line found next to the queueIdle frame, trims it and cuts from index 3 up to
     * the first '(': "at a.b.C.run(C.java:1)" becomes "idle a.b.C.run". A found line with no '('
     * makes substring throw.
     */
    public static String findClassWhenIdle(JSONArray mainStack) {
        String result = "idle";
        String needFind = findBeforeKeyNonKey("queueIdle", mainStack);
        if (needFind == null) {
            result = "idle";
        } else {
            needFind = needFind.trim();
            needFind = needFind.substring(3, needFind.indexOf('('));
            result = result + " " + needFind;
        }
        return result;
    }

    /**
     * Scans from the last index toward 0 and returns the first line without the key that follows a
     * line with it. For ["x", "p.queueIdle", "q.queueIdle", "w"], it skips "w", passes both key
     * lines and returns "x". A null array or no match gives null.
     */
    public static String findBeforeKeyNonKey(String key, JSONArray array) {
        if (array == null) {
            return null;
        }
        boolean found = false;
        for (int i = array.length() - 1; i >= 0; i--) {
            String value = array.optString(i);
            if (!found) {
                found = value.contains(key);
            }
            if (found && !value.contains(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Clears the per-ANR snapshot so the next attribution starts empty; the fields named in this
     * file's opening comment stay as they are.
     */
    public static void reset() {
        mKworkCpuValue = 0;

        mHistoryLongMsgTotalTime = 0;
        mHistoryLongMsgList = new JSONArray();
        mKswapdCpuValue = 0;
        mMmcqdCpuValue = 0;
        mKworkCpuValue = 0;

        mUserCpuValue = 0;
        mSysCpuValue = 0;
        mIOWaitCpuValue = 0;
        sCurProcessTopCpu = -1;
        sTopCpuProcessName = null;
        mCpuLoad = null;
        mBeforeCpuProcess = null;
        mAfterCpuProcess = null;
        sCpuThreadList = null;
        mDex2oatProcessList = null;

        mDispatchingMsg = null;
        mHistoryLongestMsg = null;
        mMainThreadCpuTime = 0;

        mTopCpuThreadTid = "-1";

        mCacheScheduleMsgList = null;

    }

    /**
     * Example: "Handler (a.b.H) {1a} a.b.Task@3c: 0" drops the braces to "Handler (a.b.H)
     * a.b.Task@3c: 0", cuts at '@' to "Handler (a.b.H)  a.b.Task", takes the text after ')' and
     * removes spaces, giving "a.b.Task". A '}' at the very end makes index [1] throw, so the catch
     * returns the text before '{'.
     */
    public static String parseMessageKey(String msg) {
        //出错时退回的消息，去掉 {} 后为 { 之前的部分
        String rawMsg = msg;
        try {
            //去掉 {} 中的内容
            if (msg.contains("{") && msg.contains("}")) {
                rawMsg = msg.split("\\{")[0];
                msg = rawMsg + msg.split("\\}")[1];
            }

            if (msg.contains("@")) {
                String[] msgs = msg.split("@");
                if (msgs.length > 1) {
                    msg = msgs[0];
                }
            }

            if (msg.contains("(") && msg.contains(")") && !msg.endsWith(" null")) {
                String[] msgs = msg.split("\\)");
                if (msgs.length > 1) {
                    msg = msgs[1];
                }
            }

            if (msg.startsWith(" ")) {
                // Removes every space, not only the leading ones.
                msg = msg.replace(" ", "");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            msg = rawMsg;
        }
        return msg;
    }

    /**
     * Reading this snapshot also clears the collected state, so a second call sees zeros, nulls
     * and an empty history list. Null fields are left out of the JSON.
     */
    public static JSONObject getAnrAtribution() throws JSONException {
        // Groups the snapshot into a "cpu" object and a "message" object; the scalar fields are
        // written even when they are still zero.
        JSONObject jsonObject = new JSONObject();


        JSONObject cpuInfo = new JSONObject();
        cpuInfo.put("kswapd", mKswapdCpuValue);
        cpuInfo.put("mmcqd", mMmcqdCpuValue);
        cpuInfo.put("kwork", mKworkCpuValue);
        cpuInfo.put("user", mUserCpuValue);
        cpuInfo.put("sys", mSysCpuValue);
        cpuInfo.put("iowait", mIOWaitCpuValue);

        cpuInfo.put("process_name", sProcessName);
        cpuInfo.put("top_cpu_process_name", sTopCpuProcessName);

        cpuInfo.put("load", mCpuLoad);
        cpuInfo.put("before_cpu_list", mBeforeCpuProcess);
        cpuInfo.put("after_cpu_list", mAfterCpuProcess);
        cpuInfo.put("cpu_thread_list", sCpuThreadList);
        cpuInfo.put("dex2oat", mDex2oatProcessList);
        cpuInfo.put("main_thread_cpu", mMainThreadCpuTime);


        JSONObject msgInfo = new JSONObject();
        msgInfo.put("history_long_msg", mHistoryLongMsgList);
        msgInfo.put("history_long_msg_total", mHistoryLongMsgTotalTime);

        // Message objects are written only when set, so they are absent after reset or before the
        // setters run.
        if (mDispatchingMsg != null) {
            msgInfo.put("dispatching_msg", mDispatchingMsg.toJson());
        }

        if (mHistoryLongestMsg != null) {
            msgInfo.put("history_longest_msg", mHistoryLongestMsg.toJson());
        }


        jsonObject.put("cpu", cpuInfo);
        jsonObject.put("message", msgInfo);
        reset();
        return jsonObject;
    }
}
