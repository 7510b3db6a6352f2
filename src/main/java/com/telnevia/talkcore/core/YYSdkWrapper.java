/*
 * Drives a signaling SDK (IProtoMgr) and a media SDK (YCMedia) through login, channel join, media
 * registration, video subscription and logout, and reports results to talkState.connectCallback.
 * init must run first, after talkState is set: it registers MyYYHandler for signaling events and
 * handler for media messages, both on the main looper. A successful login event joins channel
 * talkState.retryCount2 and re-posts MSG_JOIN_SESSION every five seconds until a join event sets
 * FLAG_SESSION, which then logs into media with a media token. The video path shares videoView,
 * videoStreamInfo and the userGroupId/streamId pair, and is driven by enableVideo and by media
 * stream notifications.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.privonix.SDKParam.SDKParam;
import com.ycloud.live.MediaInterface;
import com.ycloud.live.YCMedia;
import com.ycloud.live.YCMediaRequest;
import com.ycloud.live.YCMessage;
import com.ycloud.live.utils.YCLog;
import com.ycloud.live.video.YCVideoView;
import com.ycloud.live.yyproto.ProtoReq;
import com.ycsignal.base.YYHandler;
import com.ycsignal.outlet.IProtoMgr;

import java.util.HashMap;
import java.util.Map;

import app.frame.JsonUtils;

public class YYSdkWrapper implements Handler.Callback, ProtocolConstants {
   private static final int TERMINAL_TYPE = 0x00020001;
   private static final int MAX_VALUE = 0x7FFFFFFF;

   /**
    * Bits of sessionFlags: FLAG_LOGIN is set after a successful login event, and FLAG_SESSION
    * after a successful join event.
    */
   private static final int FLAG_NONE = 0x0000;
   private static final int FLAG_LOGIN = 0x0001;
   private static final int FLAG_SESSION = 0x0002;

   /**
    * What codes this class posts to handler; the same switch also takes the media SDK's codes 101
    * to 207.
    */
   public static final int MSG_LOGIN = 18000;
   public static final int MSG_JOIN_SESSION = 18001;
   public static final int MSG_RELEASE_VIDEO = 18003;

   /**
    * Retry delays in milliseconds, for channel join and for login after a timeout.
    */
   public static final int JOIN_RETRY_DELAY = 5000;
   public static final int LOGIN_RETRY_DELAY = 10000;

   public static final int APP_KEY = 1818061784;
   public static final String TOKEN_KEY = "YOUR_APP_SECRET";
   /**
    * VALUE_ONE to VALUE_FOUR also serve as enableVideo operation codes: subscribe, unsubscribe,
    * attach view and detach view.
    */
   public static final int VALUE_ONE = 1;
   public static final int VALUE_ONE_ALT = 1;
   public static final int VALUE_TWO = 2;
   public static final int VALUE_THREE = 3;
   public static final int VALUE_FOUR = 4;
   public static final byte[] APP_VERSION_BYTES = "1".getBytes();

   private YYHandler yyHandler = new MyYYHandler();
   private IProtoMgr protoMgr;
   private YCMedia media;
   /**
    * Main-looper Handler with this class as its callback, so handleMessage runs on the main thread
    * for both media SDK messages and self-posted retries.
    */
   private Handler handler = new Handler(Looper.getMainLooper(), this);
   public int yyUid = 0; // 为0 等于没有登陆
   public int yySid = 0; // 为0 不在课堂内
   /**
    * -1 forces the next login() to send a request, since login() only sends when this differs from
    * talkState.userId.
    */
   public long appUserId = -1; // yy登陆的用户uid
   /**
    * Logcat output is off and there is no file logger until reconfigured.
    */
   public LogHelper logger = new LogHelper().configure(false, null, "YYSdkWrapper");
   /**
    * Current video subscription; both zero means none, and subscribeVideo only acts in that state.
    */
   private long userGroupId;
   private long streamId;

   private int clientIp = 0;
   private int clientIsp = 0;
   private int clientAreaType = 0;
   public ProtocolConfig talkState;

   /**
    * Any logout clears the live flags. savedSessionFlags keeps FLAG_SESSION across a logout event,
    * so the next successful login restores it and skips rejoining.
    */
   private int sessionFlags = FLAG_NONE;
   private int savedSessionFlags = FLAG_NONE;

   private boolean videoLinked = false;

   /**
    * View attached through enableVideo operation 3; at most one is held at a time.
    */
   private YCVideoView videoView = null;
   private long pendingValue = 0L;

   /**
    * Stream announced by the last state-1 notification, kept so that a view attached later can
    * subscribe to it.
    */
   private YCMessage.VideoStreamInfo videoStreamInfo = null;

   @Override
   public boolean handleMessage(Message msg) {
      // Returns true for every message, including unknown or null ones, so the Handler does no
      // further handling.
      if (msg != null) {
         logger.log("handleMessage:" + msg + (msg.obj != null ? JsonUtils.toJson(msg.obj) : ""));
         switch (msg.what) {
         case 101:
            if (msg.obj != null) {
               logger.log("onVideoLinkInfoNotity:" + msg.obj);
               YCMessage.VideoLinkInfo linkInfo = (YCMessage.VideoLinkInfo)msg.obj;
               videoLinked = (linkInfo.state == 1) ? true : false;
            }
            break;

         case 102:
            if (msg.obj != null) {
               logger.log("onVideoStreamInfoNotify:" + msg.obj);
               YCMessage.VideoStreamInfo info = (YCMessage.VideoStreamInfo)msg.obj;
               onVideoStreamInfo(info);
            }
            break;

         case 201:
            if (msg.obj != null) {
               YCMessage.AudioLinkInfo audioLinkInfo = (YCMessage.AudioLinkInfo)msg.obj;

               // States 0, 1 and 2 are connecting, connected and disconnected; other states are
               // not logged.
               if (audioLinkInfo.state == 0) {
                  logger.log("AudioLinkInfo, state: 正在连接");
               } else if (audioLinkInfo.state == 1) {
                  logger.log("AudioLinkInfo, state:  已连接");
               } else if (audioLinkInfo.state == 2) {
                  logger.log("AudioLinkInfo, state:  连接断开");
               }
            }
            break;

         case 202:
            if (msg.obj != null) {
               logger.log("onAudioSpeakerInfoNotity:" + msg.obj);
               YCMessage.AudioSpeakerInfo audioSpeakerInfo = (YCMessage.AudioSpeakerInfo)msg.obj;
               // A speaker state of 1 requests YCMuteAudio(false), unmuting playback.
               if (audioSpeakerInfo.state == 1) {
                  media.requestMethod(new YCMediaRequest.YCMuteAudio(false));
               }
            }
            break;

         case 203:
            if (msg.obj != null) {
               logger.log("onMicStateInfoNotify:" + msg.obj);
               YCMessage.MicStateInfo micInfo = (YCMessage.MicStateInfo)msg.obj;
            }
            break;

         case 204:
            if (msg.obj != null && talkState.connectCallback != null) {
               YCMessage.AudioVolumeInfo voice = (YCMessage.AudioVolumeInfo)msg.obj;
               // The incoming message is rewritten and passed on: arg1 is 1 for another user's
               // volume and 0 for our own yyUid, and arg2 is the volume. The Looper recycles the
               // message after dispatch, so the callback must not keep it.
               msg.what = MSG_VOICE_VOLUME;
               msg.arg1 = voice.uid != yyUid ? 1 : 0;
               msg.arg2 = voice.volume;
               logger.log("onAudioStreamVolume:" + voice.uid + "," + voice.volume);
               talkState.connectCallback.handleMessage(msg);
            }
            break;

         case 207:
            if (msg.obj != null) {
               logger.log("onAudioLinkStatics:" + msg.obj);
               YCMessage.AudioLinkStatics l = (YCMessage.AudioLinkStatics)msg.obj;
               talkState.dirtyCount = l.rtt;
               // Receive ratios become rounded percentages: 199 received of 200 sent gives 99.5 +
               // 0.5, so 100. A send count of zero gives NaN or Infinity, which casts to 0 or
               // Integer.MAX_VALUE.
               talkState.errorCount = (int)(l.upRecvNum * 100.0f / l.upSendNum + 0.5f);
               talkState.retryCount = (int)(l.downRecvNum * 100.0f / l.downSendNum + 0.5f);
            }
            break;

         case MSG_LOGIN:
            // Login is skipped when FLAG_LOGIN is already set; both timeout retries and
            // channel-change retries arrive here.
            boolean loggedIn = isLoggedIn();
            logger.log("处理登录请求:login=" + loggedIn);
            if (!loggedIn) {
               login();
            }
            break;

         case MSG_JOIN_SESSION: {
            boolean isLoggedIn = isLoggedIn();
            boolean isInSession = isInSession();

            logger.log("处理join session请求:login=" + isLoggedIn + ",inSession=" + isInSession);
            // Sends another join and re-posts itself every 5 seconds. The loop ends once the
            // client is logged out or once a join event sets FLAG_SESSION.
            if (isLoggedIn && !isInSession) {
               joinSession(talkState.retryCount2, 0);
               handler.sendEmptyMessageDelayed(MSG_JOIN_SESSION, JOIN_RETRY_DELAY);
            }
            break;
         }

         case MSG_RELEASE_VIDEO:
            logger.log("MSG_ReleaseYYVideo:" + msg.obj);
            // instanceof already rejects null; the view is released on the main thread.
            if (msg.obj != null && msg.obj instanceof YCVideoView) {
               ((YCVideoView)msg.obj).release();
            }
            break;
         }
      }
      return true;
   }

   public void appendSdkVersion(StringBuilder builder) {
      // Appends a fixed version label, followed by the media SDK's own version in parentheses.
      builder.append(",yyVer=").append("70.51.9").append('(').append(MediaInterface.getSdkVersion()).append(')');
   }

   private boolean isLoggedIn() {
      return (sessionFlags & FLAG_LOGIN) != 0;
   }

   /**
    * Logging in ORs savedSessionFlags back in, restoring FLAG_SESSION from before a logout event.
    * Logging out clears every live flag and yyUid but leaves savedSessionFlags.
    */
   private void setLoggedIn(boolean login) {
      if (login) {
         sessionFlags |= FLAG_LOGIN;
         sessionFlags |= savedSessionFlags;
      } else {
         sessionFlags = FLAG_NONE;
         yyUid = 0;
      }
   }

   /**
    * Does nothing unless logged in. yySid is set to the requested channel before any reply
    * arrives, so a nonzero yySid may only mean that a join was requested.
    */
   private void joinSession(int topSid, int subSid) {
      if (isLoggedIn()) {
         String appToken = buildLoginToken(true);

         // Builds a request of reqType 1000 with one prop (key VALUE_THREE, value "1"), the
         // channel ids and a token built with OPTYPE=1.
         String json = JsonUtils.toJson(JsonUtils.buildObject("props", new Object[]{JsonUtils.buildArray(new Object[]{JsonUtils.buildObject("propKey", new Object[]{VALUE_THREE, "propVal", "1"})}), "reqType", 1000, "context", "", "topSid", topSid, "subSid", subSid, "appToken", appToken, "asid", 0}));
         yySid = topSid;
         sendRequest(json.getBytes());
      }
   }

   private boolean isInSession() {
      return (sessionFlags & FLAG_SESSION) != 0;
   }

   /**
    * Runs only after init with a nonzero yyUid or yySid. The mic, audio and video are torn down and the
    * media side logged out before the signaling logout is sent. Clearing savedSessionFlags makes
    * the next login join afresh.
    */
   public void unbind() {
      if (media != null && (yyUid != 0 || yySid != 0)) {
         logger.log("unbind:" + appUserId + ",mYYUid=" + yyUid + ",mYYSid=" + yySid);

         // In-channel teardown runs only when a channel id is set; with yyUid set and yySid zero,
         // only the signaling logout is sent.
         if (yySid != 0) {
            media.requestMethod(new YCMediaRequest.YCCloseMic());
            media.requestMethod(new YCMediaRequest.YCMuteAudio(false));

            stopVideo();

            media.requestMethod(new YCMediaRequest.YCLogout());
            yySid = 0;
         }

         // 登出
         String json = JsonUtils.toJson(JsonUtils.buildObject("reqType", new Object[]{VALUE_TWO, "context", "logout"}));
         sendRequest(json.getBytes());
         yyUid = 0;
         // This is 0 rather than -1; the next login() still sends as long as talkState.userId is
         // nonzero.
         appUserId = 0;
         setLoggedIn(false);
         savedSessionFlags = FLAG_NONE;
      }
   }

   public void release() {
      unbind();

      if (media != null) {
      }
      if (protoMgr != null) {
      }
   }

   /**
    * Sends to the current yySid, which is 0 when no channel was requested.
    */
   public void sendTextChat(String chat) {
      ProtoReq.SessTextChatReq req = new ProtoReq.SessTextChatReq();
      req.topSid = yySid;
      req.chat = chat;
      sendRequest(req.getBytes());
   }

   public void login() {
      logger.log("login:" + talkState.userId);
      // Case one: a different channel was requested earlier, so unbind and retry after 100 ms. For
      // example, yySid 5001 with retryCount2 5002 unbinds; MSG_LOGIN then finds no login flag and
      // calls login() again with yySid 0.
      if (yySid != 0 && yySid != talkState.retryCount2) {
         unbind();
         handler.sendEmptyMessageDelayed(MSG_LOGIN, 100);
         // 延迟登陆
      } else if (appUserId != talkState.userId) {
         appUserId = talkState.userId;
         // The nickname is "S_" plus the user id, e.g. S_42.
         String nick = "S_" + appUserId;

         ProtoReq.LoginReq loginReq = new ProtoReq.LoginReq(nick, "", buildLoginToken(false), 2);
         loginReq.context = "login";
         sendRequest(loginReq.getBytes());
      }
   }

   /**
    * Needs talkState set, since talkState.secret is the log path for both SDKs. protoMgr is
    * initialised before media because media.init takes it as an argument.
    */
   public void init(Context context) {
      SDKParam.AppInfo appInfo = new SDKParam.AppInfo();
      appInfo.appKey = APP_KEY; // 设置APPKEY
      appInfo.terminalType = TERMINAL_TYPE;
      appInfo.logPath = talkState.secret != null ? talkState.secret.getBytes() : null; // 设置SDK的日志路径
      appInfo.appVer = APP_VERSION_BYTES; // 设置app的版本号
      YCLog.setDebug(true);

      protoMgr = IProtoMgr.instance();
      protoMgr.init(context.getApplicationContext(), appInfo, null);
      protoMgr.addHandlerWatcher(yyHandler);

      media = YCMedia.getInstance();
      media.init(context.getApplicationContext(), protoMgr, talkState.secret);
      // Media notifications reach handleMessage through the main-looper handler.
      media.addMsgHandler(handler);

      YCLog.setFilePath(talkState.secret);

      // Applies buildDefaultConfigs under APP_KEY.
      media.requestMethod(new YCMediaRequest.YCSetConfigs(APP_KEY, buildDefaultConfigs()));

      YCLog.setSaveToFile(true);
   }

   private void sendRequest(byte[] context) {
      // Logs the whole payload as text; the builder is sized for the payload plus the prefix.
      logger.log(new StringBuilder(context.length + 64).append("sendRequest:len=").append(context.length).append(",ctx=").append(new String(context)).toString());

      // protoMgr is set only by init, so a call before init throws here.
      protoMgr.sendRequest(context);
   }

   public void enableMic(boolean enable) {
      logger.log("enableMic:" + enable);
      // Ignored before init.
      if (media != null) {
         media.requestMethod(enable ? new YCMediaRequest.YCOpenMic() : new YCMediaRequest.YCCloseMic());
      }
   }

   /**
    * optype true adds OPTYPE=1, the form joinSession uses; login uses the token without it. The
    * SDK returns hex bytes, which are turned into a String.
    */
   private String buildLoginToken(boolean optype) {
      ProtoReq.YCTokenRequest tokenReq = new ProtoReq.YCTokenRequest(APP_KEY, VALUE_ONE, MAX_VALUE, TOKEN_KEY);
      if (optype) {
         tokenReq.addStr2StrProp(new ProtoReq.Str2StrProp("OPTYPE", "1"));
      }
      byte[] token = protoMgr.getYCTokenHex(tokenReq.getBytes());
      return new String(token);
   }

   /**
    * Uses its parameters, which shadow the fields of the same name.
    */
   private byte[] buildMediaToken(int yyUid, int yySid) {
      long now = System.currentTimeMillis();
      // Expiry is seconds since the epoch plus one day: a clock of 1,000,000,000,000 ms gives
      // 1,000,086,400. Every send and receive permission gets this same value.
      int expire = (int)(now / 1000 + 24 * 60 * 60);
      ProtoReq.YCTokenRequest tokenReq = new ProtoReq.YCTokenRequest(APP_KEY, VALUE_ONE, 60 * 60, TOKEN_KEY);
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("UID", yyUid));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("SID", yySid));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("AUDIO_RECV", expire));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("AUDIO_SEND", expire));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("VIDEO_RECV", expire));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("VIDEO_SEND", expire));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("TEXT_RECV", expire));
      tokenReq.addStr2U32Prop(new ProtoReq.Str2U32Prop("TEXT_SEND", expire));
      return protoMgr.getYCTokenBin(tokenReq.getBytes());
   }

   private void onVideoStreamInfo(YCMessage.VideoStreamInfo info) {
      switch (info.state) {
      // State 1 stores the stream and tries to subscribe. Without an attached view subscribeVideo
      // does nothing, and a later enableVideo operation 3 subscribes to the stored stream.
      case 1:
         videoStreamInfo = info;
         enableVideo(videoView, VALUE_ONE);
         break;

      case 2:
         if (videoView != null) {
            setVideoVisible(true);
         }
         break;

      // State 3 hides the view, then clears the stored stream and unsubscribes.
      case 3:
         if (videoView != null) {
            setVideoVisible(false);
         }
         enableVideo(videoView, VALUE_TWO);
         break;
      }
   }

   /**
    * Needs a non-null videoView. When connectCallback is set, it reports 18002 with arg1 1 for shown
    * and 0 for hidden. The message is recycled when the callback returns.
    */
   private void setVideoVisible(boolean show) {
      videoView.setKeepScreenOn(show);
      videoView.setVisibility(show ? View.VISIBLE : View.GONE);
      if (talkState.connectCallback != null) {
         Message msg = Message.obtain(handler, MSG_VIDEO_SHOWN, show ? 1 : 0, 0);
         talkState.connectCallback.handleMessage(msg);
         msg.recycle();
      }
   }

   private void stopVideo() {
      // 视频流关闭 把相关资源释放掉
      enableVideo(videoView, VALUE_TWO);
      enableVideo(videoView, VALUE_FOUR); // unregsiter
      if (videoView != null) {
         videoView = null;
      }
   }

   /**
    * 订阅视频
    */
   private void subscribeVideo(YCVideoView view, YCMessage.VideoStreamInfo info) {
      // Subscribes only when nothing is subscribed, so a second stream is ignored until
      // unsubscribeVideo clears the ids.
      if (view != null && info != null && userGroupId == 0 && streamId == 0) {
         userGroupId = info.userGroupId;
         streamId = info.streamId;
         view.linkToVideo(userGroupId, streamId);
         media.requestMethod(new YCMediaRequest.YCStartSubscribeVideo(userGroupId, streamId));
      }
   }

   /**
    * 取消订阅
    */
   private void unsubscribeVideo(YCVideoView view) {
      // The ids are cleared only when a view is passed; with a null view they stay set and block
      // later subscriptions.
      if (userGroupId != 0 && streamId != 0 && view != null) {
         view.unlinkFromVideo(userGroupId, streamId);
         media.requestMethod(new YCMediaRequest.YCStopSubscribeVideo(userGroupId, streamId));
         streamId = 0;
         userGroupId = 0;
      }
   }

   public void enableVideo(YCVideoView view, int operation) {
      logger.log("enableVideo:" + operation);
      // Snapshot taken before operation 2 clears the field.
      YCMessage.VideoStreamInfo streamInfo = videoStreamInfo;

      switch (operation) {
      case VALUE_ONE:
         subscribeVideo(view, streamInfo);
         break;

      case VALUE_TWO:
         videoStreamInfo = null;
         unsubscribeVideo(view);
         break;

      case VALUE_THREE:
         // A second view is ignored while one is attached. Outside a channel the view is only
         // stored; the join event later adds it to media and subscribes.
         if (videoView == null) {
            videoView = view;

            if ((sessionFlags & FLAG_SESSION) != 0) {
               if (streamInfo != null) {
                  setVideoVisible(true);
               }
               media.requestMethod(new YCMediaRequest.YCAddVideoView(videoView));
               subscribeVideo(view, streamInfo);
            }
         }
         break;

      case VALUE_FOUR:
         if (videoView != null) {
            // The view is kept in curView because the field is cleared before unsubscribing.
            YCVideoView curView = videoView;
            media.requestMethod(new YCMediaRequest.YCRemoveVideoView(videoView));
            videoView = null;
            unsubscribeVideo(curView);
         }
         break;
      }
   }

   /**
    * Key-value settings that init passes to YCSetConfigs.
    */
   public static Map<Integer, Integer> buildDefaultConfigs() {
      Map<Integer, Integer> configs = new HashMap<Integer, Integer>();
      configs.put(0, 1);
      configs.put(11, 350);
      configs.put(12, 800);
      configs.put(14, 700);
      configs.put(13, 1200);
      configs.put(15, 1);
      configs.put(101, VALUE_ONE);
      configs.put(106, 100);
      configs.put(201, 2);
      configs.put(202, 200);
      return configs;
   }

   /**
    * Differs from buildDefaultConfigs only in that key 0 is set to 0 and key 202 is absent.
    */
   public static Map<Integer, Integer> buildAltConfigs() {
      Map<Integer, Integer> configs = new HashMap<Integer, Integer>();
      configs.put(0, 0);
      configs.put(101, VALUE_ONE);
      configs.put(106, 100);
      configs.put(201, 2);
      configs.put(11, 350);
      configs.put(12, 800);
      configs.put(14, 700);
      configs.put(13, 1200);
      configs.put(15, 1);
      return configs;
   }

   /**
    * Receives signaling events on the main looper, so its state changes and handleMessage's run on
    * the same thread.
    */
   public class MyYYHandler extends YYHandler {
      public MyYYHandler() {
         super(Looper.getMainLooper());
      }

      /**
       * Message 1 carries a JSON event as bytes, and eventType selects the branch. A missing
       * eventType reads as -1 and matches no branch.
       */
      @MessageHandler(message = 1)
      public void onEvent(byte[] context) {
         String json = new String(context);

         JsonUtils map = new JsonUtils(null);
         map.parse(json);
         int eventType = map.getInt(-1, new String[]{"eventType"});
         logger.log("onEvent:" + eventType + ",ctx=" + json);

         switch (eventType) {
         case 1/* LOGIN */:
            // 1 for success and 0 for failure, sent as arg1 of MSG_VIDEO_LOGIN; logout events send
            // 2.
            int loginResult = 1;
            int code = map.getInt(-1, new String[]{"res"});
            if (code == 200) {
               setLoggedIn(true);
               // uid is read as a long and narrowed to int, so values above Integer.MAX_VALUE wrap
               // to negative.
               yyUid = (int)map.getLong(0L, new String[]{"uid"});
               clientIp = map.getInt(0, new String[]{"uClientIp"});
               clientIsp = map.getInt(0, new String[]{"uClientIsp"});
               clientAreaType = map.getInt(0, new String[]{"uClientAreaType"});

               boolean isInSession = isInSession();
               logger.log("yylogin ok:yyuid=" + yyUid + ",是否在频道:" + isInSession);
               // Joins only when FLAG_SESSION was not restored from savedSessionFlags; otherwise
               // the earlier channel is kept.
               if (!isInSession) {
                  logger.log("开始进入频道:" + talkState.retryCount2 + ", appuser:" + talkState.userId);
                  joinSession(talkState.retryCount2, 0);

                  handler.sendEmptyMessageDelayed(MSG_JOIN_SESSION, JOIN_RETRY_DELAY);
               } else {
                  logger.log("重新订阅视频");
               }
            } else {
               logger.log("yylogin fail:why=" + code + ",udbRes=" + map.getInt(0, new String[]{"udbRes"}) + ",udbDes=" + map.getString(new String[]{"udbDescription"}));
               // Only this code retries: setting appUserId to -1 makes the delayed login() send
               // again after 10 seconds. Other failures just report 0.
               if (code == 1100002) {
                  // 登录超时
                  logger.log("yy登陆超时, 延时后重试");
                  appUserId = -1;
                  handler.sendEmptyMessageDelayed(MSG_LOGIN, LOGIN_RETRY_DELAY);
               }
               setLoggedIn(false);
               yyUid = 0;
               loginResult = 0;
            }

            if (talkState.connectCallback != null) {
               Message msg = Message.obtain();
               msg.what = MSG_VIDEO_LOGIN;
               msg.arg1 = loginResult;
               talkState.connectCallback.handleMessage(msg);
               msg.recycle();
            }
            break;

         case 2/* LOGOUT */:
            // The nonzero check makes repeated logout events notify only once. The live flags are
            // cleared here; savedSessionFlags is kept.
            if (yyUid != 0) {
               setLoggedIn(false);
               appUserId = -1;
               if (talkState.connectCallback != null) {
                  Message msg = Message.obtain();
                  msg.what = MSG_VIDEO_LOGIN;
                  msg.arg1 = 2;
                  talkState.connectCallback.handleMessage(msg);
                  msg.recycle();
               }
            }
            break;

         case 502/* JOIN_SESSION */:
            int errId = map.getInt(-1, new String[]{"errId"});

            if (errId == 0/* ERR_SUCCESS */) {
               // topSid from the event replaces the requested id.
               yySid = map.getInt(0, new String[]{"topSid"});
               sessionFlags |= FLAG_SESSION;
               savedSessionFlags |= FLAG_SESSION;

               logger.log("registerMedia");
               byte[] mediaToken = buildMediaToken(yyUid, yySid);
               // Media login comes first, then playback is unmuted and the mic closed; the mic
               // stays closed until enableMic(true).
               media.requestMethod(new YCMediaRequest.YCLogin(APP_KEY, yySid, yyUid, mediaToken));
               media.requestMethod(new YCMediaRequest.YCMuteAudio(false));
               media.requestMethod(new YCMediaRequest.YCCloseMic());

               // A view attached before the join is added to media and subscribed now.
               if (videoView != null) {
                  media.requestMethod(new YCMediaRequest.YCAddVideoView(videoView));
                  subscribeVideo(videoView, videoStreamInfo);
               }

            } else {
               // The pending MSG_JOIN_SESSION retry stays scheduled and tries again while logged
               // in.
               sessionFlags &= ~FLAG_SESSION;
               savedSessionFlags &= ~FLAG_SESSION;
            }
            break;

         case 512:

            // The chat field holds nested JSON, which is parsed with the same parser to read its
            // cmd.
            String chat = map.getString(new String[]{"chat"});
            if (chat != null) {
               map.parse(chat);
               chat = map.getString(new String[]{"cmd"});
               if ("pdf_pos_change".equals(chat)) {
                  if (talkState.connectCallback != null) {

                  }
               }
            }
            break;
         }
      }

   }
}
