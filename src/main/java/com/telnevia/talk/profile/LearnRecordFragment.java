/*
 * Shows a learning-record screen: a ring whose fill level reflects progress, three counters, and a
 * horizontally scrolling line chart of seconds studied per day. onCreateView binds views and
 * paints, then either requests records or, with no network, posts MSG_RELOAD so an empty state is
 * drawn. A successful response goes through showRecords, which builds label, divider and
 * BarDrawable segment views from the barWidth, barPadding and pixelsPerSecond fields. Then
 * showDropImage plays a water-drop frame animation, drops it to the ring's fill height, and hands
 * a spindrift animation to LevelProgress. Bar geometry depends on MSG_MEASURE having set the size
 * fields before rows are laid out.
 */
package com.telnevia.talk.profile;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.LearnRecordList;
import com.telnevia.talk.drawable.LevelProgress;
import com.telnevia.talk.home.SpecialExplainFragment;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.dashe.tallkk.R;
import com.talk51.afast.utils.NetUtil;

import app.frame.ActivityHost.ActivityLauncher;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 学习记录
 */
public class LearnRecordFragment extends BaseTitleFragment implements
		RequestBuilder.RequestListener2, ApiCallback {
	public static final int PAGE_SIZE_LIMIT = 100 * 47;

	private static final int MSG_MEASURE = 301;// 测量历史记录视图
	private static final int MSG_RELOAD = 302;// 重刷选择条件中的元素

	private static final String WEEK_NAMES[] = new String[] { "星期日", "星期一",
			"星期二", "星期三", "星期四", "星期五", "星期六" };

	/**
	 * Resolved in initPaints; BarDrawable reads these at draw time to build fresh gradients.
	 */
	private int grayColor;
	private int redColor;
	private int yellowColor;
	private int transparentColor;

	// 今日学多少（分钟）
	private TextView todayValueView = null;
	// 学习多少（min）
	private TextView totalValueView = null;
	// 持续多少（day）
	private TextView continueValueView = null;
	// 円グラフ
	private ImageView levelImageView = null;
	// 落ちるAnimView
	ImageView dropImageView = null;
	// 历史记录
	private RelativeLayout historyLayout = null;
	// 円グラフ
	RelativeLayout roundLevelLayout = null;
	// 暂无数据布局
	private RelativeLayout noDataLayout = null;
	// 滚动区域布局
	private RelativeLayout scrollContainer = null;
	// 分割线布局
	private RelativeLayout lineLayout = null;
	// 文字布局
	private RelativeLayout textLayout = null;
	// 滚动视图
	HorizontalScrollView scrollView = null;

	/**
	 * Reassigned from getActivity() on every onCreateView call, even when the cached rootView is
	 * reused.
	 */
	private Context context = null;

	/**
	 * Yellow and gray paint solid segments and dots, the two gradient paints draw segments with
	 * one zero end, and areaPaint gets a new shader on every draw.
	 */
	private Paint yellowPaint;
	private Paint grayPaint;
	private Paint upGradientPaint;
	private Paint downGradientPaint;
	private Paint areaPaint;

	/**
	 * Receives one BarDrawable view per pair of consecutive days; its measured height sets the
	 * vertical scale in updateScale.
	 */
	private LinearLayout dataLayout;

	// 円グラフ処理
	private LevelProgress levelProgress = new LevelProgress();

	// 浪花Animation处理
	AnimationDrawable spindriftAnimation = null;

	/**
	 * Final vertical delta of the drop animation, computed in animateDrop.
	 */
	private int dropTargetY;

	/**
	 * Vertical chart scale; 4 until updateScale replaces it with the usable data height divided by
	 * the largest day's seconds.
	 */
	private double pixelsPerSecond = 4d;

	/**
	 * Running left margin of the next day column in textLayout and lineLayout; zeroed by
	 * resetViews and advanced by barWidth per column.
	 */
	private int barOffsetX = 0;
	/**
	 * Stay 0 until the MSG_MEASURE handler scales them by display density.
	 */
	private int barWidth = 0;
	private int barStrokeWidth = 8;
	private int barPadding = 0;

	private class FrameAnimStarter implements Runnable {
		@Override
		public void run() {
			startFrameAnimation(dropImageView);
		}
	};

	private class DropAnimStarter implements Runnable {
		@Override
		public void run() {
			animateDrop();
		}
	};

	/**
	 * Sums every frame's duration so the drop starts after one pass of the frame animation, e.g.
	 * five 100 ms frames delay animateDrop by 500 ms.
	 */
	private void startFrameAnimation(ImageView imageView) {
		AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
		anim.start();
		int iDuration = 0;
		for (int i = 0; i < anim.getNumberOfFrames(); i++) {
			iDuration += anim.getDuration(i);
		}
		log("duration >>> " + iDuration);
		// 帧动画播放完后开始下落
		new Handler().postDelayed(new DropAnimStarter(), iDuration);
	}

	/**
	 * Keeps the animation so onAnimationEnd can cancel it, dropping the fillAfter transform before
	 * the image is removed.
	 */
	private class DropAnimListener implements Animation.AnimationListener {
		final TranslateAnimation animation;

		DropAnimListener(TranslateAnimation animation) {
			this.animation = animation;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			log("移动动画开始 >>> ");
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			log("移动动画结束 >>> ");
			this.animation.cancel();
			dropImageView.setImageResource(android.R.color.transparent);
			dropImageView.setVisibility(View.INVISIBLE);
			// Removing the view lets the next showDropImage add a fresh drop instead of stacking
			// on an old one.
			roundLevelLayout.removeView(dropImageView);

			playSpindrift();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Only the first creation inflates and loads; later calls return the cached view without a
		// new request.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_learn_record, null);
			setTitles(getString(R.string.back),
					getString(R.string.learn_history_title), null);
			setLeftIcon(R.drawable.icon_hide);

			initViews();
			initPaints();
			checkNetAndLoad();
			setPageName("学习记录页面");
		} 
		return rootView;
	}

	@Override
	public boolean onResponse(String url, final ResponseData data) {
		hideLoading();
		LearnRecordList learnRecord = data.getObject(LearnRecordList.class,
				new String[] { "res" });
		if (learnRecord == null) {// 数据为空，请求错误
			showToast("查询失败");
			return false;
		} else {
			showRecords(learnRecord);
			showDropImage();
		}
		return true;
	}

	@Override
	public void onRequestError(int requestId, int error, String desc,
			Throwable t) {
		hideLoading();
		// Uses the server-side message when ResponseData supplies one, falling back to the generic
		// failure text.
		showToast(ResponseData.errorMessage(error, desc, "查询失败"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The right title button opens SpecialExplainFragment with k_explain set to 1; every
			// other id goes to the base class.
			case R.id.right :// 提示
				new ActivityLauncher(this,
						new SpecialExplainFragment()).put("k_explain", 1).start();
				break;
			default :
				super.onClick(view);
				break;
		}
	}

	// 请求历史记录数据
	private void requestLearnRecord() {
		// The loading indicator is cleared in onResponse or onRequestError.
		showLoading(true);
		new RequestBuilder().setListener(this)
				.setUrl(ApiUrls.getLearningRecordUrl).send((Object) this);
		
	}

	/**
	 * 显示扩散图片
	 */
	private void showDropImage() {
		// Loaded anew on each call; playSpindrift consumes it once and then nulls it.
		spindriftAnimation = (AnimationDrawable) this.getResources().getDrawable(R.drawable.animation_list_spindrift);

		dropImageView = new ImageView(context);
		dropImageView.setImageResource(R.drawable.animation_list_water);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Starts the drop at the top edge of the ring's drawing area, matching the padding that
		// animateDrop uses as its start delta.
		params.topMargin = levelProgress.getPadding();
		dropImageView.setLayoutParams(params);

		roundLevelLayout.addView(dropImageView);
		dropImageView.postDelayed(new FrameAnimStarter(), 200);
	}

	/**
	 * Level runs 0 to 10000. Example: measured height 300, padding 20 gives a 260 px inner height;
	 * level 5000 gives a 130 px fill, so dropTargetY = 260 − 130 = 130, then minus half of a 40 px
	 * drop gives 110.
	 */
	final void animateDrop() {
		int height = (levelImageView.getMeasuredHeight() - levelProgress
				.getPadding() * 2);
		int level = levelProgress.getLevel();
		height = level * height / 10000;

		dropTargetY = levelImageView.getMeasuredHeight() - levelProgress.getPadding()
				* 2 - height;

		log("height - dHeight >>> "
				+ (levelImageView.getMeasuredHeight() - levelProgress.getPadding() * 2 - height)
				+ "  dHeight >>> " + height + "  level >>> " + level);

		// 移動
		dropTargetY -= dropImageView.getMeasuredHeight() / 2;

		TranslateAnimation animation = new TranslateAnimation(0, 0,
				levelProgress.getPadding(), dropTargetY);
		animation.setDuration(500);
		animation.setRepeatCount(0);
		animation.setFillAfter(true);
		animation.setInterpolator(new AccelerateInterpolator());
		dropImageView.startAnimation(animation);
		// Attached on the same thread right after startAnimation, before the first animated frame
		// is drawn, so the end callback still arrives.
		animation.setAnimationListener(new DropAnimListener(animation));
	}

	final void playSpindrift() {
		// The null check plus reset means each showDropImage plays the spindrift at most once.
		if (spindriftAnimation != null) {
			levelProgress.setAnimationDrawable(spindriftAnimation);
			spindriftAnimation.start();
			spindriftAnimation = null;
		}
	}

	@SuppressWarnings("deprecation")
	private void showRecords(LearnRecordList records) {
		// Clears old columns and counters first, so repeated calls don't stack views.
		resetViews();
		if (records != null) {
			setTotalValue(records.times);
			setContinueValue(records.days);
			// A total below 1 is forced to 1 so the cur/total ratio never divides by zero.
			if (records.total < 1) {
				records.total = 1;
			}
			setLevel((double) records.cur / records.total);
		}

		if (records == null || records.perDay == null
				|| records.perDay.length == 0) {
			scrollContainer.setVisibility(View.GONE);
			noDataLayout.setVisibility(View.VISIBLE);
		} else {// 有记录
			scrollContainer.setVisibility(View.VISIBLE);
			noDataLayout.setVisibility(View.GONE);

			// 最后一个是今天
			setTodayValue(records.perDay[records.perDay.length - 1].seconds / 60);

			int max_sec = 1;
			for (int i = 0, count = records.perDay.length; i < count; i++) {
				if (records.perDay[i].seconds > max_sec) {
					max_sec = records.perDay[i].seconds;
				}
			}

			// The 30-second floor caps the scale; with a 180 px usable height the largest scale is
			// 180/30 = 6 px per second, while a 3600 s day gives 0.05.
			if (max_sec < 30) {
				max_sec = 30;
			}

			updateScale(max_sec);

			// The first segment view starts at the centre of column 0 minus barPadding; each later
			// one gets a −2·barPadding margin. Each view is barWidth + 2·barPadding wide, so this
			// keeps a pitch of barWidth and BarDrawable's inset endpoints land on successive
			// column centres.
			int ltmarg = barWidth / 2 - barPadding;
			// −1.0 means "no previous day", so segment views are created only from the second day
			// on, each joining the previous height sl to the current sr.
			double sl = -1.0;
			Date d = new Date();
			int i = 0;
			for (;i < records.perDay.length;i++) {
				double sr = addDayColumn(records.perDay[i].seconds,
						records.perDay[i].date, d);

				if (sl != -1.0) {
					View v = new View(context);
					v.setBackgroundDrawable(new BarDrawable(sl, sr));

					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							barWidth + (barPadding * 2),
							LinearLayout.LayoutParams.MATCH_PARENT);
					lp.leftMargin = ltmarg;
					ltmarg = -barPadding * 2;

					v.setLayoutParams(lp);
					dataLayout.addView(v);
				}
				sl = sr;
			}

			// 如果只有一天
			if (records.perDay.length == 1) {
				// With a single day there is no pair to join, so an end value of −1.0 makes
				// BarDrawable draw only the dot.
				View v = new View(context);
				v.setBackgroundDrawable(new BarDrawable(sl, -1.0));

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						barWidth + (barPadding * 2),
						LinearLayout.LayoutParams.MATCH_PARENT);
				lp.leftMargin = ltmarg;
				v.setLayoutParams(lp);
				dataLayout.addView(v);
			}

			// resetViews removed these children; re-adding them in this order stacks dividers
			// under segments under labels.
			historyLayout.addView(lineLayout);
			historyLayout.addView(dataLayout);
			historyLayout.addView(textLayout);

			// 补空数据
			if (i < 7) {
				SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
				Date d1 = new Date();
				for (; i < 7; i++) {
					d1.setTime(d1.getTime() + 24 * 60 * 60 * 1000);
					addDayColumn(0, sf.format(d1), d);
				}
			}

			// Posted so the scroll runs after the new columns have been laid out.
			scrollView.post(new ScrollToEndRunnable());
		}
	}

	// 添加天（日）
	private double addDayColumn(int i, String date, Date d) {
		String s1 = "";
		String[] sd = date.split("-");

		try {
			if (sd.length == 2) {
				date = sd[0] + "/" + sd[1];
				int month = Integer.parseInt(sd[0]);
				int day = Integer.parseInt(sd[1]);
				// The day is set to 1 before the month so a date like the 31st can't roll setMonth
				// into the following month.
				d.setDate(1);
				d.setMonth(month - 1);
				d.setDate(day);
				s1 = WEEK_NAMES[d.getDay()];
			} else if (sd.length == 3) {
				date = sd[1] + "/" + sd[2];
				int year = Integer.parseInt(sd[0]);
				int month = Integer.parseInt(sd[1]);
				int day = Integer.parseInt(sd[2]);
				d.setYear(year - 1900);
				d.setDate(1);
				d.setMonth(month - 1);
				d.setDate(day);
				s1 = WEEK_NAMES[d.getDay()];
			}
		} catch (Exception e) {
		}

		LinearLayout v1 = (LinearLayout) View.inflate(context,
				R.layout.item_learn_text, null);
		TextView tv = (TextView) v1.findViewById(R.id.mTvWeek);
		tv.setText(s1);

		tv = (TextView) v1.findViewById(R.id.tv_dur);
		// Zero seconds hides the duration label; otherwise its bottom margin lifts it above the
		// point, e.g. 120 s at 0.5 px/s gives 60 + 2·barPadding.
		if (i == 0) {
			tv.setVisibility(View.GONE);
		} else {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv
					.getLayoutParams();
			lp.bottomMargin = (int) (i * pixelsPerSecond) + barPadding * 2;
			tv.setLayoutParams(lp);
			// From 60 seconds up it shows whole minutes (125 s shows 2), below that raw seconds.
			tv.setText(i >= 60 ? i / 60 + getString(R.string.minutes)
					: i + "秒");
		}

		tv = (TextView) v1.findViewById(R.id.tv_date);
		tv.setText(date);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(barWidth,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.leftMargin = barOffsetX;
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		textLayout.addView(v1, lp1);

		View lineView = View.inflate(context, R.layout.item_learn_line, null);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(barWidth,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		lp2.leftMargin = barOffsetX;
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lineLayout.addView(lineView, lp2);

		// 偏移指针前进
		barOffsetX += barWidth;
		return i * pixelsPerSecond;
	}

	private void updateScale(int sec) {
		// Reserves barPadding at top and bottom so the highest dot stays inside the data area.
		pixelsPerSecond = (double) (dataLayout.getMeasuredHeight() - barPadding
				* 2)
				/ sec;
	}

	private void resetViews() {
		historyLayout.removeAllViews();
		barOffsetX = 0;
		// 学习数据清零
		setTodayValue(0);
		setTotalValue(0);
		setContinueValue(0);
		// 圆环进度值清零
		setLevel(0d);
	}

	private void setTodayValue(int value) {
		todayValueView.setText(value + "");
	}

	private void setTotalValue(int value) {
		// 位数多时缩小字号
		if (value > 9999) {
			totalValueView.setTextSize(15F);
		} else if (value > 999) {
			totalValueView.setTextSize(20.0F);
		}
		totalValueView.setText(value + "");
	}

	private void setContinueValue(int value) {
		continueValueView.setText(value + "");
	}

	// 設置円グラフ
	private void setLevel(double number) {
		// 最小显示 8%
		if (number < 0.08) {
			number = 0.08;
		}

		levelImageView.setImageLevel((int) (number * 10000));
		levelImageView.postInvalidate();
	}

	/**
	 * Draws one segment between two day points whose heights are pixels above the baseline at
	 * bounds.bottom − barPadding; an end of −1.0 means only the start dot is drawn.
	 */
	public class BarDrawable extends Drawable {
		private double startRatio;
		private double endRatio;

		public BarDrawable(double start, double end) {
			startRatio = start;
			endRatio = end;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();

			int sx = bounds.left + barPadding;
			int sy = (int) (bounds.bottom - startRatio - barPadding);
			int ex = bounds.right - barPadding;
			int ey = (int) (bounds.bottom - endRatio - barPadding);

			// 大点
			if (endRatio == -1.0) {
				drawDot(canvas, sx, sy, startRatio);
				return;
			}

			// 任一端不为0时填充渐变区域
			if (startRatio != 0 || endRatio != 0) {
				Path p = new Path();
				p.moveTo(sx, bounds.bottom - barPadding);
				p.lineTo(sx, sy);
				p.lineTo(ex, ey);
				p.lineTo(ex, bounds.bottom - barPadding);
				p.close();

				Shader s = new LinearGradient(0, sy < ey ? sy : ey, 0,
						bounds.bottom - barPadding, redColor,
						transparentColor, Shader.TileMode.CLAMP);
				areaPaint.setShader(s);
				canvas.drawPath(p, areaPaint);
			}

			Paint pp = null;
			// Both ends zero gives a gray line, one zero end a gray/yellow gradient along the
			// line, and both positive a solid yellow line.
			if (startRatio == 0 && endRatio == 0) {// 没有学习记录，全灰色

				pp = grayPaint;

			} else if (startRatio == 0 || endRatio == 0) {// 一端为0，单独的渐变颜色
				if (startRatio == 0 && endRatio != 0) {// 灰色渐变到黄色

					Shader s = new LinearGradient(sx, sy, ex, ey, grayColor,
							yellowColor, Shader.TileMode.MIRROR);
					downGradientPaint.setShader(s);
					pp = downGradientPaint;
				} else if (startRatio != 0 && endRatio == 0) {// 黄色渐变到灰色
					Shader s = new LinearGradient(sx, sy, ex, ey, yellowColor,
							grayColor, Shader.TileMode.MIRROR);
					upGradientPaint.setShader(s);
					pp = upGradientPaint;
				}
			} else {// 两边都有颜色的话，黄色
				pp = yellowPaint;
			}
			// Set on every draw because the paints are shared, with the density-scaled stroke
			// width replacing the initial 5.
			pp.setStrokeWidth(barStrokeWidth);
			canvas.drawLine(sx, sy, ex, ey, pp);

			// Dots have radius barPadding and are yellow only for positive values.
			drawDot(canvas, sx, sy, startRatio);
			drawDot(canvas, ex, ey, endRatio);
		}

		private void drawDot(Canvas canvas, int cx, int cy, double sec) {
			canvas.drawCircle(cx, cy, barPadding,
					sec > 0 ? yellowPaint : grayPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
	}

	private class ScrollToEndRunnable implements Runnable {
		@Override
		public void run() {
			scrollView.fullScroll(View.FOCUS_RIGHT);
		}
	}

	/**
	 * The gradient shaders built here are replaced inside BarDrawable.draw before those paints are
	 * used.
	 */
	private void initPaints() {
		Resources resource = getResources();
		yellowColor = resource.getColor(R.color.bg_ty_yellow2);
		grayColor = resource.getColor(R.color.gray_17);
		redColor = resource.getColor(R.color.red9);
		transparentColor = resource.getColor(android.R.color.transparent);

		upGradientPaint = new Paint();
		Shader s = new LinearGradient(0, 0, 0, 200, yellowColor, grayColor,
				Shader.TileMode.MIRROR);
		upGradientPaint.setShader(s);
		upGradientPaint.setStrokeWidth(5);
		upGradientPaint.setStyle(Paint.Style.FILL);
		upGradientPaint.setAntiAlias(true);

		downGradientPaint = new Paint();
		s = new LinearGradient(0, 0, 0, 200, grayColor, yellowColor,
				Shader.TileMode.MIRROR);
		downGradientPaint.setShader(s);
		downGradientPaint.setStrokeWidth(5);
		downGradientPaint.setStyle(Paint.Style.FILL);
		downGradientPaint.setAntiAlias(true);

		yellowPaint = new Paint();
		yellowPaint.setColor(yellowColor);
		yellowPaint.setStrokeWidth(5);
		yellowPaint.setStyle(Paint.Style.FILL);
		yellowPaint.setAntiAlias(true);
		grayPaint = new Paint();
		grayPaint.setColor(grayColor);
		grayPaint.setStrokeWidth(5);
		grayPaint.setStyle(Paint.Style.FILL);
		grayPaint.setAntiAlias(true);

		areaPaint = new Paint();
		areaPaint.setStrokeWidth(5);
		areaPaint.setStyle(Paint.Style.FILL);
		areaPaint.setAntiAlias(true);
	}

	/**
	 * 检查网络
	 */
	private void checkNetAndLoad() {
		if (!NetUtil.checkNet(context)) {
			// Without network the reload message renders the empty chart and still plays the drop
			// animation at the 8% minimum level.
			sendMessage(MSG_RELOAD, 0, null, 0);
			showToast("请检查您的网络");
		} else {
			requestLearnRecord();
		}
	}

	/**
	 * 初期化
	 */
	private void initViews() {
		scrollView = (HorizontalScrollView) findView(R.id.mScrollView);
		
		todayValueView = (TextView) findView(R.id.tv_today_value);
		totalValueView = (TextView) findView(R.id.tv_total_value);
		continueValueView = (TextView) findView(R.id.tv_continue_value);
		// 历史记录
		historyLayout = (RelativeLayout) findView(R.id.rl_history);
		// 分割线布局
		lineLayout = (RelativeLayout) findView(R.id.mRlLine);
		// 底部布局
		textLayout = (RelativeLayout) findView(R.id.mRlText);
		// 数据布局
		dataLayout = (LinearLayout) findView(R.id.mLlItemData);
		// 円グラフ
		roundLevelLayout = (RelativeLayout) findView(R.id.rl_round_level);
		// 暂无数据布局
		noDataLayout = (RelativeLayout) findView(R.id.mRlLearn);
		// 自定义滚动容器
		scrollContainer = (RelativeLayout) findView(R.id.rl_scrollView);
		// 円グラフ
		levelImageView = (ImageView) findView(R.id.v_round_level);
		levelProgress.init(getResources());
		levelImageView.setImageDrawable(levelProgress);

		// Carries rootView so the handler receives the root view with the message.
		sendMessage(MSG_MEASURE, 0, rootView, 0);
	}

	/**
	 * 消息处理
	 */
	@Override
	public void onEvent(int iWhat, int iArg, Object oBody) {
		// Density scaling gives 54 dp columns, 5 dp padding and an 8/3 dp stroke, e.g. at density
		// 3: 162, 15 and 8 pixels.
		switch (iWhat) {
			case MSG_MEASURE :
				float dX = getResources().getDisplayMetrics().density;
				((View) oBody).getMeasuredWidth();

				// 每天的宽度
				barWidth = (int) (dX * 54f);
				// 边距
				barPadding = (int) (dX * 5f);
				// 折线宽度
				barStrokeWidth = (int) (dX * 8f / 3);

				break;
			case MSG_RELOAD :
				// Same rendering path as a response, with null data forcing the empty state.
				showRecords(null);
				showDropImage();
				break;
			default :
				break;
		}
	}
}
