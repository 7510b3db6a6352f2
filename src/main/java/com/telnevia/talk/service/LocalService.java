/*
 * Each start intent is one command, read from "cmdid". The update path runs from the cached
 * version through DownloadController, with this service as its listener, to onPostDownload and
 * then onPostUI, which opens the installer. The reminder path starts in setNotifyTime, which sets
 * a daily repeating alarm. That alarm sends CMD_REMIND back to onStartCommand, and remindStudy
 * then checks the user's switches and StudyTarget before it posts a notification.
 */
package com.telnevia.talk.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.acc.IDailyRequest;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.core.ErrorCodes;
import com.telnevia.talk.listen.ListenManager;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.target.StudyTarget;

import java.io.File;
import java.util.Calendar;

import app.database.LocalDb;
import app.download.DownloadController;
import app.download.DownloadPolicy;
import app.download.DownloadTask;

/**
 * The app's background service, told what to do by the "cmdid" extra: 2 downloads the newest
 * version (the daily request's download url) and opens the installer; 8 hands a player
 * notification event ("evt") to ListenManager; 9 is the daily study reminder that setNotifyTime
 * schedules, shown while today's study goal is not met.
 */
public class LocalService extends Service implements DownloadPolicy.PostUiListener {
	public static final int CMD_UPDATE = 2;
	public static final int CMD_PLAYER = 8;
	public static final int CMD_REMIND = 9;
	private static final String UPDATE_TASK = "apk_update";
	private static final int REMIND_NOTIFY_ID = 300;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// A missing "cmdid" reads as 0, which matches no case, and unknown ids are ignored as
			// well.
			switch (intent.getIntExtra("cmdid", 0)) {
			case CMD_UPDATE:
				downloadUpdate();
				break;
			case CMD_PLAYER:
				ListenManager.getInstance().handleNotificationAction(this, intent);
				break;
			case CMD_REMIND:
				remindStudy();
				break;
			}
		}
		// Commands are one-shot, so a killed service is not restarted; the repeating alarm sends
		// its intent again on its own.
		return START_NOT_STICKY;
	}

	private void downloadUpdate() {
		// The version is the one stored by the last daily request. If that was on an earlier day,
		// getVersionInfo also sends a new request, but this call still uses the old value.
		IDailyRequest.Ver ver = TimeUtil.getVersionInfo();
		if (ver == null || TextUtils.isEmpty(ver.downUrl)) {
			Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, "开始下载新版本", Toast.LENGTH_SHORT).show();
		DownloadController.create(UPDATE_TASK, ver.downUrl, new File(AppCore.getDataDir(), "update.apk"), this);
	}

	@Override
	public boolean onPostDownload(DownloadTask task, boolean success) {
		if (success)
			DownloadPolicy.RenameDownloadListener.moveToTarget(task);
		return true;
	}

	@Override
	public boolean onPostUI(DownloadTask task, boolean success) {
		// The task is removed on both outcomes, before the result is handled.
		DownloadController.remove(UPDATE_TASK);
		if (!success) {
			Toast.makeText(this, "下载失败，请稍候再试", Toast.LENGTH_SHORT).show();
			return true;
		}
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Service
		// context, not from an Activity.
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(task.file2),
				"application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			startActivity(install);
		} catch (RuntimeException e) {
			Toast.makeText(this, "无法打开安装程序", Toast.LENGTH_SHORT).show();
		}
		return true;
	}

	/** Reminds once a day, when the user is logged in, the switch is on and the goal isn't met. */
	private void remindStudy() {
		LocalDb.LocalMapStore switches = new LocalDb.LocalMapStore("msg_switch");
		// A value of 2 in "all" or "learn_notify" turns the reminder off; any other value lets it
		// through.
		if (!ErrorCodes.isLogin() || switches.getInt("all") == 2 || switches.getInt("learn_notify") == 2)
			return;
		StudyTarget target = UserSession.getStudyData();
		target.load();
		// For example, with times 20 and target 30, and lastPushDay not today, the notification is
		// posted. When times is 30 or more, or the reminder was already pushed today, nothing
		// happens.
		if (target.times >= target.target || target.lastPushDay == target.today)
			return;
		// The day is saved before posting, so a second alarm on the same day is skipped.
		target.lastPushDay = target.today;
		target.save();
		Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.logo)
				.setContentTitle(getString(R.string.app_name)).setContentText("今天的学习目标还没有完成，来练一会儿口语吧")
				.setAutoCancel(true);
		// When no launch intent exists, the notification is posted without a tap action.
		if (open != null)
			builder.setContentIntent(PendingIntent.getActivity(this, REMIND_NOTIFY_ID, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(REMIND_NOTIFY_ID, builder.build());
	}

	/** Schedules the daily study reminder at hhmm (2130 = 21:30), replacing the earlier time. */
	public static void setNotifyTime(Context context, int hhmm) {
		Calendar at = Calendar.getInstance();
		// For hhmm 2130, the hour is 2130 / 100 = 21 and the minute is 2130 % 100 = 30.
		at.set(Calendar.HOUR_OF_DAY, hhmm / 100);
		at.set(Calendar.MINUTE, hhmm % 100);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// If that time today is now or already past, the first alarm fires tomorrow.
		if (at.getTimeInMillis() <= System.currentTimeMillis())
			at.add(Calendar.DAY_OF_MONTH, 1);
		// Every call uses the same request code and intent with FLAG_UPDATE_CURRENT, so it yields
		// the same PendingIntent, and setRepeating replaces the earlier alarm.
		PendingIntent remind = PendingIntent.getService(context, CMD_REMIND,
				new Intent(context, LocalService.class).putExtra("cmdid", CMD_REMIND),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP,
				at.getTimeInMillis(), AlarmManager.INTERVAL_DAY, remind);
	}
}
