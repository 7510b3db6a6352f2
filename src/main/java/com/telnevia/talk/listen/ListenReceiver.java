package com.telnevia.talk.listen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps listening playback and the app's other audio apart. Another audio feature (a lesson,
 * a recording, a live class, logout) sends command 0, which stops listening playback; listening
 * sends 3 as it starts playing. ListenManager registers the receiver.
 */
public class ListenReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.dashe.tallkk.LISTEN_COMMAND";
	public static final int CMD_STOP_LISTEN = 0;
	public static final int CMD_LISTEN_STARTED = 3;

	public static void sendCommand(Context context, int command) {
		if (context != null)
			context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtra("cmd", command));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getIntExtra("cmd", -1) == CMD_STOP_LISTEN)
			ListenManager.getInstance().stopAndNotify(false, true);
	}
}
