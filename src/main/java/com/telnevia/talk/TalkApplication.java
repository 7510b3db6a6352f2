package com.telnevia.talk;

import android.app.Application;

import com.telnevia.talk.coin.DictionaryPage;
import com.telnevia.talk.service.LocalService;

import app.database.LocalDb;
import app.frame.Closeables.AppHolder;
import app.http.HttpCenter;

/**
 * The manifest's application: starts at the process's start what the screens take as started
 * (device facts, the "app" service that ListenManager and the stores use, network change events,
 * the image loader, the HTTP center with its session cookies, and the databases).
 */
public class TalkApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AppHolder.start(this);
		HttpCenter.create(null, null);
		// The per-user database is named by the user id: opened again at login and logout.
		new DictionaryPage().open(this);
		// The daily study reminder, at the time the notification settings keep (21:00 until changed).
		LocalService.setNotifyTime(this, new LocalDb.LocalMapStore("msg_switch").getInt("learn_notify_time", 2100));
	}
}
