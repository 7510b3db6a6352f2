/*
 * Shows one class: a header with cover, title, time and completion percent, and two swipeable
 * pages listing the class's lessons that have not ended and those that have ended. Each page is a
 * ListView inside its own RelativeLayout. onCreateView builds the views once and sends the
 * class-info request and both list requests. onResponse and onRequestError route each reply by its
 * request id: they refill the shared item lists, or switch in empty and error overlays that are
 * created on first use. Row clicks come back to onClick, which enters a classroom, opens a replay
 * video or asks for make-up lessons; applyEnabled blocks a second make-up query until a reply, an
 * error or the dialog turns it back on.
 */
package com.telnevia.talk.openclass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.LessonListClassBean;
import com.telnevia.talk.bean.openclass.TimeTableBean;
import com.telnevia.talk.bean.openclass.TutorLessonBean;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.home.SpecialExplainFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.player.VideoAct;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.view.RecycleImageView;
import app.frame.Analytics;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Closeables.AppHolder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The fragment is its own pager listener, click listener and request listener, so every row
 * button, overlay and request reply ends up in the methods below.
 */
public class BuyRecordFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, ParamKeys, RequestBuilder.RequestListener2{
	
	public static final int BUY_RECORD_REQUEST = 7600;
	/**
	 * 课程信息
	 */
	private static final int CLASS_INFO_REQUEST = 7601;
	/**
	 * 未结束课程列表
	 */
	private static final int NOT_END_LIST_REQUEST = 7602;
	/**
	 * 已结束课程列表
	 */
	private static final int END_LIST_REQUEST = 7603;
	/**
	 * 申请补课
	 */
	private static final int MAKEUP_REQUEST = 7604;
	/**
	 * 补课弹出对话框
	 */
	private static final int END_DIALOG_ID = 8100;
	
	private String classId;
	private RecycleImageView coverView;
	private TextView titleText;
	private TextView timeText;
	private TextView progressText;
	private ProgressBar progressBar;
	private TextView notEndTab;
	private TextView endTab;
	private View notEndIndicator;
	private View endIndicator;
	private ViewPager pager;
	private static final String STAT_PAGE = "tj_buyrecord";
	private DisplayImageOptions coverOptions;
	private Context context;
	private ListView notEndList;
	private ListView endList;
	/**
	 * Each adapter keeps a reference to one of these lists from the moment it is built. The lists
	 * are therefore cleared and refilled in place and never replaced with new lists.
	 */
	private ArrayList<TimeTableBean> notEndItems;
	private ArrayList<TimeTableBean> endItems;
	private ClassListAdapter notEndAdapter;
	private ClassListAdapter endAdapter;
	/**
	 * Index 0 holds the not-ended page and index 1 the ended page. The pager shows these same
	 * instances, and the empty and error overlays are added into them on top of the list.
	 */
	private RelativeLayout[] pageViews;
	/**
	 * These overlays stay null until showEmptyView or showNetError first needs them; each one is
	 * created at most once and after that only shown or hidden.
	 */
	private View notEndErrorView;
	private View endErrorView;
	private View notEndEmptyView;
	private View endEmptyView;
	/**
	 * 准备申请的补课条目
	 */
	private TimeTableBean selectedBean;
	/**
	 * 申请补课按钮是否可点击
	 */
	private boolean applyEnabled = true;
	
	/**
	 * The window is half-open. With start 1000 and end 2000, a current time of 1000 gives true and
	 * 2000 gives false.
	 */
	public static boolean isWithin(long start, long end) {
		long curTime = System.currentTimeMillis();
		return start <= curTime && curTime < end;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across view recreation, so the views, adapters and first requests are
		// set up only the first time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_my_class_table, container, false);
			
			Bundle args = getArguments();
			String title = null;
			if (args != null) {
				classId = args.getString("id");
				title = args.getString("data");
			}
			if (title == null) {
				title = "班课";
			}
			setTitles("返回", title, "");
			setLeftIcon(R.drawable.icon_hide);
			
			context = getContext();
			
			// The same 3 dp padding is passed for all four sides of the cover image options.
			int padding = AppHolder.dpToPx(3.0f);
			coverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round, padding, padding, padding, padding);
			coverView = (RecycleImageView) findView(R.id.riv_cover);
			titleText = (TextView) findView(R.id.tv_class_title);
			timeText = (TextView) findView(R.id.tv_time);
			progressText = (TextView) findView(R.id.tv_progress);
			progressBar = (ProgressBar) findView(R.id.pb_progress);
			notEndTab = (TextView) findView(R.id.tv_not_end);
			endTab = (TextView) findView(R.id.tv_end);
			notEndIndicator = findView(R.id.v_indicator_0);
			endIndicator = findView(R.id.v_indicator_1);
			pager = (ViewPager) findView(R.id.vp);
			pager.setOnPageChangeListener(this);
			
			notEndItems = new ArrayList<TimeTableBean>();
			endItems = new ArrayList<TimeTableBean>();
			
			notEndList = new ListView(context);
			notEndList.setDivider(null);
			// notEndItems and endItems must already exist here, because the adapter constructor
			// stores the list reference. If it were built earlier, items would stay null and the
			// list would always be empty.
			notEndAdapter = new ClassListAdapter(false);
			notEndList.setAdapter(notEndAdapter);
			
			endList = new ListView(context);
			endList.setDivider(null);
			endAdapter =new ClassListAdapter(true);
			endList.setAdapter(endAdapter);
			
			pageViews = new RelativeLayout[2];
			pageViews[0] = new RelativeLayout(context);
			// -1 is MATCH_PARENT, so each list fills its page container in both directions.
			pageViews[0].addView(notEndList, -1, -1);
			pageViews[1] = new RelativeLayout(context);
			pageViews[1].addView(endList, -1, -1);
			ClassPagerAdapter pagerAdapter = new ClassPagerAdapter();
			pager.setAdapter(pagerAdapter);
			
			// Without a class id no request is sent from here, and the header keeps its layout
			// defaults.
			if (!TextUtils.isEmpty(classId)) {
				loadClassInfo();
				loadTimeTable(false);
				loadTimeTable(true);
			}
			
			// Event 8902 is handled in onEvent, which requests both timetable lists again. That
			// call does not check classId.
			sendMessage(8902, 0, null, 0);
		}
		return rootView;
	}

	/**
	 * 获取班课信息
	 */
	private void loadClassInfo() {
		new RequestBuilder().setRequestId(CLASS_INFO_REQUEST).setUrl(ApiUrls.getClassInfoUrl)
			.addParam("classId", classId).setListener(this).send(this);
	}
	
	/**
	 * 获取课表
	 * @param isEnd 是否已结束课程
	 */
	private void loadTimeTable(boolean isEnd) {
		// isEnd travels as 1 or 0. The two request ids let the two replies, which have the same
		// shape, land in separate cases of onResponse.
		new RequestBuilder().setRequestId(isEnd ? END_LIST_REQUEST : NOT_END_LIST_REQUEST).setUrl(ApiUrls.getClassTimeTableUrl)
			.addParam("isEnd", isEnd ? 1 : 0).addParam("classId", classId).setListener(this).send(this);
	}
	
	@Override
	public boolean onResponse(String ref, ResponseData data) {
		// Runs for every reply, including the make-up query, whose loading indicator was started
		// in onClick.
		hideLoading();
		
		switch (data.requestId) {
		case CLASS_INFO_REQUEST:
			LessonListClassBean bean = data.getObject(LessonListClassBean.class, "res", "classInfo");
			if (bean != null) {
				coverView.init(bean.cover, coverOptions);
				titleText.setText(bean.name);
				timeText.setText(bean.classTime);				
				// Integer division rounds down. For example, 3 complete of 8 gives 300 / 8 = 37. A
				// total of 0 gives 0 and avoids division by zero, and 0 shows the "not started"
				// text instead of a percent.
				int percent = bean.progressTotal == 0 ? 0 : bean.progressComplete * 100 / bean.progressTotal;
				progressBar.setProgress(percent);
				if (percent == 0) {
					progressText.setText("课程未开始");
				} else {
					progressText.setText("已完成" + percent + "%");
				}
			}
			break;
		case NOT_END_LIST_REQUEST:
			ArrayList<TimeTableBean> nendlist = data.getList(TimeTableBean.class, "res", "classTimeTable");
			notEndItems.clear();
			// Refills the list the adapter already holds; a new list object would not reach the
			// adapter.
			notEndItems.addAll(nendlist);
			notEndAdapter.notifyDataSetChanged();
			// Made visible again because showNetError leaves the list INVISIBLE after an earlier
			// failure.
			notEndList.setVisibility(View.VISIBLE);
			if (notEndErrorView != null) {
				notEndErrorView.setVisibility(View.INVISIBLE);
			}
			// The empty view is shown for an empty result and hidden for a non-empty one.
			if (notEndItems.size() == 0) {
				showEmptyView(0);
			} else if (notEndEmptyView != null) {
				notEndEmptyView.setVisibility(View.GONE);
			}
			break;
		case END_LIST_REQUEST:
			ArrayList<TimeTableBean> endlist = data.getList(TimeTableBean.class, "res", "classTimeTable");
			endItems.clear();
			// Same in-place refill as the not-ended case, for the list shared with endAdapter.
			endItems.addAll(endlist);
			endAdapter.notifyDataSetChanged();
			endList.setVisibility(View.VISIBLE);
			if (endErrorView != null) {
				endErrorView.setVisibility(View.INVISIBLE);
			}
			if (endItems.size() == 0) {
				showEmptyView(1);
			} else if (endEmptyView != null) {
				endEmptyView.setVisibility(View.GONE);
			}
			break;
		case MAKEUP_REQUEST:
			// A missing or empty lesson list opens the dialog with the server's message. Otherwise
			// the lessons and the selected lesson id go to the tutor page, and selectedBean must
			// still be the row tapped in onClick.
			ArrayList<TutorLessonBean> lessons = data.getList(TutorLessonBean.class, "res", "lessonList");
			if (lessons == null || lessons.isEmpty()) {
				showEndDialog(data.getMessage());
			} else {
				// 跳转外教找位界面
				new ActivityLauncher(this, new TutorLessonFragment())
					.put("data", lessons).put("id", selectedBean.lessonId).start();
				applyEnabled = true;
			}
			break;
		}
		return false;
	}

	@Override
	public void onRequestError(int reqId, int status, String msg, Throwable error) {
		// A failed class-info request has no case here, so the header keeps whatever it showed
		// before.
		switch (reqId) {
		case NOT_END_LIST_REQUEST:
			showNetError(0);
			break;
		case END_LIST_REQUEST:
			showNetError(1);
			break;
		case MAKEUP_REQUEST:
			showToast("查询失败，请稍后重试");
			applyEnabled = true;
			break;
		}
	}

	@Override
	public void onEvent(int reqID, int what, Object obj) {
		switch (reqID) {
		case 8902:
			loadTimeTable(false);
			loadTimeTable(true);
			break;
		default:
			super.onEvent(reqID, what, obj);
			break;
		}
	}
	
	/**
	 * 申请补课时，若无相应外教时，
	 * 弹出对话框提示当前时间段无纺外教
	 */
	private void showEndDialog(String content) {
		// The right button carries selectedBean as its tag, so the mTvRight case in onClick can
		// open that lesson's replay. The left button only closes the dialog.
		View dialogView = View.inflate(getContext(), R.layout.dialog_buy_record_end_class, null);
		View leftButton = dialogView.findViewById(R.id.mTvLeft);
		leftButton.setOnClickListener(this);
		View rightButton = dialogView.findViewById(R.id.mTvRight);
		rightButton.setOnClickListener(this);
		rightButton.setTag(selectedBean);
		
		TextView contentText = (TextView) dialogView.findViewById(R.id.tv_content);
		contentText.setText(content);
		
		showDialog(END_DIALOG_ID, dialogView, true, R.style.SpecialDialog);
		
		// 点击按钮后，按钮恢复可点击状态
		applyEnabled = true;
	}	
		
	/**
	 * Index 0 is the not-ended page and 1 the ended page; any other index does nothing. Only the
	 * not-ended empty view shows the go-buy button, and the lists themselves stay visible under
	 * it.
	 */
	private void showEmptyView(int index) {
		if (index == 0) {
			if (notEndErrorView != null) {
				notEndErrorView.setVisibility(View.GONE);
			}
			if(notEndEmptyView == null){
				// rootView is passed only so the inflated layout gets layout params. attachToRoot
				// is false because the view is then added to the page container.
				notEndEmptyView = LayoutInflater.from(getContext()).inflate(
						R.layout.frag_buy_record_empty_list, (ViewGroup) rootView, false);
				TextView notice = (TextView) notEndEmptyView.findViewById(R.id.mTvNetError);
				TextView goBuy = (TextView) notEndEmptyView.findViewById(R.id.mTvGoBuy);
				notice.setText("课程已结束，去购买新课程吧~");
				goBuy.setVisibility(View.VISIBLE);
				goBuy.setOnClickListener(this);
				pageViews[0].addView(notEndEmptyView);
			} else {
				notEndEmptyView.setVisibility(View.VISIBLE);
			}
		} else if (index == 1) {
			if (endErrorView != null) {
				endErrorView.setVisibility(View.GONE);
			}
			if(endEmptyView == null){
				endEmptyView = LayoutInflater.from(getContext()).inflate(
						R.layout.frag_buy_record_empty_list, (ViewGroup) rootView, false);
				TextView notice = (TextView) endEmptyView.findViewById(R.id.mTvNetError);
				notice.setText("暂无已结束课程哦~");
				pageViews[1].addView(endEmptyView);
			} else {
				endEmptyView.setVisibility(View.VISIBLE);
			}
		} 
	}
	
	/**
	 * The list is hidden with INVISIBLE and any empty view is hidden. The retry area is tagged
	 * with the index, so the mRlNetError case in onClick reloads only the page that failed.
	 */
	private void showNetError(int index) {
		if (index == 0) {
			if (notEndEmptyView != null) {
				notEndEmptyView.setVisibility(View.GONE);
			}
			notEndList.setVisibility(View.INVISIBLE);
			if (notEndErrorView == null) {
				notEndErrorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
				notEndErrorView.findViewById(R.id.mRlNetError).setTag(index);
				pageViews[0].addView(notEndErrorView);
			} else {
				notEndErrorView.setVisibility(View.VISIBLE);
			}
		} else if (index == 1) {
			if (endEmptyView != null) {
				endEmptyView.setVisibility(View.GONE);
			}
			endList.setVisibility(View.INVISIBLE);
			if (endErrorView == null) {
				endErrorView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
				endErrorView.findViewById(R.id.mRlNetError).setTag(index);
				pageViews[1].addView(endErrorView);
			} else {
				endErrorView.setVisibility(View.VISIBLE);
			}
		} 
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// The selected tab gets the darker text color and a visible indicator; the other tab gets
		// the lighter color and a hidden indicator.
		notEndTab.setTextColor(arg0 == 0 ? 0xff333333 : 0xff777777);
		notEndIndicator.setVisibility(arg0 == 0 ? View.VISIBLE : View.INVISIBLE);
		endTab.setTextColor(arg0 == 1 ? 0xff333333 : 0xff777777);
		endIndicator.setVisibility(arg0 == 1 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}
	
	/**
	 * The two pages are fixed views. instantiateItem adds the prebuilt container and returns it as
	 * its key, and destroyItem only detaches it, so lists and overlays keep their state while
	 * swiped away.
	 */
	private class ClassPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The key returned by instantiateItem is the page view itself, so a plain identity
			// check is enough.
			return arg0 == arg1;
		}
		
		@Override
		public int getCount() {
			return pageViews.length;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews[position]);
			return pageViews[position];
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageViews[position]);
		}
		
	}
	
	/**
	 * endMode selects which shared list the adapter reads and how its rows are bound.
	 */
	class ClassListAdapter extends BaseAdapter {
		
		private static final int MAX_ITEMS = 5;
		private boolean endMode;
		private ArrayList<TimeTableBean> items;

		private ClassListAdapter(boolean end) {
			endMode = end;
			items = end ? endItems : notEndItems;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse the holder stored in the view tag, so bindItem must set every
			// view that can differ between rows.
			ClassItemHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_over_class_list, parent, false);
				holder = new ClassItemHolder();
				holder.bindViews(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ClassItemHolder) convertView.getTag();
			}
			holder.bindItem(endMode, position);
			return convertView;
		}
		
		class ClassItemHolder {
			private TextView dayText;
			private TextView timeText;
			private TextView titleText;
			private TextView teacherText;
			private TextView applyText;
			private TextView enterButton;
			private TextView anotherTimeText;
			ImageView liveIcon; // 直播icon
			private View lineUp;
			private View lineDown;
			private View tutorTag;
			private View divider;
			private View rootView;
			/**
			 * Holds the bean of the last row this holder bound, and that bean is then tagged onto
			 * the buttons.
			 */
			private TimeTableBean bean;
			private final int orangeColor = Color.rgb(0xff, 0x82, 0x00);
			private final int grayColor = Color.rgb(0x99, 0x99, 0x99);
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy/M/d E HH:mm");

			private ClassItemHolder() {
			}

			private void bindViews(View convertView) {
				dayText = (TextView) convertView.findViewById(R.id.tv_day);
				timeText = (TextView) convertView.findViewById(R.id.tv_time);
				titleText = (TextView) convertView.findViewById(R.id.tv_title);
				teacherText = (TextView) convertView.findViewById(R.id.tv_teacher);
				applyText = (TextView) convertView.findViewById(R.id.tv_apply);
				enterButton = (TextView) convertView.findViewById(R.id.tv_enter);
				anotherTimeText = (TextView) convertView.findViewById(R.id.tv_another_time);
				liveIcon = (ImageView) convertView.findViewById(R.id.iv_live);
				lineUp = convertView.findViewById(R.id.v_line_up);
				lineDown = convertView.findViewById(R.id.v_line_down);
				tutorTag = convertView.findViewById(R.id.iv_tutor_tag);
				divider = convertView.findViewById(R.id.v_divider);
				rootView = convertView.findViewById(R.id.rl_root);
			}
			
			/**
			 * An out-of-range position returns early, and the row keeps its previous content.
			 */
			private void bindItem(boolean end, int position) {
				if (!end) {
					if (position < 0 || position >= notEndItems.size()) {
						return;
					}
					bean = notEndItems.get(position);
				} else {
					if (position < 0 || position >= endItems.size()) {
						return;
					}
					bean = endItems.get(position);
				}
				// The first row hides the upper timeline segment. The last row hides the lower
				// segment and the divider.
				if (position == 0) {
					lineUp.setVisibility(View.GONE);
				} else {
					lineUp.setVisibility(View.VISIBLE);
				}
				if ((!endMode && position == notEndItems.size() - 1) || (endMode && position == endItems.size() - 1)) {
					lineDown.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
				} else {
					lineDown.setVisibility(View.VISIBLE);
					divider.setVisibility(View.VISIBLE);
				}
				
				if (!end) {
					// Only not-ended rows make the whole row clickable; the bean is stored under
					// key_bean for the rl_root case in onClick.
					rootView.setTag(R.id.key_bean, bean);
					rootView.setOnClickListener(BuyRecordFragment.this);
					
					titleText.setText(bean.nameCn);
					teacherText.setText("主讲：" + bean.teacherName);
					
					// The formatted text must split on spaces into at least three parts. The first
					// part, with its colons removed, becomes the day and the third part becomes
					// the time.
					String[] day_time = DateFormatter.formatChatTime(bean.startTimeL, System.currentTimeMillis()).split(" ");
					String day = day_time[0].replace(":", "");
					String time = day_time[2];
					dayText.setText(day);
					timeText.setText(time);
					
					anotherTimeText.setVisibility(View.GONE);
					
					if (bean.status != 5) {
						tutorTag.setVisibility(View.GONE);
					} else {
						tutorTag.setVisibility(View.VISIBLE);
					}
					
					// During the lesson window the button reads "enter classroom" and the live
					// icon animates. Below API 21 the start is posted 50 ms later through a
					// LiveIconStarter instead of being run at once.
					if (isWithin(bean.startTimeL, bean.endTimeL)) {
						enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow);
						enterButton.setTextColor(Color.WHITE);
						enterButton.setText("进入教室");
						liveIcon.setVisibility(View.VISIBLE);
						if (Build.VERSION.SDK_INT < 21) {
							sendMessage(MSG_RUN, 0, new LiveIconStarter(this), 50);
						} else {
							AnimationHelper.start(liveIcon);
						}
					} else {
						enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_yellow_white);
						enterButton.setTextColor(0xffff8200);
						enterButton.setText("预习");
						liveIcon.setVisibility(View.INVISIBLE);
						AnimationHelper.stop(liveIcon);
					}
				} else {
					// Ended rows clear the row listener, because a recycled row may still carry
					// one from a not-ended binding.
					rootView.setOnClickListener(null);
					
					titleText.setText(bean.nameCn);
					teacherText.setText("主讲：" + bean.teacherName);
					String[] day_time = DateFormatter.formatChatTime(bean.startTimeL, System.currentTimeMillis()).split(" ");
					String day = day_time[0].replace(":", "");
					String time = day_time[2];
					dayText.setText(day);
					timeText.setText(time);
					applyText.setText("申请补课");
					enterButton.setText("回 看");
					// lookBack changes only how the button looks; openReplay checks it again
					// before playing anything.
					if (bean.lookBack) {
						enterButton.setTextColor(orangeColor);
						enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_solid_white);
					} else {
						enterButton.setTextColor(grayColor);
						enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_solid_white_stroke_gray);
					}
						
					// The apply text shows only for status 4.
					applyText.setVisibility(bean.status == 4 ? View.VISIBLE : View.GONE);
					if (bean.tutorLessonStartTime != null && !bean.tutorLessonStartTime.isEmpty()) {
						anotherTimeText.setVisibility(View.VISIBLE);
						// End text keeps only the last five characters, so a start of "…19:00" and
						// an end of "…20:00" read "…19:00-20:00". A parse failure hides the line.
						try {
							// 补课起始时间
							Date startTime = dateFormat.parse(bean.tutorLessonStartTime);
							String timeStartText = shortDateFormat.format(startTime);
							
							// 补课结束时间
							Date endTime = dateFormat.parse(bean.tutorLessonEndTime);
							String timeEndText = shortDateFormat.format(endTime);
							timeEndText = timeEndText.substring(timeEndText.length() - 5, timeEndText.length());
							
							String time2 = timeStartText + "-" + timeEndText;
							anotherTimeText.setText("补课时间：" + time2);
						} catch (Exception e) {
							e.printStackTrace();
							anotherTimeText.setVisibility(View.GONE);
						}
					} else {
						anotherTimeText.setVisibility(View.GONE);
					}
					applyText.setTag(bean);
					applyText.setOnClickListener(BuyRecordFragment.this);
				}
				// The lower connector is 64 dp when the make-up time line is visible and 42 dp
				// otherwise, so it spans the taller row.
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lineDown.getLayoutParams();
				params.height = anotherTimeText.getVisibility() == View.VISIBLE ? 
						AppHolder.dpToPx(64.0f) : AppHolder.dpToPx(42.0f);
				lineDown.setLayoutParams(params);
				enterButton.setTag(bean);
				// The mode is stored beside the bean so the tv_enter case in onClick can tell
				// whether to enter a classroom or open a replay.
				enterButton.setTag(R.id.local_id, endMode);
				enterButton.setOnClickListener(BuyRecordFragment.this);
			}
		}
	}

	/**
	 * Rows, dialog buttons and overlays are all told apart by view id here; ids not listed fall
	 * through to the base class.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right:
			Analytics.onEvent(STAT_PAGE, "帮助");
			new ActivityLauncher(this, new SpecialExplainFragment())
				.put("k_explain", 4).start();
			break;
		case R.id.mTvLeft:
			dismissDialog(END_DIALOG_ID);
			applyEnabled = true;
			break;
		case R.id.mTvRight:
			TimeTableBean bean = (TimeTableBean) v.getTag();
			if (bean != null) {
				openReplay(bean);
			}
			break;
		case R.id.mRlNetError:
			// The tag is the Integer index set in showNetError.
			int index = (Integer) v.getTag();
			if (index == 0) {
				loadTimeTable(false);
			} else if (index == 1) {
				loadTimeTable(true);
			}
			break;
		case R.id.mTvGoBuy:
			Analytics.onEvent(STAT_PAGE, "现在就去");
			pushFragment(new GoodsListFragment(), 2);
			break;
		case R.id.tv_not_end:
			if (pager.getCurrentItem() != 0) {
				pager.setCurrentItem(0, true);
			}
			break;
		case R.id.tv_end:
			if (pager.getCurrentItem() != 1) {
				pager.setCurrentItem(1, true);
			}
			break;
		case R.id.rl_root:
			// The bean variable declared in the mTvRight case is reused here, since every case of
			// a switch shares one scope.
			bean = (TimeTableBean) v.getTag(R.id.key_bean);
			Analytics.onEvent(STAT_PAGE, "进入教室");
			if (bean != null) {
				new ActivityLauncher(this, new SetEnglishNameFragment())
					.put("data", bean.payClass2Msg(null)).start();
			}
			break;
		case R.id.tv_enter:
			boolean end = (Boolean) v.getTag(R.id.local_id);
			bean = (TimeTableBean) v.getTag();
			if (bean != null) {
				if (!end) {
					Analytics.onEvent(STAT_PAGE, "进入教室");
					new ActivityLauncher(this, new SetEnglishNameFragment())
						.put("data", bean.payClass2Msg(null)).start();
				} else {
					openReplay(bean);
				}
			}
			break;
		case R.id.tv_apply:
			// The flag is cleared as the query is sent and set again by the reply, by an error or
			// by the dialog, so a repeated tap meanwhile is ignored.
			if (applyEnabled) {
				selectedBean = (TimeTableBean) v.getTag();
				Analytics.onEvent(STAT_PAGE, "申请补课");
				new RequestBuilder().setRequestId(MAKEUP_REQUEST).setUrl(ApiUrls.getTutorLessonListUrl)
					.addParam("lessonId", selectedBean.lessonId).setListener(this).send(this);
				applyEnabled = false;
				showLoading(true);
			}
			break;
		default:
			super.onClick(v);
			break;
		}
	}
	
	/**
	 * The network is checked first, then whether a replay exists and has a video id. The end
	 * dialog is closed before playback, in case the call came from its right button.
	 */
	private void openReplay(TimeTableBean bean) {
		Analytics.onEvent(STAT_PAGE, "回看");
		if (!NetUtil.checkNet(context)) {
			showToast("请检查您的网络");
		} else if(!bean.lookBack || bean.ccVideoId == null || bean.ccVideoId.isEmpty()) {
			showToast("该课程暂无回看视频");
		} else {
			dismissDialog(END_DIALOG_ID);
			Intent intent = new Intent(getContext(), VideoAct.class);
			intent.putExtra("key_video_source", bean.ccVideoId);
			intent.putExtra("key_video_title", bean.nameCn);
			startActivity(intent);
		}
	}

}
