/*
 * Acts as a DLNA media renderer on Android. It loads a device description from the app's files
 * directory and receives UPnP AV actions. It forwards them either to one player listener or, in
 * multiple-cast mode, to per-client controls keyed by client id. A SetAVTransportURI is held as
 * pending until an outside caller answers the preempt request through notifyPreempt; only then is
 * the URI parsed into a CastInfo and announced. After start has run, a SetAVTransportURI also arms
 * a short timer that plays the media if no Play arrives. The handlers share the pending action,
 * the allow flag, the current host address and three maps keyed by IP, host address and client id.
 */
package com.zaltatro.dlna.sink.impl;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.zaltatro.cast.common.Dispatcher;
import com.zaltatro.cast.common.Logger;
import com.zaltatro.cast.common.MD5;
import com.zaltatro.cast.common.api.IActionListener;
import com.zaltatro.cast.common.api.IReverseControl;
import com.zaltatro.cast.common.api.IServerListener;
import com.zaltatro.cast.common.api.multiple.IMultipleReverseControl;
import com.zaltatro.cast.common.async.ConcurrentSubject;
import com.zaltatro.cast.common.async.Observer;
import com.zaltatro.cast.common.async.Subject;
import com.zaltatro.cast.common.sink.CastInfo;
import com.zaltatro.cast.common.sink.ClientInfo;
import com.zaltatro.cast.common.sink.IPreemptListener;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.Action;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.Argument;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.Device;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.Service;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.StateVariable;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.UPnP;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.control.ActionListener;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.control.QueryListener;
import com.zaltatro.cast.linkcommon.cybergarage.upnp.device.InvalidDescriptionException;
import com.zaltatro.dlna.sink.didl.DIDL;
import com.zaltatro.dlna.sink.didl.DIDLParse;
import org.apache.commons.text.StringEscapeUtils;
import com.zaltatro.dlna.sink.utils.Utils;

import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class SinkDevice extends Device implements ActionListener, QueryListener {
    public static final String TAG = "SinkDevice";

    /**
     * Service id used for every state-variable read and write here and for the LastChange event.
     */
    public static final String AV_TRANSPORT = "urn:upnp-org:serviceId:AVTransport";
    /**
     * Returned as RecordMedium and WriteStatus in GetMediaInfo.
     */
    public static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    /**
     * Returned as RelCount and AbsCount in GetPositionInfo; it is Integer.MAX_VALUE written as
     * text.
     */
    public static final String NOT_IMPLEMENTED_I4 = "2147483647";
    /**
     * UPnP class prefixes that initCastInfo tests with startsWith, so a more specific subclass of
     * each also matches.
     */
    public static final String AUDIO = "object.item.audioItem";
    public static final String VIDEO = "object.item.videoItem";
    public static final String IMAGE = "object.item.imageItem";
    public static final String ARTICLE = "object.item.articleItem";
    public IActionListener deviceListener;
    /**
     * Pending SetAVTransportURI, applied by notifyPreempt(true) and cleared by a single-cast stop.
     */
    public Action currentSetURIAction;
    /**
     * Unescaped URI of the last applied SetAVTransportURI; initCastInfo and getMimeType read it.
     */
    public String currentURI;
    /**
     * Last answer passed to notifyPreempt; the single-cast paths of every control and query check
     * it.
     */
    public boolean allow;
    public IPreemptListener preemptListener;
    public IReverseControl reverseControl;
    /**
     * URL data of applied URIs, keyed by the client id that getClientId gives the sender.
     */
    public HashMap<String, MultipleUrlData> multipleURI = new HashMap<>();
    public IMultipleReverseControl multipleReverseControl;
    /**
     * Host of the last applied SetAVTransportURI. Single-cast Pause, Stop, SetVolume, Seek and
     * GetTransportInfo act only for requests from it. It starts empty, so a request from a
     * non-empty host matches only after a URI has been applied.
     */
    public String currentRequestHostAddress = "";
    public boolean isMultipleCast = false;
    public Context context;
    /**
     * IP without slashes mapped to its client id. Nothing here removes entries, so an IP keeps the
     * same client id for the life of this object.
     */
    public Map<String, String> multipleCastMap = new HashMap<>();
    public IServerListener serverListener;
    /**
     * CastInfo per sender, keyed by the raw host address returned by getRequestHostAddress.
     */
    public Map<String, CastInfo> multipleCastInfo = new ConcurrentHashMap<>();
    public boolean mServiceStarted = false;
    /**
     * Created in start and destroyed and nulled in stop. While it is null, SetAVTransportURI arms
     * no auto-play and Play sends no notification.
     */
    public ConcurrentSubject<Action> mPlaySubject;

    /**
     * Builds the device from MediaRenderer.xml in the app's files directory and propagates the
     * InvalidDescriptionException it declares. Listeners and the initial AVTransport state are set
     * after the UDN.
     */
    public SinkDevice(Context c) throws InvalidDescriptionException {
        super(c.getFilesDir().getAbsolutePath() + "/MediaRenderer.xml");
        context = c;
        setUDN(Utils.getDeviceUDN(c));
        UPnP.setEnable(9);
        setLeaseTime(3);
        initListener();
        initStateVariable();
    }

    /**
     * Routes every incoming action and state-variable query to this object's own handlers.
     */
    private void initListener() {
        setActionListener(this);
        setQueryListener(this);
    }

    /**
     * Seeds the AVTransport variables so early queries see a stopped transport at speed 1. A
     * variable missing from the description is skipped silently.
     */
    private void initStateVariable() {
        setServiceStateVariableValue(AV_TRANSPORT, "LastChange", "");
        setServiceStateVariableValue(AV_TRANSPORT, "TransportState", "STOPPED");
        setServiceStateVariableValue(AV_TRANSPORT, "TransportStatus", "OK");
        setServiceStateVariableValue(AV_TRANSPORT, "TransportPlaySpeed", "1");
        setServiceStateVariableValue(AV_TRANSPORT, "CurrentTrack", "0");
    }

    @Override
    public boolean actionControlReceived(Action action) {
        Logger.i(TAG, "actionControlReceived Received: " + action.getName());
        return handleAction(action);
    }

    /**
     * Dispatches by action name. In most cases, multiple-cast mode with a multiple control set
     * takes the multiple-cast branch. Otherwise the single listener or control is used only when
     * allow is true; for Pause, SetVolume and Seek, the request must also come from
     * currentRequestHostAddress. Unknown names and GetVolumeDBRange succeed without setting
     * outputs.
     */
    private boolean handleAction(Action action) {
        if (action == null) {
            return false;
        }
        Logger.i(TAG, "handleAction action:" + action.getName());
        // Computed for every action, so any request with a host address registers a client id in
        // multipleCastMap, even in single-cast mode.
        String clientId = getClientId(action);
        switch (action.getName()) {
            case "Pause":
                if (isMultipleCast && multipleReverseControl != null) {
                    Logger.i(TAG, "multiple pause clientId:" + clientId);
                    String requestHostAddress = getRequestHostAddress(action);
                    if (!TextUtils.isEmpty(requestHostAddress)) {
                        // Pause stores 107 on the sender's CastInfo; handlePlay accepts 107 when
                        // that client plays again.
                        if (multipleCastInfo.containsKey(requestHostAddress)) {
                            CastInfo ci = multipleCastInfo.get(requestHostAddress);
                            ci.infoType = 107;
                            Logger.i(TAG, "pause, set castinfo state to paused:" + ci.infoType);
                        }
                    }
                    multipleReverseControl.onPause(clientId);
                } else if (deviceListener != null && allow) {
                    // A pause from any other host ends here, before the PAUSED_PLAYBACK event
                    // below.
                    if (!isCurrentRequestHostAddress(action)) {
                        break;
                    }
                    setState("PAUSED_PLAYBACK");
                    deviceListener.onPause();
                    Logger.i(TAG, "onPause");
                }
                // Also reached in multiple-cast mode and when no listener applies, so
                // PAUSED_PLAYBACK is sent even if nothing was paused. On the single-cast path it
                // is the second identical event.
                setState("PAUSED_PLAYBACK");
                break;
            case "SetAVTransportURI":
                // The URI is not applied here. It stays pending until notifyPreempt(true) calls
                // handleSetAVTransportURI, which reads this field. Each new SetAVTransportURI
                // with a CurrentURI replaces the pending one.
                // Returning false makes the action fail. The pending one is kept, no preempt
                // request is made and no auto-play is armed.
                if (TextUtils.isEmpty(action.getArgumentValue("CurrentURI"))) {
                    return false;
                }
                currentSetURIAction = action;
                // The preempt listener's answer must come back through notifyPreempt. info.ip
                // stays unset when the host address is empty.
                if (null != preemptListener) {
                    ClientInfo info = new ClientInfo();
                    String requestHostAddress = getRequestHostAddress(action);
                    if (!TextUtils.isEmpty(requestHostAddress)) {
                        info.ip = requestHostAddress;
                    }
                    preemptListener.onPreempt(info);
                }
                // Drops any earlier pending auto-play observer before arming a new one, so only
                // the latest SetAVTransportURI can trigger a default play.
                if (null != mPlaySubject) {
                    mPlaySubject.clearObservers();
                    subscribePlayEvent(action, true);
                }
                break;
            case "Play":
                if (null != mPlaySubject) {
                    // Notifying first lets an armed observer see this Play and dispose the subject
                    // before handlePlay runs. Play then always ends with a PLAYING event, whatever
                    // handlePlay did.
                    mPlaySubject.notifyObserver(action);
                }
                handlePlay(action);
                setState("PLAYING");
                break;
            case "Stop":
                handleStop(action);
                break;
            case "GetPositionInfo":
                // Null for a client whose URI was never applied through notifyPreempt.
                MultipleUrlData getPositionUrlData = multipleURI.get(clientId);
                String duration = "";
                String relTime = "";
                if (isMultipleCast && multipleReverseControl != null) {
                    duration = Utils.changeToTime(multipleReverseControl.getDuration(clientId));
                    relTime = Utils.changeToTime(multipleReverseControl.getCurrentPosition(clientId));
                } else if (!isMultipleCast && reverseControl != null && allow) {
                    duration = Utils.changeToTime(reverseControl.getDuration());
                    relTime = Utils.changeToTime(reverseControl.getCurrentPosition());
                }
                Logger.i(TAG, "get position info clientId:" + clientId);
                // Whether duration is empty because no control applied or because changeToTime
                // returned empty, the request still succeeds.
                if (TextUtils.isEmpty(duration)) {
                    return true;
                }
                action.setArgumentValue("TrackDuration", duration);
                action.getArgument("RelTime").setValue(relTime);
                action.getArgument("AbsTime").setValue(relTime);
                // Track is always 0, both counts report NOT_IMPLEMENTED_I4, and AbsTime mirrors
                // RelTime.
                action.getArgument("Track").setValue("0");
                action.getArgument("RelCount").setValue(NOT_IMPLEMENTED_I4);
                action.getArgument("AbsCount").setValue(NOT_IMPLEMENTED_I4);
                // TrackURI and its metadata are filled only in single-cast mode.
                if (getPositionUrlData != null && !isMultipleCast) {
                    action.setArgumentValue("TrackURI", getPositionUrlData.url);
                    action.getArgument("TrackMetaData").setValue(getPositionUrlData.urlMetaInfo);
                }
                Logger.i(TAG, "GetPositionInfo duration:" + duration + ", relTime:" + relTime);
                break;
            case "GetMediaInfo":
                MultipleUrlData getMediaUrlData = multipleURI.get(clientId);
                // MediaDuration comes from whichever control applies. CurrentURI, InstanceID and
                // the metadata come from the stored URL data whenever it exists, in either mode.
                if (isMultipleCast && multipleReverseControl != null) {
                    action.setArgumentValue("MediaDuration",
                        Utils.changeToTime(multipleReverseControl.getDuration(clientId)));
                } else if (allow && reverseControl != null) {
                    action.setArgumentValue("MediaDuration", Utils.changeToTime(reverseControl.getDuration()));
                }
                if (getMediaUrlData != null) {
                    action.setArgumentValue("CurrentURI", getMediaUrlData.url);
                    action.setArgumentValue("InstanceID", getMediaUrlData.instanceID);
                    action.setArgumentValue("CurrentURIMetaData", getMediaUrlData.urlMetaInfo);
                }
                action.setArgumentValue("RecordMedium", NOT_IMPLEMENTED);
                action.setArgumentValue("WriteStatus", NOT_IMPLEMENTED);
                break;
            case "GetTransportInfo":
                // Reply used when no control applies.
                String ts = "STOPPED";
                if (isMultipleCast && multipleReverseControl != null) {
                    ts = multipleReverseControl.getPlayState(clientId);
                } else if (isCurrentRequestHostAddress(action) && allow && reverseControl != null) {
                    ts = reverseControl.getPlayState();
                }
                MultipleUrlData transportUrlData = multipleURI.get(clientId);
                if (transportUrlData != null) {
                    // For example, with setAvtTime at 10000 and a query at 13000, the gap is 3000
                    // and below 4000, so PLAYING is reported. At 14000 the controller's state is
                    // kept.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - transportUrlData.setAvtTime < 4000) { //设置urlxx ms 内查询状态默认为正在播放中
                        ts = "PLAYING";
                    }
                }
                Logger.i(TAG, "CurrentTransportStatus: " + ts);
                action.getArgument("CurrentTransportState").setValue(ts);
                // Status and speed are copied from their related state variables, which
                // initStateVariable seeded with OK and 1. They are set only if the action declares
                // those arguments.
                Argument argument = action.getArgument("CurrentTransportStatus");
                if (argument != null) {
                    StateVariable stateVar = argument.getRelatedStateVariable();
                    String status = stateVar.getValue();
                    action.getArgument("CurrentTransportStatus").setValue(status);
                }
                Argument speedArgument = action.getArgument("CurrentSpeed");
                if (speedArgument != null) {
                    StateVariable stateVar = speedArgument.getRelatedStateVariable();
                    String status = stateVar.getValue();
                    action.getArgument("CurrentSpeed").setValue(status);
                }
                break;
            case "SetVolume":
                // Read as an integer and passed on without scaling.
                int desiredVolume = action.getArgumentIntegerValue("DesiredVolume");
                Logger.i(TAG, "receive action SetVolume value:" + desiredVolume);
                if (isMultipleCast && multipleReverseControl != null) {
                    Logger.i(TAG, "multiple set volume clientId:" + clientId + ",desiredVolume:" + desiredVolume);
                    multipleReverseControl.onVolume(clientId, desiredVolume);
                } else if (deviceListener != null && allow) {
                    if (!isCurrentRequestHostAddress(action)) {
                        break;
                    }
                    deviceListener.onVolume(desiredVolume);
                }
                Logger.i(TAG, "onVolume desiredVolume:" + desiredVolume);
                break;
            case "GetVolume":
                // In multiple-cast mode, -1 from the control, or a missing control, means no
                // per-client volume. The music stream level is then reported as a percentage:
                // current 7 of max 15 gives 700 / 15 = 46 by integer division.
                if (isMultipleCast) {
                    int volume = -1;
                    if (multipleReverseControl != null) {
                        volume = multipleReverseControl.getVolume(clientId);
                    }
                    // fall back to the system music stream volume as a percentage
                    if (volume == -1) {
                        AudioManager audioManager =
                            (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int value = (current * 100) / max;
                        Logger.i(TAG, "receive action GetVolume value:" + value);
                        action.getArgument("CurrentVolume").setValue(value);
                        Logger.i(TAG, "getVolume CurrentVolume:" + value);
                    } else {
                        Logger.i(TAG, "getVolume else CurrentVolume:" + volume);
                        action.getArgument("CurrentVolume").setValue(volume);
                    }
                } else if (allow) {
                    AudioManager audioManager =
                        (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int value = (current * 100) / max;
                    Logger.i(TAG, "receive action GetVolume value:" + value);
                    action.getArgument("CurrentVolume").setValue(value);
                }
                break;
            case "GetVolumeDBRange":
                break;
            case "Seek":
                // Only Target is used, converted by changeToTimestamp and passed with 0 as the
                // second argument; Unit is only logged.
                String unit = action.getArgumentValue("Unit");
                String target = action.getArgumentValue("Target");
                Logger.i(TAG, "Seek unit:" + unit + ", target:" + target);
                Logger.i(TAG, "deviceListener:" + deviceListener);
                if (isMultipleCast && multipleReverseControl != null) {
                    Logger.i(TAG, "multipl seek clientId:" + clientId + ",position:" + Utils.changeToTimestamp(target));
                    multipleReverseControl.onSeek(clientId, Utils.changeToTimestamp(target), 0);
                } else if (deviceListener != null && allow) {
                    if (!isCurrentRequestHostAddress(action)) {
                        break;
                    }
                    deviceListener.onSeek(Utils.changeToTimestamp(target), 0);
                }
                break;
            case "GetProtocolInfo":
                // A fixed list of http-get protocol entries with wildcard network and extra
                // fields, sent back as the Sink output.
                action.getArgument("Sink").setValue(
                    "http-get:*:image/x-ycbcr-yuv420:*,http-get:*:image/x-xpixmap:*,http-get:*:image/x-xfig:*,http-get:*:image/x-xbm:*,http-get:*:image/x-xbitmap:*,http-get:*:image/x-wmf:*,http-get:*:image/x-windows-bmp:*,http-get:*:image/x-rgb:*,http-get:*:image/x-quicktime:*,http-get:*:image/x-psd:*,http-get:*:image/x-portable-pixmap:*,http-get:*:image/x-portable-graymap:*,http-get:*:image/x-portable-bitmap:*,http-get:*:image/x-portable-anymap:*,http-get:*:image/x-png:*,http-get:*:image/x-pict:*,http-get:*:image/x-photoshop:*,http-get:*:image/x-pcx:*,http-get:*:image/x-ms-bmp:*,http-get:*:image/x-jg:*,http-get:*:image/x-icon:*,http-get:*:image/xicon:*,http-get:*:image/x-ico:*,http-get:*:image/x-guffaw:*,http-get:*:image/x-eps:*,http-get:*:image/x-emf:*,http-get:*:image/x.djvu:*,http-get:*:image/x-djvu:*,http-get:*:image/x-dcraw:*,http-get:*:image/x-citrix-pjpeg:*,http-get:*:image/x-bmp:*,http-get:*:image/x-bitmap:*,http-get:*:image/vnd.wap.wbmp:*,http-get:*:image/vnd.ms-photo:*,http-get:*:image/vnd.ms-modi:*,http-get:*:image/vnd.microsoft.icon:*,http-get:*:image/vnd.dxf:*,http-get:*:image/vnd.dwg:*,http-get:*:image/vnd.djvu:*,http-get:*:image/vnd.adobe.photoshop:*,http-get:*:image/tiff:*,http-get:*:image/svg+xml:*,http-get:*:image/png:*,http-get:*:image/pjpeg:*,http-get:*:image/pict:*,http-get:*:image/pdf:*,http-get:*:image/jpg:*,http-get:*:image/jpeg-cmyk:*,http-get:*:image/jpeg:*,http-get:*:image/jp2:*,http-get:*:image/icon:*,http-get:*:image/ico:*,http-get:*:image/GIF:*,http-get:*:image/gif:*,http-get:*:image/fits:*,http-get:*:image/cur:*,http-get:*:image/bmp:*,http-get:*:image/bitmap:*,http-get:*:application/x-shockwave-flash:*,http-get:*:video/m3u8:*,http-get:*:video/ogm:*,http-get:*:video/hlv:*,http-get:*:video/wtv:*,http-get:*:video/x-rmvb:*,http-get:*:video/rmvb:*,http-get:*:video/x-rm:*,http-get:*:video/rm:*,http-get:*:video/x-nerodigital-ps:*,http-get:*:video/wt:*,http-get:*:video/x-matroska:*,http-get:*:video/mkv:*,http-get:*:video/x-mkv:*,http-get:*:video/x-xvid:*,http-get:*:video/xvid:*,http-get:*:video/x-divx:*,http-get:*:video/divx:*,http-get:*:video/x-motion-jpeg:*,http-get:*:video/x-swf:*,http-get:*:video/x-sgi-movie:*,http-get:*:video/x-pn-realvideo:*,http-get:*:video/x-pn-realaudio:*,http-get:*:video/MP2T:*,http-get:*:video/mpeg2:*,http-get:*:video/x-mp4:*,http-get:*:video/x-m4v:*,http-get:*:video/x-flv:*,http-get:*:video/x-dv:*,http-get:*:video/wmv:*,http-get:*:video/webm:*,http-get:*:video/vnd.objectvideo:*,http-get:*:video/unknown:*,http-get:*:video/swf:*,http-get:*:video/quicktime:*,http-get:*:video/mpg4:*,http-get:*:video/mpeg3:*,http-get:*:video/mp4v-es:*,http-get:*:video/mp4:*,http-get:*:video/m4v:*,http-get:*:video/flv:*,http-get:*:video/f4v:*,http-get:*:video/avi:*,http-get:*:video/asx:*,http-get:*:video/3gpp2:*,http-get:*:video/3gpp:*,http-get:*:video/ape:*,http-get:*:video/aiff:*,http-get:*:video/ra:*,http-get:*:video/flac:*,http-get:*:video/ac3:*,http-get:*:video/aac:*,http-get:*:video/ogg:*,http-get:*:video/m4a:*,http-get:*:video/wav:*,http-get:*:video/asf:*,http-get:*:video/wma:*,http-get:*:video/mp3:*,http-get:*:audio/ape:*,http-get:*:audio/x-asf-pf:*,http-get:*:audio/wma:*,http-get:*:audio/x-wav:*,http-get:*:audio/vorbis:*,http-get:*:audio/x-scpls:*,http-get:*:audio/x-ra:*,http-get:*:audio/ra:*,http-get:*:audio/x-realaudio:*,http-get:*:audio/x-pn-realaudio-plugin:*,http-get:*:audio/x-pn-realaudio:*,http-get:*:audio/x-ms-wma:*,http-get:*:audio/x-ms-wax:*,http-get:*:audio/x-mpeg-url:*,http-get:*:audio/x-mpeg3:*,http-get:*:audio/x-mp3:*,http-get:*:audio/x-midi:*,http-get:*:audio/x-m4a:*,http-get:*:audio/x-flac:*,http-get:*:audio/flac:*,http-get:*:audio/x-ac3:*,http-get:*:audio/ac3:*,http-get:*:audio/x-aac:*,http-get:*:audio/aac:*,http-get:*:audio/x-aiff:*,http-get:*:audio/wave:*,http-get:*:audio/wav:*,http-get:*:audio/vnd.rn-realaudio:*,http-get:*:audio/vnd.qcelp:*,http-get:*:audio/vnd.dlna.adts:*,http-get:*:audio/unknown:*,http-get:*:audio/playlist:*,http-get:*:audio/x-ogg:*,http-get:*:audio/ogg:*,http-get:*:audio/mpg:*,http-get:*:audio/mpeg-url:*,http-get:*:audio/mpeg3:*,http-get:*:audio/mpeg2:*,http-get:*:audio/x-mpeg:*,http-get:*:audio/mpeg:*,http-get:*:audio/mp4a-latm:*,http-get:*:audio/mp4:*,http-get:*:audio/mp3:*,http-get:*:audio/mp2:*,http-get:*:audio/mp1:*,http-get:*:audio/x-dts:*,http-get:*:audio/midi:*,http-get:*:audio/mid:*,http-get:*:audio/m4a:*,http-get:*:audio/x-atrac3:*,http-get:*:audio/basic:*,http-get:*:audio/asf:*");
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Strips every '/' from the request host and maps it to a client id created once per IP: the
     * IP, an underscore and the MD5 hex of the IP joined with the current time. For example, host
     * "/h" at time 1000 gives "h_" followed by the MD5 hex of "h1000". Later calls return the
     * stored id. Returns null when the host is empty or only slashes.
     */
    private String getClientId(Action action) {
        String requestIp = getRequestHostAddress(action);
        if (!TextUtils.isEmpty(requestIp)) {
            String reqIp = requestIp.replace("/", "");
            if (TextUtils.isEmpty(reqIp)) {
                return null;
            }
            if (!multipleCastMap.containsKey(reqIp)) {
                String clientId = reqIp + "_" + MD5.hexdigest(reqIp + System.currentTimeMillis());
                Logger.i(TAG, "getClientId, ip:" + reqIp + ", clientId:" + clientId);
                multipleCastMap.put(reqIp, clientId);
            }
            return multipleCastMap.get(reqIp);
        }
        return null;
    }

    /**
     * Keeps the part before the first ':', so a host:port value yields just the host. A null
     * action gives null.
     */
    private String getRequestHostAddress(Action action) {
        String requestHostAddress = null;
        if (action != null) {
            requestHostAddress = action.getRequestHostAddress().split(":")[0];
        }
        return requestHostAddress;
    }

    /**
     * TextUtils.equals treats two nulls as equal and otherwise compares content.
     */
    private boolean isCurrentRequestHostAddress(Action action) {
        return TextUtils.equals(currentRequestHostAddress, getRequestHostAddress(action));
    }

    /**
     * A null or empty address is ignored and the previous current host is kept.
     */
    private void setCurrentRequestHostAddress(Action action) {
        String address = getRequestHostAddress(action);
        if (!TextUtils.isEmpty(address)) {
            currentRequestHostAddress = address;
        }
    }

    /**
     * Parses Speed and falls back to 1.0 when it is empty or not a number. Multiple-cast acts only
     * when serverListener is set and the sender has a CastInfo. Single-cast forwards to the
     * listener when allow is set, with no host check. It is synchronized with handleStop and
     * notifyPreempt, and it also runs from the auto-play timeout.
     */
    private synchronized void handlePlay(Action action) {
        String speedValue = action.getArgumentValue("Speed");
        float speed = 1.0f;
        try {
            if (!TextUtils.isEmpty(speedValue)) {
                speed = Float.valueOf(speedValue);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (isMultipleCast) {
            Logger.i(TAG, "handlePlay, multiple Play clientId:" + getClientId(action) + ",speed:" + speed);
            if (serverListener != null) {
                String requestHostAddress = getRequestHostAddress(action);
                if (!TextUtils.isEmpty(requestHostAddress)) {
                    if (multipleCastInfo.containsKey(requestHostAddress)) {
                        CastInfo ci = multipleCastInfo.get(requestHostAddress);
                        Logger.i(TAG, "handlePlay, current play state:" + ci.infoType);
                        // Only infoType 100 (set by initCastInfo), 107 (set by Pause) or 101 is
                        // moved to 101 and reported. Any other value, such as 102 after a stop, is
                        // left alone and onPlay is not called.
                        if (ci.infoType == 100 || ci.infoType == 107 || ci.infoType == 101) {
                            ci.infoType = 101;
                            serverListener.onCast(1, ci);
                            Logger.i(TAG, "handlePlay, onCast:" + ci + ",multipleCastInfo:" + multipleCastInfo);
                            if (multipleReverseControl != null) {
                                multipleReverseControl.onPlay(getClientId(action), speed);
                            }
                        }
                    }
                }
            }
        } else if (deviceListener != null && allow) {
            deviceListener.onPlay(speed);
            Logger.i(TAG, "onPlay speedValue:" + speed);
            Dispatcher.getInstance().printThreadPool("sink", "BDDLNA actionListener onPlay");
        }
    }

    /**
     * In multiple-cast mode, a CastInfo found for the sender is set to 102 with a stop info and
     * reported, and onStop goes to the multiple control even when no CastInfo exists. Single-cast
     * stops only for the current host with allow set, and clears the pending URI action.
     */
    private synchronized void handleStop(Action action) {
        Logger.i(TAG, "handleStop:" + action.getName());
        if (isMultipleCast) {
            if (serverListener != null) {
                String requestHostAddress = getRequestHostAddress(action);
                if (!TextUtils.isEmpty(requestHostAddress)) {
                    if (multipleCastInfo.containsKey(requestHostAddress)) {
                        CastInfo ci = multipleCastInfo.get(requestHostAddress);
                        // Only an entry at 101, the value handlePlay sets, is removed with its URL
                        // data. Any other entry stays in the map marked 102, so handlePlay will
                        // not restart it.
                        if (ci.infoType == 101) {
                            multipleCastInfo.remove(requestHostAddress);
                            multipleURI.remove(getClientId(action));
                        } else {
                            Logger.i(TAG, "actionStop, infoType:" + ci.infoType);
                        }
                        ci.infoType = 102;
                        ci.stopInfo = new CastInfo.StopInfo(1, 102);
                        serverListener.onCast(1, ci);
                        Logger.i(TAG, "server stop cast info:" + ci + ",multipleCastInfo:" + multipleCastInfo);
                    }
                }
            }
            if (multipleReverseControl != null) {
                Logger.i(TAG, "multiple stop clientId:" + getClientId(action));
                multipleReverseControl.onStop(getClientId(action));
            }
        } else if (deviceListener != null && allow) {
            if (!isCurrentRequestHostAddress(action)) {
                return;
            }
            setState("STOPPED");
            deviceListener.onStop();
            Logger.i(TAG, "onStop");
            // With the pending action cleared, a later notifyPreempt(true) applies nothing until a
            // new SetAVTransportURI arrives.
            currentSetURIAction = null;
            multipleURI.remove(getClientId(action));
        }
    }

    @Override
    public boolean queryControlReceived(StateVariable stateVar) {
        stateVar.setSendEvents(true);
        return true;
    }

    /**
     * Builds a LastChange body holding instance 0, TransportStatus OK and one named variable, and
     * hands the update to Dispatcher's queue instead of setting it on the caller's thread.
     */
    public void sendEvent(final String state, final String value) {
        Logger.i(TAG, "send event name:" + state + ", value:" + value);
        Dispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                Service service = getService(AV_TRANSPORT);
                StateVariable st = service.getStateVariable("LastChange");
                st.setSendEvents(true);
                // For example, state "TransportState" and value "PLAYING" give <Event><InstanceID
                // val="0"><TransportStatus val="OK"/><TransportState val="PLAYING"
                // /></InstanceID></Event>.
                String stateValue = "<Event><InstanceID val=\"0\"><TransportStatus val=\"OK\"/><" + state + " val=\"" + value + "\" /></InstanceID></Event>";
                st.setValue(stateValue);
            }
        });
    }

    /**
     * Does nothing when the service or the variable is missing from the description.
     */
    private void setServiceStateVariableValue(String serviceID, String variableName, String state) {
        Service service = getService(serviceID);
        if (service != null) {
            StateVariable stateVar = service.getStateVariable(variableName);
            if (stateVar != null) {
                stateVar.setValue(state);
            }
        }
    }

    /**
     * Reports a transport state only through the LastChange event; the TransportState variable
     * seeded at construction is not changed here.
     */
    public void setState(String state) {
        sendEvent("TransportState", state);
    }

    public void setDeviceListener(IActionListener l) {
        deviceListener = l;
    }

    /**
     * Answer to the onPreempt request. With allowPlay true, it applies the pending
     * SetAVTransportURI and stores its URL data under the sender's client id. With false, it stops
     * the matching multiple-cast entry and sends STOPPED. allow keeps the answer and gates the
     * single-cast paths afterwards.
     */
    public synchronized void notifyPreempt(boolean allowPlay, ClientInfo clientInfo) {
        Logger.i(TAG, "notifyPreempt, allow:" + allowPlay + ", clientInfo:" + clientInfo);
        allow = allowPlay;
        if (allowPlay) {
            Logger.i(TAG, "notifyPreempt, handleSetAVTransportURI");
            MultipleUrlData urlData = handleSetAVTransportURI();
            if (urlData != null) {
                // Keyed by the client id of the same pending action, so that host's position,
                // media and transport queries find this data.
                multipleURI.put(getClientId(currentSetURIAction), urlData);
            }
        } else {
            // clientInfo must be non-null when isMultipleCast is true, because its ip is read in
            // the loop.
            if (isMultipleCast) {
                for (Map.Entry<String, CastInfo> entry : multipleCastInfo.entrySet()) {
                    Logger.i(TAG, "notifyPreempt, key:" + entry.getKey() + ", ip:" + clientInfo.ip);
                    // The cast entry whose key, without "/", equals clientInfo.ip is stopped, and it
                    // is removed only when serverListener is set.
                    if (entry.getKey().replace("/", "").equals(clientInfo.ip)) {
                        String key = entry.getKey();
                        CastInfo ci = entry.getValue();
                        if (serverListener != null) {
                            Logger.w(TAG, "notifyPreempt, infoType:" + ci.infoType);
                            ci.infoType = 102;
                            // The stop info's second value here is 101, while handleStop uses 102.
                            ci.stopInfo = new CastInfo.StopInfo(1, 101);
                            Logger.i(TAG, "notifyPreempt, onCast stop:" + ci);
                            serverListener.onCast(1, ci);
                            multipleCastInfo.remove(key);
                        }
                        // Only the first matching entry is handled.
                        break;
                    }
                }
            }
            Logger.i(TAG, "notifyPreempt, send to stop");
            // STOPPED is sent even when no entry matched, and in single-cast mode too.
            setState("STOPPED");
        }
    }

    private MultipleUrlData handleSetAVTransportURI() {
        // Runs under notifyPreempt's lock, which handleStop shares, so the field cannot become
        // null while it is applied. If it is null, nothing is applied and null is returned.
        Action lockAction = currentSetURIAction;
        if (lockAction != null) {
            synchronized (lockAction) {
                if (currentSetURIAction != null) {
                    MultipleUrlData urlData = new MultipleUrlData();
                    // Applying a URI makes its sender the current host for the single-cast host
                    // checks.
                    setCurrentRequestHostAddress(currentSetURIAction);
                    // Stored as given and later returned by GetMediaInfo.
                    int instanceID = currentSetURIAction.getArgumentIntegerValue("InstanceID");
                    Logger.i(TAG, "SetAVTransportURI currentURI:"
                        + StringEscapeUtils.unescapeHtml3(currentSetURIAction.getArgumentValue("CurrentURI").trim()));
                    // CurrentURI arrives XML-escaped. For example, "a?x=1&amp;y=2" becomes
                    // "a?x=1&y=2". The stored value is not trimmed; only the logged one is.
                    currentURI = StringEscapeUtils.unescapeHtml3(currentSetURIAction.getArgumentValue("CurrentURI"));
                    String didlData = currentSetURIAction.getArgumentValue("CurrentURIMetaData");
                    urlData.instanceID = instanceID;
                    urlData.url = currentURI;
                    urlData.urlMetaInfo = didlData;
                    // Starts the 4000 ms window in which GetTransportInfo reports PLAYING for this
                    // client.
                    urlData.setAvtTime = System.currentTimeMillis();
                    // initCastInfo reads currentURI and currentSetURIAction, so it must run after
                    // currentURI is set above.
                    CastInfo ci = initCastInfo(didlData);
                    String requestHostAddress = getRequestHostAddress(currentSetURIAction);
                    // Multiple-cast reports to the server listener and records the CastInfo under
                    // the raw host address, the key that Pause, handlePlay and handleStop later
                    // look up. Otherwise the single-cast listener gets onSetUrlSuccess.
                    if (isMultipleCast && serverListener != null) {
                        Logger.i(TAG, "SetAVTransportURI for serverListener castInfo:" + ci);
                        serverListener.onCast(1, ci);
                        multipleCastInfo.put(requestHostAddress, ci);
                    } else if (null != deviceListener) {
                        Logger.i(TAG, "SetAVTransportURI for deviceListener castInfo:" + ci);
                        deviceListener.onSetUrlSuccess(ci);
                    }
                    // Returned even when neither listener is set, so the URL data is still stored.
                    return urlData;
                }
            }
        }
        return null;
    }

    /**
     * Starts from defaults: mimeType 102, infoType 100 and connectID "others_" plus the client id.
     * It then refines them from the DIDL metadata. If the metadata does not parse, the type is
     * guessed from the URL. If it parses without a upnp class, the defaults stay and title, album
     * and artist are left unset.
     */
    private CastInfo initCastInfo(String didlData) {
        CastInfo ci = new CastInfo();
        ci.castType = 1;
        ci.mimeType = 102;
        ci.url = currentURI;
        ci.startPosition = 0;
        ci.handleInside = false;
        ci.protocol = 1;
        ci.clientID = getClientId(currentSetURIAction);
        ci.infoType = 100;
        ci.connectID = "others_" + ci.clientID;
        DIDL didl = DIDLParse.parse(didlData);
        if (didl == null) {
            Logger.w(TAG, "didl is null");
            ci.mimeType = getMimeType(currentURI);
            return ci;
        }
        String type = didl.upnpClass;
        Logger.i(TAG, " CurrentURI:" + currentURI + ", CurrentURIMetaData:" + didlData + ", type:" + type);
        if (type == null) {
            Logger.w(TAG, "multipleSetAVTransportURI, type is null");
            return ci;
        }
        int mimeType;
        // Checked in the order image, audio, video, article, with anything else treated as 102.
        // For example, object.item.audioItem.musicTrack starts with AUDIO and gives 101.
        if (type.startsWith(IMAGE)) {
            mimeType = 103;
        } else if (type.startsWith(AUDIO)) {
            mimeType = 101;
        } else if (type.startsWith(VIDEO)) {
            mimeType = 102;
        } else if (type.startsWith(ARTICLE)) {
            mimeType = 104;
        } else {
            mimeType = 102;
        }
        ci.mediaTitle = didl.dcTitle;
        ci.mediaAlbum = didl.album;
        ci.mediaArtist = didl.mediaArtist;
        ci.mediaAlbumUrl = didl.albumArtURI;
        ci.mimeType = mimeType;
        // Only a metadata connect id with the prefix tested here replaces the default.
        if (!TextUtils.isEmpty(didl.connectId) && didl.connectId.startsWith("byteCast")) {
            ci.connectID = didl.connectId;
        }
        // The device's own friendly name, not the sender's, is put in clientInfo.
        if (!TextUtils.isEmpty(getFriendlyName())) {
            ClientInfo clientInfo = new ClientInfo();
            clientInfo.name = getFriendlyName();
            ci.clientInfo = clientInfo;
        }
        return ci;

    }

    /**
     * Returns 103 for image, 101 for audio, 102 for video and 104 for other types. For example, a
     * path ending in ".png" gives "image/png", so 103. A malformed URL or an unknown extension also
     * gives 102.
     */
    private int getMimeType(String url) {
        int mimeType = 102;
        try {
            URL streamURL = new URL(url);
            // getFile keeps any query string, which the extension lookup then sees as part of the
            // name.
            String file = streamURL.getFile();
            FileNameMap fileNameMap = URLConnection.getFileNameMap();
            String contentType = fileNameMap.getContentTypeFor(file);
            Logger.i(TAG, "getMimeType, url:" + url + ", getContentType:" + contentType);
            // A null or empty content type keeps the default 102.
            if (!TextUtils.isEmpty(contentType)) {
                if (contentType.contains("image")) {
                    mimeType = 103;
                } else if (contentType.contains("audio")) {
                    mimeType = 101;
                } else if (contentType.contains("video")) {
                    mimeType = 102;
                } else {
                    mimeType = 104;
                }
            }
        } catch (MalformedURLException e) {
            Logger.e(TAG, "getMimeType, MalformedURLException:" + e.getMessage());
        }
        return mimeType;
    }

    // 多设备投屏
    public void setMultipleCast(boolean multipleCast) {
        // Switches every handler between the per-client and single-listener paths; it does not
        // clear the maps.
        isMultipleCast = multipleCast;
    }

    public void setMultipleReverseControl(IMultipleReverseControl multipleReverseControl) {
        this.multipleReverseControl = multipleReverseControl;
    }

    public void setDeviceName(String name) {
        // The friendly name is also copied into each CastInfo's clientInfo by initCastInfo.
        setFriendlyName(name);
    }

    /**
     * Uses the same raw host-address key that handleSetAVTransportURI stores under; returns null
     * when absent.
     */
    public CastInfo getMultipleCastInfo(String requestHostAddress) {
        if (multipleCastInfo != null) {
            return multipleCastInfo.get(requestHostAddress);
        }
        return null;
    }

    /**
     * Removes this client's entries from both maps: the cast info whose clientID it is, kept under
     * its host address, and the URL data kept under the client id.
     */
    public void removeMultipleCastInfo(String clientId) {
        // ConcurrentHashMap iteration tolerates removal inside the loop, and every entry with this
        // clientID is removed, not just the first.
        for (Map.Entry<String, CastInfo> entry : multipleCastInfo.entrySet()) {
            if (TextUtils.equals(entry.getValue().clientID, clientId)) {
                multipleCastInfo.remove(entry.getKey());
            }
        }
        multipleURI.remove(clientId);
    }

    public void setServerListener(IServerListener serverListener) {
        this.serverListener = serverListener;
    }

    public void setReverseControl(IReverseControl reverseControl) {
        this.reverseControl = reverseControl;
    }

    public void setPreemptListener(IPreemptListener preemptListener) {
        this.preemptListener = preemptListener;
    }

    @Override
    public boolean start() {
        // The subject is created before the device starts, so actions handled right after start
        // already see it.
        mPlaySubject = new ConcurrentSubject<>();
        mServiceStarted = true;
        Logger.i(TAG, "start()");
        return super.start();
    }

    @Override
    public boolean stop() {
        mServiceStarted = false;
        Logger.i(TAG, "stop()");
        // The device stops first, then the subject is destroyed. After this, SetAVTransportURI
        // arms no auto-play and Play sends no notification.
        boolean stop = super.stop();
        if (null != mPlaySubject) {
            mPlaySubject.destroy();
            mPlaySubject = null;
        }
        return stop;
    }

    /**
     * Arms the auto-play fallback for the given SetAVTransportURI action. With timeout true, the
     * observer goes on the subject returned by setTimeout with 600 ms. A TimeoutException reported
     * to it plays the action through handlePlay, a Play notification disposes the subject, and
     * other exceptions are ignored. Every call here passes true.
     */
    private void subscribePlayEvent(final Action action, boolean timeout) {
        Logger.i(TAG, "subscribePlayEvent, needTimeout:" + timeout);
        Subject<Action> subject = timeout ? mPlaySubject.setTimeout(600, TimeUnit.MILLISECONDS) : mPlaySubject;
        subject.addObserver(new Observer<Action>() {
            @Override
            public void exception(Exception e) {
                if (e instanceof TimeoutException) {
                    Logger.i(TAG, "timeout, after seturl, default play it");
                    // Plays with the SetAVTransportURI action; if it carries no Speed value, speed
                    // falls back to 1.0.
                    handlePlay(action);
                }
            }

            @Override
            public void call(Action action) {
                // Any notified action other than Play is ignored. This parameter shadows the outer
                // action.
                if (action.getName().equals("Play")) {
                    Logger.i(TAG, "revieve play, no need handle it");
                    mPlaySubject.dispose();
                }
            }
        });
    }

    /**
     * Per-client record of an applied URI: the unescaped URL, the raw DIDL metadata, the
     * InstanceID and the time it was stored.
     */
    public class MultipleUrlData {
        public String url;
        public String urlMetaInfo;
        public int instanceID;
        public long setAvtTime;
    }

}
