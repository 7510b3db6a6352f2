package com.telnevia.talkcore.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.ycloud.live.video.YCVideoView;

import app.frame.Closeables;

/**
 * The live class as the classroom screens see it: one session (state), the courseware pager
 * (pdfAdapter), the classroom connection (TalkClient) and live audio and video (YYSdkWrapper).
 * The classroom's messages reach the callback given to setCallback on the main thread; the
 * courseware ones move the pager first, and the teacher's comings and goings arrive as
 * MSG_MEMBER_STATE (arg1: 0 entered, 0x02 was there on joining, 0x100 left, 0x101 not come yet) and a
 * forced leave as MSG_FORCED_LEAVE. Live audio and video and the pager report to state.connectCallback.
 */
public class CourseCore implements Handler.Callback, ProtocolConstants {
	private static CourseCore instance;

	public ProtocolConfig state = new ProtocolConfig();
	public PdfPagerAdapter pdfAdapter = new PdfPagerAdapter();
	private TalkClient client = new TalkClient();
	private YYSdkWrapper media = new YYSdkWrapper();
	private FileLogger fileLogger = new FileLogger();
	private Handler.Callback callback;
	private boolean connected;

	public static synchronized CourseCore getInstance() {
		if (instance == null) {
			instance = new CourseCore();
		}
		return instance;
	}

	private CourseCore() {
		state.messageCallback = this;
		client.roomConfig = state;
		media.talkState = state;
		pdfAdapter.pdfSession = state;
		pdfAdapter.init(Closeables.AppHolder.context);
	}

	public void setCallback(Handler.Callback callback) {
		this.callback = callback;
	}

	/** The classroom log goes to acLog (none when null); yyLog is the video SDK's log path. */
	public void setLogPaths(String acLog, String yyLog) {
		if (acLog != null && fileLogger.open(acLog)) {
			client.logger.fileLogger = fileLogger;
			pdfAdapter.setCallback(fileLogger);
		}
		state.secret = yyLog;
	}

	/** Logs in to the classroom server and to live audio and video as state's user. */
	public void connect() {
		if (!connected) {
			Context context = Closeables.AppHolder.context;
			client.init(context, null);
			media.init(context);
			connected = true;
		}
		client.login();
		media.login();
	}

	/** Joins state's class, once logged in. */
	public void join() {
		client.joinClassroom();
	}

	/** Leaves the class; unless keepLogin, also logs out and closes the courseware. */
	public void leave(boolean keepLogin) {
		if (keepLogin) {
			client.leaveClassroom();
		} else if (connected) {
			client.destroy();
			media.release();
			pdfAdapter.close();
			connected = false;
		}
	}

	public void setMicOn(boolean on) {
		media.enableMic(on);
	}

	/** Raises the hand, or lowers it while queued or on the mic. */
	public void handsUp() {
		client.sendRaiseHand(state.serverMicState == 0);
	}

	public void sendChat(String text, boolean echo) {
		client.sendTextChat(text);
	}

	public void submitAnswer(ProtocolConfig.ConfigInfo question, int[] answers) {
		client.answerCard(question, answers);
	}

	/** Shows the teacher's video in view, or takes it away. */
	public void showVideo(boolean show, YCVideoView view) {
		media.enableVideo(view, show ? YYSdkWrapper.VALUE_THREE : YYSdkWrapper.VALUE_FOUR);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TalkClient.MSG_PDF_PAGE:
			pdfAdapter.changePage(msg.arg1);
			break;
		case TalkClient.MSG_CURSOR_POSITION:
			pdfAdapter.updateCursor(state.frameCount, msg.arg1, msg.arg2);
			break;
		case TalkClient.MSG_BOARDS:
			pdfAdapter.refreshPage(msg.arg1);
			break;
		case TalkClient.MSG_JOIN_CLASS_DONE:
			return report(MSG_MEMBER_STATE, msg.arg1 == 1 ? 0x02 : 0x101);
		case TalkClient.MSG_TEACHER_ENTER:
			return report(MSG_MEMBER_STATE, 0);
		case TalkClient.MSG_USER_LEAVE:
			return report(MSG_MEMBER_STATE, 0x100);
		case TalkClient.MSG_FORCE_OFFLINE:
			return report(MSG_FORCED_LEAVE, 0);
		}
		return callback != null && callback.handleMessage(msg);
	}

	private boolean report(int what, int arg1) {
		Message msg = Message.obtain(null, what, arg1, 0);
		return callback != null && callback.handleMessage(msg);
	}
}
