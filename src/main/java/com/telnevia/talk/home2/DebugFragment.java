package com.telnevia.talk.home2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.AppConfig;

import app.database.LocalDb.LocalMapStore;
import app.frame.Closeables.ViewHelper;

/**
 * The debug page (settings, only with the "debug" setting): the switches of the "debug" store
 * that other pages read, each with its values (a fixed location, an open class id or type, a
 * fixed exercise score, the lesson guide every time). Saved on leaving.
 */
public class DebugFragment extends BaseTitleFragment {
	/** A switch key, then the keys of its values. */
	private static final String[][] SWITCHES = { { "isLocation", "latitude", "longitude" }, { "isOpenClass", "classID" },
			{ "isClassType", "classType" }, { "enable", "score" }, { "isLessonGuide" } };
	private final LocalMapStore store = new LocalMapStore("debug");
	private CheckBox[] checks = new CheckBox[SWITCHES.length];
	private EditText[][] values = new EditText[SWITCHES.length][];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_debug, null);
			setTitles("返回", "调试", null);
			ViewHelper.setText(rootView, R.id.mTvServer, AppConfig.serverUrl);
			LinearLayout list = (LinearLayout) rootView.findViewById(R.id.mLlDebug);
			for (int i = 0; i < SWITCHES.length; i++) {
				String[] keys = SWITCHES[i];
				checks[i] = new CheckBox(rootView.getContext());
				checks[i].setText(keys[0]);
				checks[i].setChecked(store.contains(keys[0]));
				list.addView(checks[i]);
				values[i] = new EditText[keys.length - 1];
				for (int k = 1; k < keys.length; k++) {
					EditText edit = new EditText(rootView.getContext());
					edit.setHint(keys[k]);
					edit.setText(store.getString(keys[k]));
					list.addView(edit);
					values[i][k - 1] = edit;
				}
			}
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		for (int i = 0; i < SWITCHES.length; i++) {
			String[] keys = SWITCHES[i];
			for (String key : keys)
				store.remove(key);
			if (!checks[i].isChecked())
				continue;
			store.putBoolean(keys[0], true);
			for (int k = 1; k < keys.length; k++) {
				String text = values[i][k - 1].getText().toString().trim();
				if (!text.isEmpty())
					store.putString(keys[k], text);
			}
		}
		store.commit(false);
		super.onDestroyView();
	}
}
