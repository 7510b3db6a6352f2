/*
 * Runs a ClassroomServer on this machine with two clients speaking the class protocol. One client
 * is the app's CourseCore singleton, set up as the class screen uses it; the other is a bare
 * TalkClient acting as a second member. Both join one class and send one chat each. The test
 * checks member state, online counts, chat labels and the chat history, then the drop of the
 * second member. Recorder callbacks copy what each side receives into thread-safe lists, which
 * AppDriver.idleUntil polls because the clients deliver messages asynchronously.
 */
package com.telnevia.talkcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Message;

import com.telnevia.talk.activity.AppDriver;
import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.telnevia.talkcore.draw.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.frame.Closeables;
import classroom.ClassroomServer;

@RunWith(RobolectricTestRunner.class)
public class CourseCoreTest implements ProtocolConstants {
	/**
	 * The AES key shared by the server and both clients; it has 16 characters, the length an
	 * AES-128 key needs.
	 */
	static final String KEY = "test-key-0123456";

	/**
	 * True if any recorded message has the given what and arg1; its other fields are ignored.
	 */
	static boolean has(List<Message> seen, int what, int arg1) {
		for (Message m : seen) {
			if (m.what == what && m.arg1 == arg1)
				return true;
		}
		return false;
	}

	/**
	 * Returns the first text-chat message whose TreeNode carries the given text in its url field,
	 * or null if none does.
	 */
	static TreeNode chat(List<Message> seen, String text) {
		for (Message m : seen) {
			if (m.what == TalkClient.MSG_TEXT_CHAT && text.equals(((TreeNode) m.obj).url))
				return (TreeNode) m.obj;
		}
		return null;
	}

	static Handler.Callback recorder(List<Message> seen) {
		// Message.obtain keeps a copy, because the looper recycles the original once dispatch
		// returns; add returns true, which marks the message handled.
		return msg -> seen.add(Message.obtain(msg));
	}

	@Test
	public void classJoinedAndChatReachesTheOtherMember() throws Exception {
		// the classroom server stand-in on this machine, with the key of the app's setting
		ClassroomServer server = null;
		// Starts at a port picked from the clock near 20000 and steps up past any port already
		// bound, so runs at the same time rarely collide.
		for (int port = 20000 + (int) (System.nanoTime() % 5000); server == null; port++) {
			try {
				server = new ClassroomServer(port, KEY);
				ProtocolConfig.port = (short) port;
			} catch (BindException busy) {
				// next port
			}
		}
		server.start();
		ProtocolConfig.host = "127.0.0.1";
		ProtocolConfig.key = KEY;
		Closeables.AppHolder.context = RuntimeEnvironment.getApplication();

		// the screen's side, as OpenClassAct sets it up
		List<Message> ui = new CopyOnWriteArrayList<>();
		CourseCore core = CourseCore.getInstance();
		core.setCallback(recorder(ui));
		core.state.connectCallback = recorder(ui);
		// User 1001 in class type 1, id 77; the peer gives the same type and id, so both land in
		// one class.
		core.state.setUser(1001, "Amy").setTypeAndId(1, 77);
		core.connect();
		core.join();
		// joined with no teacher yet; the video SDK reports its login
		assertTrue(AppDriver.idleUntil(() -> has(ui, MSG_MEMBER_STATE, 0x101) && has(ui, MSG_VIDEO_LOGIN, 1) && has(ui, TalkClient.MSG_SETTINGS, 0), 10000));
		assertTrue(core.state.canSay && core.state.canAllSay);

		// another member joins the class
		List<Message> peerSeen = new CopyOnWriteArrayList<>();
		ProtocolConfig peerState = new ProtocolConfig();
		peerState.messageCallback = recorder(peerSeen);
		peerState.setUser(1002, "Bob").setTypeAndId(1, 77);
		TalkClient peer = new TalkClient();
		peer.roomConfig = peerState;
		peer.init(RuntimeEnvironment.getApplication(), null);
		peer.login();
		// The peer has joined once it receives MSG_JOIN_CLASS_DONE and the screen's side counts
		// two members online.
		assertTrue(AppDriver.idleUntil(() -> has(peerSeen, TalkClient.MSG_JOIN_CLASS_DONE, 0) && core.state.getOnlineCount() == 2, 10000));
		assertEquals(2, peerState.getOnlineCount());

		core.sendChat("hello class", true);
		peer.sendTextChat("hi Amy");
		assertTrue(AppDriver.idleUntil(() -> chat(peerSeen, "hello class") != null && chat(ui, "hi Amy") != null, 10000));
		// Each chat's label holds the sender's user id as text, so each side sees the other's id
		// on the chat it received.
		assertEquals("1001", chat(peerSeen, "hello class").label);
		assertEquals("1002", chat(ui, "hi Amy").label);
		// The screen's history holds both the chat it sent and the one it received.
		assertEquals(2, core.state.chatHistory.size());

		peer.destroy();
		// Destroying the peer's client must bring the count back to 1 before the screen leaves the
		// class and the server closes.
		assertTrue(AppDriver.idleUntil(() -> core.state.getOnlineCount() == 1, 10000));
		core.leave(false);
		server.close();
	}
}
