package com.telnevia.talk.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.ContactsContract;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.ext.frame.ExecutorProvider;
import app.frame.ActivityHost;

/**
 * Reads the phone's contacts on the worker thread and sends the page message `what` with the
 * JSON text [{"name":..,"phone":..}] as obj; arg 1 when the contacts can't be read.
 */
public class ContactPhoneCollector implements Runnable {
	private final ActivityHost host;
	private final int what;

	public ContactPhoneCollector(ActivityHost host, int what) {
		this.host = host;
		this.what = what;
	}

	public void start() {
		new Handler(ExecutorProvider.getWorkerLooper()).post(this);
	}

	@Override
	public void run() {
		JSONArray list = new JSONArray();
		int failed = 0;
		Cursor c = null;
		try {
			ContentResolver resolver = host.getActivity().getContentResolver();
			c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
					null, null, null);
			while (c != null && c.moveToNext()) {
				String phone = c.getString(1);
				if (phone == null)
					continue;
				JSONObject item = new JSONObject();
				item.put("name", c.getString(0));
				item.put("phone", phone.replaceAll("[^0-9]", ""));
				list.add(item);
			}
		} catch (RuntimeException e) {
			// No permission, or the page has gone.
			failed = 1;
		} finally {
			if (c != null)
				c.close();
		}
		host.sendMessage(what, failed, list.toJSONString(), 0);
	}
}
