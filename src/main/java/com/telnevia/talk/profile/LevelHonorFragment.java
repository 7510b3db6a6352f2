/*
 * Shows the signed-in user's level card, a table of level thresholds and a three-per-row grid of
 * nine honors, all inside one ListView through a ListCoordinator. onCreateView builds the row
 * adapters once, then loadHonors sends a single request. onResponse fills the shared honors,
 * levels, userLevel and matchRate fields and calls rebuildList, which rewrites the coordinator's
 * id list in display order. Inner holders read those outer fields directly, so they must be filled
 * before the list is rebuilt. Tapping an honor cell opens a dialog; a failed load shows a retry
 * panel that sends the request again.
 */
package com.telnevia.talk.profile;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.HonorResp.HonorBean;
import com.telnevia.talk.bean.acc.HonorResp.LevelBean;
import com.telnevia.talk.bean.acc.HonorResp.UserLevelBean;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.home.SingleViewAdapter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;

import app.adapter.BaseListAdapter;
import app.adapter.DividerAdapter;
import app.adapter.ListCoordinator;
import app.drawable.BarDrawable;
import app.frame.Analytics;
import app.frame.ClickGuard;
import app.frame.JsonUtils;
import app.frame.Closeables.AppHolder;
import app.frame.Closeables.ViewHelper;
import app.util.PropertyCache;

import java.util.ArrayList;

public class LevelHonorFragment extends BaseTitleFragment implements
		RequestBuilder.RequestListener, RequestBuilder.RequestCallback {

	/******************* data value ********************************/
	private static final String PAGE_TAG = "tj_level_honor";
	/**
	 * Request and dialog ids are offsets from this base: the honor dialog uses 3601 and the load
	 * request uses 3602.
	 */
	public static final int REQ_BASE = 3600;
	private static final int REQ_HIDE_DIALOG = REQ_BASE + 1;
	private static final int REQ_LOAD_HONOR = REQ_BASE + 2;

	/********************* ui *****************************/
	private ListView listView;// mLv
	private View errorView;
	/**
	 * Combines the header, section-title, level, divider and honor adapters; rebuildList decides
	 * which of their rows appear and in what order.
	 */
	private ListCoordinator mergeAdapter;
	private DividerAdapter borderAdapter;
	private UserHeaderHolder userHeader;
	private SectionHeaders sectionHeaders;
	private LevelListAdapter levelList;
	private HonorGridAdapter honorGrid;
	/******************** model ****************************/
	private UserBean user;
	/**
	 * Index 0 is a title row built in onResponse, not server data; LevelItemHolder styles it
	 * differently.
	 */
	private ArrayList<LevelBean> levels;// 等級表
	private ArrayList<HonorBean> honors;// 成就
	private ClickGuard clickGuard;
	private Context context;
	/**
	 * Stays null until a response arrives, and bindUser leaves the header unbound while it is
	 * null.
	 */
	private UserLevelBean userLevel;// 我的等級
	/**
	 * Shown unchanged in the header's defeat text.
	 */
	private String matchRate;

	/******************** fragment imp *******************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflation, request and click guard are created only once; later calls return the same
		// view, so the request is not sent again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_base_listview, container,
					false);
			context = this.getContext();
			setTitles("返回", "我的等级和成就", null);
			setPageName("我的等级和成就详情");
			Analytics.onEvent(PAGE_TAG, "页面进入");
			// Must run before loadHonors, because it creates the lists and adapters that
			// onResponse and rebuildList use.
			initViews();
			loadHonors();
			clickGuard = new ClickGuard();
		}
		return rootView;
	}

	/************************ private method ****************************/
	private void initViews() {
		listView = (ListView) findView(R.id.mLv);
		// merge
		mergeAdapter = new ListCoordinator();
		userHeader = new UserHeaderHolder();
		sectionHeaders = new SectionHeaders();
		levelList = new LevelListAdapter();
		honorGrid = new HonorGridAdapter();
		borderAdapter = new DividerAdapter();
		// The order of these drawables matters: rebuildList refers to them as itemId(0) and
		// itemId(1).
		borderAdapter.addItem(new BarDrawable.EdgeBarDrawable().setBands(0xffebebeb,
				AppHolder.dpToPx(0.5f), AppHolder.dpToPx(0.5f)).configure(0xffcccdcf,
				AppHolder.dpToPx(10.0f)));
		borderAdapter.addItem(new BarDrawable().configure(0xffebebeb,
				AppHolder.dpToPx(0.5f)));
		// merge
		mergeAdapter.addAdapter(userHeader.headerInfo);
		mergeAdapter.addAdapter(sectionHeaders.expHeaderInfo);
		mergeAdapter.addAdapter(sectionHeaders.levelHeaderInfo);
		mergeAdapter.addAdapter(levelList);
		mergeAdapter.addAdapter(borderAdapter);
		mergeAdapter.addAdapter(honorGrid);

		listView.setDivider(null);// 字传入null是去除分隔线(取巧的方法)
		listView.setAdapter(mergeAdapter);

		// The cached session user supplies the avatar and nickname for the header.
		user = UserKeys.UserSession.getUser();
		levels = new ArrayList<LevelBean>();
		honors = new ArrayList<HonorBean>();
	}

	private void loadHonors() {
		// Offline, the retry panel is shown and no request is sent; tapping it runs this method
		// again.
		if (!NetUtil.checkNet(getContext())) {
			showNetError();
		} else {
			showLoading(true);
			// Responses and errors come back to onResponse and onRequestError, matched by
			// REQ_LOAD_HONOR.
			new RequestBuilder().setUrl(ApiUrls.getAchievementListUrl).setRequestId(REQ_LOAD_HONOR)
					.setListener(this).send((Object) this);// 提交请求
		}
	}

	private void rebuildList() {
		mergeAdapter.clear();
		// The coordinator's own id list is filled in place; each id stands for one row, in display
		// order.
		ArrayList<Long> ids = mergeAdapter.getItems();
		userHeader.addHeaderId(ids, user, userLevel);
		// Appends, in order: user header, thick bar, level title, level rows, thick bar, honor
		// title, thin bar, honor rows.
		ids.add(borderAdapter.itemId(0));
		// Section 0 is levelHeaderInfo, whose text is "等级说明"; section 1 is expHeaderInfo with
		// "徽章成就".
		sectionHeaders.addHeaderId(ids, 0);
		levelList.addItems(ids, levels, null);
		ids.add(borderAdapter.itemId(0));
		sectionHeaders.addHeaderId(ids, 1);
		ids.add(borderAdapter.itemId(1));
		honorGrid.addItems(ids, honors, null);
		mergeAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:// 点击返回
			Analytics.onEvent(PAGE_TAG, "返回");
			close(true);
			break;
		// Hides the retry panel before reloading so the loading state shows instead.
		case R.id.mRlNetError:// 刷新网络
			errorView.setVisibility(View.GONE);
			loadHonors();
			break;
		// Closes the honor dialog that showHonorDialog opened under REQ_HIDE_DIALOG.
		case R.id.mBtnHideCancle:
			dismissDialog(REQ_HIDE_DIALOG);
			break;
		default:// 父类
			super.onClick(v);
			break;
		}
	}

	/************************* notifications ****************************/
	@Override
	public boolean onResponse(String json, ResponseData data) {
		hideLoading();// 关闭进度
		switch (data.requestId) {
		case REQ_LOAD_HONOR:
			// The nine keys are read in a fixed order, and the position of each key picks its icon
			// and colour. For example, "sport" sits at index 7, so it gets icon_achievement08 and
			// honor_08. A null entry leaves its grid cell hidden.
			honors.clear();
			// 九种成就
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "kyds" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "qiangpo" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "guoguan" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "life" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "technology" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "travel" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "business" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "sport" }));
			honors.add(data.getObject(HonorBean.class, new String[] { "res", "media" }));
			// 等级表
			levels.clear();
			// The list is cleared first so a repeated load does not duplicate rows; the title row
			// always goes first, even when the server list is missing.
			final ArrayList<LevelBean> tmpLevels = data.getList(LevelBean.class,
					"res", "empiricList");
			LevelBean levelBean = new LevelBean();
			levelBean.level = "级别";
			levelBean.exp = "经验值";
			levels.add(levelBean);
			if (tmpLevels != null) {
				levels.addAll(tmpLevels);
			}
			// 用户level
			userLevel = data.getObject(UserLevelBean.class, new String[] { "res", "userEmpiricLevel" });
			// All fields are set before rebuildList because the header binding reads userLevel and
			// matchRate.
			matchRate = data.getString("res", "matchRate");
			rebuildList();
			// Only a non-empty server level list is written, as JSON, to the "levellist" property
			// cache; the title row is not included.
			if (tmpLevels != null && tmpLevels.size() != 0) {
				final PropertyCache cache = new PropertyCache(
						AppCore.getContext(), "levellist", true);
				cache.put("levellist", (Object) JsonUtils.toJson(tmpLevels));
				cache.save();
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public void onRequestError(int reqCode, int respCode,
			String errorMessage, Throwable e) {
		hideLoading();// 关闭进度
		switch (reqCode) {
		// A failed honor load shows the retry panel; other request ids only get a toast, with
		// "查询失败" when the message is empty.
		case REQ_LOAD_HONOR:
			showNetError();
			break;
		default:
			showToast(TextUtils.isEmpty(errorMessage) ? "查询失败"
					: errorMessage);
			break;
		}
	}

	/************************** inner class *************************/
	private class UserHeaderHolder {
		/**
		 * Adapter that contributes exactly one row: the inflated header view.
		 */
		SingleViewAdapter headerInfo;
		RecycleImageView avatarView;// riv_avatar
		TextView nameView;// tv_name
		TextView levelView;// tv_level
		TextView expView;// tv_exp
		TextView defeatView;// tv_defeat
		ProgressBar levelBar;// pb_level
		DisplayImageOptions avatarOptions;

		public UserHeaderHolder() {
			final View view = LayoutInflater
					.from(LevelHonorFragment.this.getContext())
					.inflate(R.layout.layout_level_honor_header, null);
			headerInfo = new SingleViewAdapter(view);
			bindViews(view);
			avatarOptions = ImageLoaderHelper.buildOptions(
					R.drawable.bg_nologin_person,
					AppHolder.dpToPx(75.0f));
		}

		/**
		 * Appends row 0 of the header adapter and binds the current data into the same view each
		 * time the list is rebuilt.
		 */
		public void addHeaderId(ArrayList<Long> ids, UserBean user,
				UserLevelBean userLevel) {
			ids.add(ListCoordinator.makeId(headerInfo.adapterId, 0));
			bindUser(user, userLevel);
		}

		private void bindViews(View view) {
			// 1. bind views
			avatarView = (RecycleImageView) view
					.findViewById(R.id.riv_avatar);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			levelView = (TextView) view.findViewById(R.id.tv_level);
			expView = (TextView) view.findViewById(R.id.tv_exp);
			defeatView = (TextView) view.findViewById(R.id.tv_defeat);
			levelBar = (ProgressBar) view.findViewById(R.id.pb_level);
		}

		private void bindUser(UserBean user, UserLevelBean userLevel) {
			// Before the response arrives, the header keeps its inflated defaults.
			if (userLevel == null) {
				return;
			}
			avatarView.init(user.avatar, avatarOptions);
			nameView.setText(user.nickName);
			levelView.setText(userLevel.currLevel);
			expView.setText("经验值："
					+ userLevel.currEmpiricValue + "/"
					+ userLevel.nextEmpiricValue);
			defeatView.setText(matchRate);
			// The float cast makes this a real division: 150 of 300 gives 0.5, and the bar shows
			// 50 out of 100.
			float ex = (float) userLevel.currEmpiricValue
					/ userLevel.nextEmpiricValue;
			levelBar.setProgress((int) (ex * 100));
		}
	}

	/**
	 * Builds the two section titles in code and wraps each one as a single-row adapter.
	 */
	private class SectionHeaders {
		TextView levelHeader;
		TextView expHeader;
		SingleViewAdapter levelHeaderInfo;
		SingleViewAdapter expHeaderInfo;

		public SectionHeaders() {
			levelHeader = createHeaderText(0);
			expHeader = createHeaderText(1);
			levelHeaderInfo = new SingleViewAdapter(levelHeader);
			expHeaderInfo = new SingleViewAdapter(expHeader);
		}

		/**
		 * Each title is 45dp tall with 12dp left padding and grey 15sp text; section 0 says "等级说明"
		 * and any other value says "徽章成就".
		 */
		private TextView createHeaderText(int sec) {
			final TextView view = new TextView(context);
			final AbsListView.LayoutParams aLp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AppHolder.dpToPx(45.0f));
			view.setPadding(AppHolder.dpToPx(12.0f), 0, 0, 0);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setLayoutParams(aLp);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			view.setTextColor(0xff777777);
			view.setText(sec == 0 ? "等级说明" : "徽章成就");
			return view;
		}

		/**
		 * Any section other than 0 selects expHeaderInfo.
		 */
		public void addHeaderId(ArrayList<Long> ids, int section) {
			ids.add(ListCoordinator.makeId(section == 0 ? levelHeaderInfo.adapterId
					: expHeaderInfo.adapterId, 0));
		}
	}

	/**
	 * Rows are bound from the outer levels list, not from this adapter's items, so the position is
	 * checked against levels.
	 */
	private class LevelListAdapter extends BaseListAdapter<LevelBean> {
		public LevelListAdapter() {
			items = new ArrayList<LevelBean>();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LevelItemHolder holder;
			// A recycled row reuses the holder stored in its tag and skips the findViewById
			// lookups.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_level_list, parent, false);
				holder = new LevelItemHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (LevelItemHolder) convertView.getTag();
			}
			if (levels != null && position >= 0 && position < levels.size()) {
				holder.bindLevel(position);
			}
			return convertView;
		}

		private class LevelItemHolder {
			TextView levelText;// tv_level
			TextView expText;// tv_exp
			View rowBackground; // ll

			private void bindViews(View view) {
				levelText = (TextView) view.findViewById(R.id.tv_level);
				expText = (TextView) view.findViewById(R.id.tv_exp);
				rowBackground = view.findViewById(R.id.ll);
			}

			/**
			 * Row 0 is the title row in 14sp dark text on green. Later rows use 13sp grey text on
			 * alternating backgrounds: row 1 is light grey, row 2 white, row 3 light grey.
			 */
			private void bindLevel(int position) {
				levelText.setText(levels.get(position).level);
				expText.setText(levels.get(position).exp);
				final int c2 = 0xff333333, c3 = 0xff999999, c4 = 0xffc5ee96, c5 = 0xfff8f8f8, c6 = 0xffffffff;
				if (position == 0) {
					levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					expText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
					levelText.setTextColor(c2);
					expText.setTextColor(c2);
					rowBackground.setBackgroundColor(c4);
				} else {
					levelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					expText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					levelText.setTextColor(c3);
					expText.setTextColor(c3);
					if (((position - 1) % 2) == 0) {
						rowBackground.setBackgroundColor(c5);
					} else {
						rowBackground.setBackgroundColor(c6);
					}
				}
			}

		}
	}

	/**
	 * Each list row holds three honors side by side.
	 */
	private class HonorGridAdapter extends BaseListAdapter<HonorBean> {
		public HonorGridAdapter() {
			items = new ArrayList<HonorBean>();
		}

		/**
		 * Nine colours for the progress bars, indexed by absolute honor index, parallel to
		 * iconResIds and the nine keys read in onResponse.
		 */
		private int[] colorResIds = new int[] { R.color.honor_01,
				R.color.honor_02, R.color.honor_03, R.color.honor_04,
				R.color.honor_05, R.color.honor_06, R.color.honor_07,
				R.color.honor_08, R.color.honor_09 };

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			HonorItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_honor_3_in_line, parent, false);
				holder = new HonorItemHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (HonorItemHolder) convertView.getTag();
			}
			holder.bindRow(position);
			return convertView;
		}

		/**
		 * Row count is the ceiling of items/3: 9 honors make 3 rows, 10 make 4, and 0 makes none.
		 */
		@Override
		public void addItems(ArrayList<Long> ids, ArrayList<HonorBean> items,
				Long extra) {
			// three honors per row
			int cs = (items.size() + 2) / 3;
			for (int i = 0; i < cs; i++) {
				ids.add(itemId(i));
			}
			this.items.addAll(items);
		}

		/**
		 * Binds one three-cell row; the same holder and its arrays are reused as the row is
		 * recycled.
		 */
		private class HonorItemHolder implements View.OnClickListener {

			/**
			 * Per-bind scratch of the up to three honors shown in this row.
			 */
			HonorBean[] cellHonors;// 一行成就
			// cell
			TextView name0, name1, name2;
			TextView level0, level1, level2;
			ImageView icon0, icon1, icon2;
			ProgressBar bar0, bar1, bar2;
			View row0, row1, row2;
			/**
			 * Parallel arrays indexed by cell number 0 to 2, so bindCell handles all three cells
			 * with one code path.
			 */
			View[] rowViews;
			TextView[] levelTexts;
			TextView[] nameTexts;
			ProgressBar[] progressBars;
			ImageView[] iconViews;

			private void bindViews(View layout) {
				level0 = (TextView) layout.findViewById(R.id.tv_level0);
				level1 = (TextView) layout.findViewById(R.id.tv_level1);
				level2 = (TextView) layout.findViewById(R.id.tv_level2);

				name0 = (TextView) layout.findViewById(R.id.tv_name0);
				name1 = (TextView) layout.findViewById(R.id.tv_name1);
				name2 = (TextView) layout.findViewById(R.id.tv_name2);

				icon0 = (ImageView) layout.findViewById(R.id.iv_icon0);
				icon1 = (ImageView) layout.findViewById(R.id.iv_icon1);
				icon2 = (ImageView) layout.findViewById(R.id.iv_icon2);

				bar0 = (ProgressBar) layout.findViewById(R.id.pb0);
				bar1 = (ProgressBar) layout.findViewById(R.id.pb1);
				bar2 = (ProgressBar) layout.findViewById(R.id.pb2);

				row0 = layout.findViewById(R.id.rl0);
				row1 = layout.findViewById(R.id.rl1);
				row2 = layout.findViewById(R.id.rl2);

				rowViews = new View[] { row0, row1, row2 };
				levelTexts = new TextView[] { level0, level1, level2 };
				nameTexts = new TextView[] { name0, name1, name2 };
				progressBars = new ProgressBar[] { bar0, bar1, bar2 };
				iconViews = new ImageView[] { icon0, icon1, icon2 };

				cellHonors = new HonorBean[3];

				// All three cells share this listener and tell each other apart by view id.
				row0.setOnClickListener(this);
				row1.setOnClickListener(this);
				row2.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// Taps that come too fast in succession are ignored so a dialog is not opened
				// twice.
				if (clickGuard.isFastClick()) {
					return;
				}
				switch (v.getId()) {
				case R.id.rl0:
				case R.id.rl1:
				case R.id.rl2:
					// bindCell stores the honor in the cell's tag; a hidden cell has a null tag
					// and opens nothing.
					HonorBean hb = (HonorBean) v.getTag();
					if (hb != null) {
						showHonorDialog(hb);
					}
					break;
				default:
					break;
				}
			}

			private void bindRow(int position) {
				// Position is a row index, and row p covers honors 3p to 3p+2. A row is bound only
				// when index 3p+2 is inside items; with nine honors, row 2 passes because 8 < 9.
				if (position < 0 || position * 3 + 2 >= items.size()) {
					return;
				}

				cellHonors[0] = honors.get(position * 3);
				if (honors.size() > position * 3) {
					cellHonors[1] = honors.get(position * 3 + 1);
				} else {
					cellHonors[1] = null;
				}
				if (honors.size() > position * 3 + 1) {
					cellHonors[2] = honors.get(position * 3 + 2);
				} else {
					cellHonors[2] = null;
				}

				bindCell(0, position * 3);
				bindCell(1, position * 3 + 1);
				bindCell(2, position * 3 + 2);
			}

			/**
			 * The cell number picks the views, and the index is the absolute honor index used for
			 * the icon and colour arrays.
			 */
			private void bindCell(int cell, int index) {
				HonorBean b = cellHonors[cell];
				View row = rowViews[cell];
				// The tag is set even when null, so a recycled cell does not keep a stale honor
				// for onClick.
				row.setTag(b);
				if (b == null) {
					row.setVisibility(View.GONE);
					return;
				} else {
					row.setVisibility(View.VISIBLE);
				}

				TextView levelText = levelTexts[cell];
				TextView nameText = nameTexts[cell];
				ImageView iconView = iconViews[cell];
				ProgressBar progressBar = progressBars[cell];

				// Level "0" marks an honor not yet reached: generic icon, an empty bar, and the
				// level text is cleared.
				if ("0".equals(b.level)) {
					levelText.setText("");
					iconView.setImageResource(R.drawable.icon_achievement_normal);
					nameText.setText(b.name);
					progressBar.setMax(100);
					progressBar.setProgress(0);
				} else {
					// A reached honor shows its own icon and colour, and the bar shows rate as a
					// percentage; a rate of 0.37 gives 37.
					levelText.setText("Lv." + b.level);
					nameText.setText(b.name);
					iconView.setImageResource(iconResIds[index]);
					applyProgressColor(index, progressBar);
					progressBar.setMax(100);
					progressBar.setProgress((int) (100 * b.rate));
				}
			}

			/**
			 * The first call on a bar replaces its progress layer with a ProgressClipDrawable
			 * around a mutated copy of progress_progress. mutate keeps the colour change from
			 * reaching other users of that drawable. Later calls on the same recycled bar find the
			 * wrapper by type and just recolour its base.
			 */
			private void applyProgressColor(int i, ProgressBar progressBar) {
				LayerDrawable ld = (LayerDrawable) progressBar
						.getProgressDrawable();
				GradientDrawable gd = null;
				final Drawable layer = ld.findDrawableByLayerId(android.R.id.progress);
				if (layer != null && layer instanceof ProgressClipDrawable) {
					gd = ((ProgressClipDrawable) layer).base;
				} else {
					gd = (GradientDrawable) context.getResources().getDrawable(
							R.drawable.progress_progress).mutate();
					ld.setDrawableByLayerId(
							android.R.id.progress,
							new ProgressClipDrawable(gd, Gravity.LEFT, ClipDrawable.HORIZONTAL));
				}
				// The colour is looked up by honor index, so honor 0 uses honor_01.
				gd.setColor(ViewHelper.getColor(progressBar,
						colorResIds[i]));
			}

			/**
			 * Keeps a reference to the wrapped GradientDrawable, so applyProgressColor can
			 * recolour it and can recognise its own layer by type.
			 */
			private class ProgressClipDrawable extends ClipDrawable {
				GradientDrawable base;

				private ProgressClipDrawable(GradientDrawable drawable,
						int gravity, int orientation) {
					super(drawable, gravity, orientation);
					base = drawable;
				}
			}
		}

		/**
		 * Nine icons indexed by absolute honor index; unreached honors use the generic icon
		 * instead.
		 */
		private int[] iconResIds = new int[] { R.drawable.icon_achievement01,
				R.drawable.icon_achievement02, R.drawable.icon_achievement03,
				R.drawable.icon_achievement04, R.drawable.icon_achievement05,
				R.drawable.icon_achievement06, R.drawable.icon_achievement07,
				R.drawable.icon_achievement08, R.drawable.icon_achievement09 };

	}

	private void showNetError() {
		// The panel is inflated and attached once, below the title bar; later calls only make it
		// visible again.
		if (errorView == null) {
			errorView = LayoutInflater.from(getContext()).inflate(
					R.layout.common_network_error, (ViewGroup) rootView, false);
			errorView.findViewById(R.id.mRlNetError).setOnClickListener(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			// Layout params for a RelativeLayout, which rootView is expected to be.
			lp.addRule(RelativeLayout.BELOW, R.id.RlTitle);
			((ViewGroup) rootView).addView(errorView, lp);
		}
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the dialog from the honor's name and msg, and shows it under REQ_HIDE_DIALOG so the
	 * cancel click in onClick can dismiss it.
	 */
	private void showHonorDialog(HonorBean hb) {
		View dialogView = View.inflate(getActivity(),
				R.layout.dialog_honor_hide, null);
		TextView mTvTitle = (TextView) dialogView.findViewById(R.id.mTvTitle);
		TextView mTvContent = (TextView) dialogView
				.findViewById(R.id.mTvContent);
		mTvTitle.setText(hb.name);
		mTvContent.setText(hb.msg);
		showDialog(REQ_HIDE_DIALOG, dialogView, false, R.style.SpecialDialog);
	}

}
