/*
 * Decides which one-off dialogs to show on entering the home screen and renders them in one dialog
 * fragment driven by a bit mask. showHomeDialogs combines an update flag from computeVersionFlag
 * and a rating flag from computeScoreFlag. Both of those persist counters in LocalDb stores. With
 * neither flag set, it falls back to showFloatLayer, which shows a float-layer dialog at most once
 * per day. onCreateView picks one view by flag priority, update before rating, and dismissWithFlag
 * clears the handled bit and pushes a fresh instance for any bit still set, so combined flags are
 * shown one after another.
 */
package com.telnevia.talk.home2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.acc.IDailyRequest;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.openclass.PayWebFragment;
import com.telnevia.talk.service.LocalService;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.IntentUtils;
import com.talk51.afast.view.RecycleImageView;

import app.database.LocalDb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.JsonUtils;
import app.frame.Closeables.ViewHelper;

public class HomeDialogFragment extends ActivityHost implements View.OnClickListener {
	/**
	 * Bit flags combined into the "type" argument; FLAG_UPDATE and FLAG_SCORE can be set together,
	 * while FLAG_FLOAT_LAYER is only passed alone.
	 */
	public static final int FLAG_UPDATE = 1;
	public static final int FLAG_SCORE = 1 << 1;
	public static final int FLAG_FLOAT_LAYER = 1 << 8;
	public static final int BASE_CODE = 5100;
	
	/**
	 * True only when every bit of flag is set, e.g. hasFlag(3, FLAG_SCORE) is (3 & 2) == 2, true.
	 */
	public static boolean hasFlag(int dialogType, int flag) {
		return (dialogType & flag) == flag;
	}

	/**
	 * Returns the mask with flag's bits removed, e.g. clearFlag(3, FLAG_UPDATE) gives 2.
	 */
	public static int clearFlag(int dialogType, int flag) {
		return dialogType & (~flag);
	}

	/**
	 * Compares dot-separated numeric components pairwise up to the shorter length and decides at
	 * the first difference: current 2.3.1 against online 2.4 gives 4 > 3, true, while equal
	 * prefixes such as 2.3 against 2.3.1 end the loop and give false.
	 */
	public static boolean isNewerVersion(String current, String online) {
		// An empty version on either side counts as an update being available.
		if (TextUtils.isEmpty(online) || TextUtils.isEmpty(current)) {
			return true;
		}
		String[] cur = current.split("[.]");
		String[] onl = online.split("[.]");
		int length = cur.length > onl.length ? onl.length : cur.length;
		try {
			for (int i = 0; i < length; i++) {
				int now = Integer.parseInt(cur[i]);
				int new1 = Integer.parseInt(onl[i]);
				// When the online part is lower, the result depends only on whether the current
				// part exceeds 900, e.g. current 3.2 against online 3.1 gives false.
				if (new1 > now) {
					return true;
				} else if (new1 < now)
					return now > 900;
			}
		} catch (Exception e) {
			// A non-numeric component aborts the comparison and the method falls through to false.
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns FLAG_UPDATE when version info with a version string and a download URL exists and is
	 * newer than the running app; with checkForScore the result is further throttled by a
	 * persisted counter.
	 */
	public static int computeVersionFlag(boolean checkForScore) {
		final IDailyRequest.Ver ver = TimeUtil.getVersionInfo();
		if (null == ver || TextUtils.isEmpty(ver.ver) //
				|| TextUtils.isEmpty(ver.downUrl)//
				|| !isNewerVersion(AppHolder.versionName, ver.ver)) {
			return 0;
		}
		if (checkForScore) {
			LocalDb.LocalMapStore values = new LocalDb.LocalMapStore("version");
			String lastTime = values.getString("");
			int count = values.getInt("times");
			// The counter continues only while the stored version equals the online one; any other
			// stored value restarts it from zero.
			if (!TextUtils.isEmpty(lastTime) && lastTime.equals(ver.ver)) {
				values.remove("");
			} else {// 重新计数
				values.putString("", ver.ver);
				count = 0;
			}
			// The counter maps 0 or 4 to 1 and n to n + 1 otherwise, e.g. 3 becomes 4 and 4
			// becomes 1; only a new count of 1 lets the flag through.
			if (count == 0 || count == 4) {
				count = 1;
			} else
				count += 1;
			values.putInt("times", count);
			values.commit(false);
			if (count > 1) {
				return 0;
			}
		}
		return FLAG_UPDATE;
	}

	/**
	 * Returns FLAG_SCORE when the incremented stored count is 3 or a multiple of 6, e.g. a stored
	 * 5 becomes 6 and triggers the dialog.
	 */
	private static int computeScoreFlag() {
		LocalDb.LocalMapStore values = new LocalDb.LocalMapStore("appscore");
		String lastTime = values.getString("");
		int count = values.getInt("count");
		String version = AppHolder.versionName;
		// A stored version different from the running one restarts the count at zero.
		if (null != lastTime && lastTime.equals(version)) {
			values.remove("");
		} else {// 重新计数
			values.putString("", version);
			count = 0;
		}
		// A negative count surviving the check above, as onClick writes after rating or declining,
		// leaves the store unchanged and yields 0.
		if (count >= 0) {
			values.putInt("count", count + 1);
			values.commit(false);
			if (count + 1 == 3 || (count + 1) % 6 == 0) {
				return FLAG_SCORE;
			}
		}
		return 0;
	}

	/**
	 * The bitwise OR evaluates both checks every time, so each advances its own stored counter;
	 * the float layer is offered only when neither flag is set.
	 */
	public static void showHomeDialogs(ActivityHost activity) {
		int dialogType = computeVersionFlag(true) | computeScoreFlag();
		if (dialogType == 0) {
			showFloatLayer(activity);
		} else {
			activity.pushFragment(newInstance(dialogType, activity), 3);
		}
	}

	private static HomeDialogFragment newInstance(int dialogType, ActivityHost activity) {
		HomeDialogFragment dialog = new HomeDialogFragment();
		Bundle args;
		// When called from a dialog being dismissed, that dialog's own argument Bundle is reused
		// and only "type" is overwritten, so its other arguments carry over.
		if (activity instanceof HomeDialogFragment) {
			args = activity.getArguments();
		} else
			args = new Bundle();
		args.putInt("type", dialogType);
		dialog.setArguments(args);
		return dialog;
	}
	
	private int dialogType = 0;
	private String statKey = "";

	/**
	 * The stored day is updated only after a layer with a web URL was parsed and pushed, so
	 * missing or unusable content is checked again on the next call.
	 */
	public static void showFloatLayer(ActivityHost activity) {
		LocalDb.LocalMapStore section = new LocalDb.LocalMapStore("homeFloatLayer");
		int date = section.getInt("date");
		int currentDate = TimeUtil.currentDay();
		if (date != currentDate) {
			String content = section.getString("homeFloatLayer");
			if (!TextUtils.isEmpty(content)) {
				IDailyRequest.HomeFloatLayer layer = JsonUtils.fromJson(content, IDailyRequest.HomeFloatLayer.class);
				if (null != layer && !TextUtils.isEmpty(layer.webUrl)) {
					activity.pushFragment(newInstance(FLAG_FLOAT_LAYER, activity), 3);
					section.putInt("date", currentDate);
					section.commit(false);
				}
			}
		}
	}

	/**
	 * Parsed again in onCreateView from the same stored JSON; onClick reads its webUrl and title.
	 */
	private IDailyRequest.HomeFloatLayer floatLayer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are built once; a recreated view returns the existing rootView.
		if (rootView == null) {
			dialogType = getArguments().getInt("type");
			setPageName("首页评分和新版本弹框");
			// Update wins when both bits are set; the rating view follows after dismissWithFlag
			// clears FLAG_UPDATE.
			if (hasFlag(dialogType, FLAG_UPDATE)) {
				initVersionView(inflater);
			} else if (hasFlag(dialogType, FLAG_SCORE)) {
				initScoreView(inflater);
			} else if (dialogType == FLAG_FLOAT_LAYER) {
				// The float layer requires the type to equal the flag exactly, and the stored JSON
				// is re-read because the layer parsed in showFloatLayer is not kept.
				LocalDb.LocalMapStore section = new LocalDb.LocalMapStore("homeFloatLayer");
				String content = section.getString("homeFloatLayer");
				floatLayer = JsonUtils.fromJson(content, IDailyRequest.HomeFloatLayer.class);
				if (null == floatLayer || TextUtils.isEmpty(floatLayer.webUrl)) {
					close(false);
				} else initFloatLayerView(inflater);
			} else {
				// No view is inflated for any other type; the dialog closes straight away.
				close(false);
			}
		}
		return rootView;
	}

	private void initVersionView(LayoutInflater inflater) {
		// Relies on version info still being present, as computeVersionFlag required before
		// setting FLAG_UPDATE.
		IDailyRequest.Ver ver = TimeUtil.getVersionInfo();
		rootView = inflater.inflate(R.layout.frag_new_version, null);
		ViewHelper.setText(rootView, R.id.mTvContent, TextUtils.isEmpty(ver.tips) ? "" : ver.tips);
		ViewHelper.setText(rootView, R.id.mTvTitle, ver.ver + "");
	}

	private void initScoreView(LayoutInflater inflater) {
		rootView = inflater.inflate(R.layout.frag_score_market, null);
	}

	private void initFloatLayerView(LayoutInflater inflater) {
		Analytics.onEvent(statKey, "");
		rootView = inflater.inflate(R.layout.frag_home_layer, null);
		RecycleImageView imageView = (RecycleImageView) rootView.findViewById(R.id.iv_content);
		// Rounds all four image corners by 15 dp converted to pixels.
		int radius = AppHolder.dpToPx(15.0F);
		DisplayImageOptions imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_float_layer_default, radius, radius, radius, radius);
		imageView.init(floatLayer.imageUrl, imageOptions);
	}

	@Override
	public boolean isDialog() {
		return true;
	}

	@Override
	public void onClick(View view) {
		// The update and grade cases have no break, so they also run the dismiss of the case that
		// follows them.
		switch (view.getId()) {
		case R.id.mBtnUpdate:
			// Starts LocalService with cmdid 2, then falls through to dismiss the update dialog.
			getActivity().startService(new Intent(getActivity(), LocalService.class).putExtra("cmdid", 2));
		case R.id.mBtnCancel:
			dismissWithFlag(FLAG_UPDATE);
			break;

		case R.id.iv_close:
			Analytics.onEvent(statKey, "");
			close(true);
			break;
		case R.id.iv_content:
			Analytics.onEvent(statKey, "");
			String url = floatLayer.webUrl;
			// An empty URL leaves the dialog open.
			if(!TextUtils.isEmpty(url)) {
				PayWebFragment.openUrl(getContext(), url, TextUtils.isEmpty(floatLayer.title) ? "" : floatLayer.title);
				close(true);
			}
			break;
		case R.id.mBtnGrade:
			// Storing -1 as the "appscore" count makes computeScoreFlag skip further rating
			// prompts; then falls through to dismiss.
			IntentUtils.startScore(getActivity());
			// 赞后不再询问
			LocalDb.LocalValues.putInt("appscore", "count", -1);
		case R.id.mBtnAfter:
			dismissWithFlag(FLAG_SCORE);
			break;
		// Storing -2 likewise stops rating prompts before dismissing.
		case R.id.mBtnReject:
			// 弃评后不再询问
			LocalDb.LocalValues.putInt("appscore", "count", -2);
			dismissWithFlag(FLAG_SCORE);
			break;
		}
	}

	/**
	 * Closes this dialog and, if bits remain, pushes a new instance for them, e.g. type 3 after
	 * the update is dismissed leaves 2 and the rating dialog follows.
	 */
	private void dismissWithFlag(int dialogFlag) {
		close(false);
		dialogType = clearFlag(dialogType, dialogFlag);
		if (dialogType != 0) {
			pushFragment(newInstance(dialogType, this), 3);
		}
	}
}
