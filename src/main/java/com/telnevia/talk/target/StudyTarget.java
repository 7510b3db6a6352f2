/*
 * Holds one user's daily study-goal record, stored as key/value entries in the "target" property
 * cache. load restores the fields and rolls the day forward, archiving the previous day's time in
 * the high bits of an int under that day's number, with the target in the low 16 bits. It also
 * moves the pass and fail run start dates. addTimes and applyGoal change the state from local
 * study or from server data, and each then calls save. checkStatus compares the run dates with
 * today to decide whether a seven-day pass or fail prompt is due.
 */
package com.telnevia.talk.target;

import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.net.TimeUtil;
import com.telnevia.talk.core.AppCore;

import app.util.PropertyCache;

/**
 * 学习目标数据结构
 *
 */
public class StudyTarget {

	/** 无需提示 */
	public static final int STATUS_NONE = 0;
	/** 达成了目标 */
	public static final int STATUS_PASS = 1;
	/** 连续7天均未达指标 */
	public static final int STATUS_FAIL = 2;
	/** 未设置目标时已达到默认时长 */
	public static final int STATUS_LIMIT = 3;

	/** 目标数据有效标志 */
	public int lastVer = 0;

	/** 目标学习时长（秒） */
	public int target;
	/** 目标达成开始日期 */
	public int firstPassDate;
	/** 目标未达开始日期 */
	public int firstFailDate;
	/** 当天学习时长（秒） */
	public int times;
	/** 当前连续天数 */
	public int contDays;
	/** 历史最大连续天数 */
	public int maxContDays;
	/** 累计天数 */
	public int totalDays;
	/** 当前日期（天数） */
	public int today;
	/** 性别 */
	public int sex;
	/** 学历等级 */
	public int level;
	/** 目标设置时间 */
	public int lastModifyTime;
	/** 上次请求数据日期 */
	public long lastReqDate;
	/** 最近一次推送日期 */
	public int lastPushDay;
	/** 最近一次提示日期 */
	public int lastHintDate;
	/** 旧的累计天数 */
	public int oldTotalDays;
	/** 目标数据是否已设定 */
	public int isSet;
	/** 最近一次展示日期 */
	public int latestShownDate;

	/** 45分钟目标（秒），达成时不提示 */
	public static final int GOAL_HIGH_SECONDS = 45 * 60;
	/** 5分钟目标（秒），也是默认目标，未达时不提示 */
	public static final int GOAL_LOW_SECONDS = 5 * 60;

	/** 已应用云端数据的标志值 */
	public static final int FLAG_MASK = (1 << 5) - 1;

	/**
	 * 是否未设置云目标
	 * 
	 * @return true:是
	 */
	public boolean isGoalUnset() {
		// Only applyGoal sets lastModifyTime, from the server's goal-setting time, so zero means
		// no server goal has been applied yet.
		return lastModifyTime == 0;
	}

	/**
	 * 从本地缓存加载目标数据，并处理日期翻页
	 */
	public void load() {
		PropertyCache reader = new PropertyCache(AppCore.getContext(), "target", true);
		reader.load();
		// Each key falls back to a default when absent: level to 3, oldTotalDays to -1, and all
		// others to 0.
		target = reader.getInt("target", 0);
		firstPassDate = reader.getInt("firstPassDate", 0);
		firstFailDate = reader.getInt("firstFailDate", 0);
		times = reader.getInt("times", 0);
		contDays = reader.getInt("contDays", 0);
		maxContDays = reader.getInt("maxContDays", 0);
		totalDays = reader.getInt("totalDays", 0);
		today = reader.getInt("today", 0);
		sex = reader.getInt("sex", 0);
		level = reader.getInt("level", 3);
		lastModifyTime = reader.getInt("lastModifyTime", 0);
		lastReqDate = reader.getLong("lastReqDate", 0L);
		lastPushDay = reader.getInt("lastPushDay", 0);
		lastHintDate = reader.getInt("lastHintDate", 0);
		oldTotalDays = reader.getInt("oldTotalDays", -1);
		isSet = reader.getInt("isSet", 0);
		lastVer = reader.getInt("lastVer", 0);

		latestShownDate = reader.getInt("latestShownDate", 0);

		// A zero target means none was stored, so the five-minute default applies and isSet is
		// cleared, which sends checkStatus down the STATUS_LIMIT branch.
		if (target == 0) {
			isSet = 0;
			target = GOAL_LOW_SECONDS;
		}

		final int nowDay = TimeUtil.currentDay();
		if (this.today == 0) {
			// 第一次创建目标
			this.today = nowDay;
			this.times = 0;
			// Setting firstFailDate to today while firstPassDate is 0 starts the record in the
			// fail state, because checkStatus treats firstPassDate > firstFailDate as passing.
			this.firstFailDate = this.today;

			// "firstDay" is written only here, and load never reads it back.
			reader.put("firstDay", this.today);
			reader.put("today", this.today);
			reader.put("times", this.times);
			reader.put("firstFailDate", this.firstFailDate);
			reader.save();
		} else if (nowDay > this.today) {
			// 日期已经翻页
			if (times > 0) {
				// 存储前一天
				reader.put(String.valueOf(this.today), (this.times << 16) | this.target);
			}

			// Example: stored day 200, nowDay 201, times 400 and target 300, with firstFailDate
			// 190 > firstPassDate 180, so firstPassDate becomes 200 and a passing run starts. If
			// the record was already passing, nothing changes and the run keeps its start date.
			if (nowDay - this.today == 1) {
				// 刚好是翻页
				if (this.times >= this.target) {
					// 达成目标，如果未达日期大于达成日期，则记录为达成日期
					if (this.firstFailDate > this.firstPassDate) {
						this.firstPassDate = this.today;
						reader.put("firstPassDate", this.firstPassDate);
						clearHintDate(reader);
					}
				} else {
					// 未达目标，如果达成日期大于未达日期，则记录为未达日期
					if (this.firstPassDate > this.firstFailDate) {
						this.firstFailDate = this.today;
						reader.put("firstFailDate", this.firstFailDate);
						clearHintDate(reader);
					}
				}
			} else {
				// 已经翻过一页以上了
				if (this.firstPassDate > this.firstFailDate) {
					// 当前处于达成状态
					this.firstFailDate = this.times >= this.target ? this.today + 1 : this.today;
					// After a gap of two or more days a passing run ends. The fail run starts the
					// day after the last stored day if that day met the goal, otherwise on that
					// day itself.
					reader.put("firstFailDate", this.firstFailDate);
					clearHintDate(reader);
				}
			}

			// 前一天未学习或跳过了天数，连续天数中断
			if (nowDay - this.today > 1 || this.times == 0) {
				this.contDays = 0;
				reader.put("contDays", this.contDays);
			}

			// today moves forward and times goes to zero after the checks above, because they must
			// see the previous day's values; the next addTimes call then counts a new study day.
			this.today = nowDay;
			this.times = 0;
			reader.put("today", this.today);
			reader.put("times", this.times);
			// One save commits every put made during the rollover, including the hint-date clear.
			reader.save();
		}
	}

	/**
	 * 清除状态提示日期
	 * 
	 * @param reader
	 *            缓存读写接口，不为null时同时写入缓存（不提交）
	 */
	private void clearHintDate(PropertyCache reader) {
		// Resetting lastHintDate makes checkStatus measure the seven-day window from the new run's
		// start date instead of from an older hint.
		lastHintDate = 0;
		if (reader != null) {
			reader.put("lastHintDate", 0);
		}
	}

	/**
	 * 检查需要提示的目标状态，有提示时记录提示日期并保存
	 * 
	 * @return STATUS_NONE, STATUS_PASS, STATUS_FAIL 或 STATUS_LIMIT
	 */
	public int checkStatus() {
		int ret = STATUS_NONE;
		if (isSet == 0) {
			// 未设置目标时，达到默认时长则提示
			if (target <= times) {
				ret = STATUS_LIMIT;
			}
		} else {
			// 目标设置时间换算为东八区日期
			final int BaseDate = ((lastModifyTime + 28800) / 86400);
			// The window starts at the later of the last hint day and the goal-setting day, so a
			// prompt cannot repeat within seven days of either.
			int sinceDate = lastHintDate > BaseDate ? lastHintDate : BaseDate;
			if (firstPassDate > firstFailDate) {
				sinceDate = sinceDate < firstPassDate ? firstPassDate : sinceDate;
				// Example: firstPassDate 100, no later hint or goal day, times below target:
				// sinceDate is 107, so STATUS_PASS first appears on day 107, or on day 106 if
				// today's goal is already met.
				sinceDate += times >= target ? 6 : 7;
				if (sinceDate <= today) {
					ret = STATUS_PASS;
				}
			} else {
				sinceDate = sinceDate < firstFailDate ? firstFailDate : sinceDate;
				sinceDate += 7;
				if (sinceDate <= today) {
					ret = STATUS_FAIL;
				}
			}
			if (ret != STATUS_NONE) {
				// A pass on a 45-minute goal and a fail on a 5-minute goal are suppressed, but the
				// hint date is still recorded, so the window restarts anyway.
				if ((target == GOAL_HIGH_SECONDS && ret == STATUS_PASS) || (target == GOAL_LOW_SECONDS && ret == STATUS_FAIL)) {
					ret = STATUS_NONE;
				}

				lastHintDate = this.today;
				save();
			}
		}
		return ret;
	}

	/**
	 * 为当前用户的目标加入学习时长
	 * 
	 * @param deltaSeconds
	 *            增量时间，单位秒
	 */
	public static void addStudyTime(int deltaSeconds) {
		StudyTarget target = UserSession.getStudyData();
		target.addTimes(deltaSeconds);
	}

	/**
	 * 为目标添加有效时长，更新时长数据
	 * 
	 * @param deltaSeconds
	 *            增量时间，单位秒
	 */
	public void addTimes(int deltaSeconds) {
		// times is zero only before the first addition of a day, since load resets it on rollover,
		// so that call counts the day in contDays and totalDays.
		if (times == 0) {
			contDays += 1;
			if (contDays > maxContDays) {
				maxContDays = contDays;
			}
			totalDays += 1;
		}

		times += deltaSeconds;
		// firstFailDate >= firstPassDate means the record is in the fail state. Setting the fail
		// date to yesterday puts the pass date after it, switching to passing at once rather than
		// at the next rollover.
		if (times >= target && firstFailDate >= firstPassDate) {
			// 达成目标，更新状态
			firstFailDate = today - 1;
			firstPassDate = today;
			// Passing null clears only the field; the save below persists it.
			clearHintDate(null);
		}

		save();
	}

	/**
	 * 将服务器获取到的目标的权威数据更新进本地
	 * 
	 * @param authority
	 *            服务器返回的累计、连续等目标数据
	 */
	public void applyGoal(UserExtra.StudyGoal authority) {
		// The server timestamp in seconds becomes a day number with the same eight-hour offset
		// checkStatus uses.
		final int day = ((authority.dayTimestamp + 28800) / 86400);
		if (authority.times > 0 || times == 0) {
			// Any other day difference leaves the local times unchanged.
			switch (day - today) {
			// 服务器日期与本地为同一天
			case 0:
				times = authority.times;
				break;
			// 服务器日期为本地次日，取其昨日时长
			case 1:
				times = authority.yesTimes;
				break;
			}
			totalDays = authority.total;
			contDays = authority.days;
			if (contDays > maxContDays) {
				maxContDays = contDays;
			}
		} else {
			// Here local time exists but the server reports none, so the day that addTimes already
			// counted locally is added on top of the server's counts.
			totalDays = authority.total + 1;
			contDays = authority.days + 1;
			if (contDays > maxContDays) {
				maxContDays = contDays;
			}
		}
		// Gender is taken when the server goal is newer, or when no server goal has been applied
		// yet.
		if (authority.setGoalTime > lastModifyTime || lastModifyTime == 0) {
			sex = authority.gender;
		}
		if (authority.setGoalTime > lastModifyTime) {
			// 更新目标设置时间，只有取回的远程数据更新的时候，本地目标设置时间才能更新
			lastModifyTime = authority.setGoalTime;
			// The server goal is in minutes: 45 becomes 2700 seconds, equal to GOAL_HIGH_SECONDS.
			target = authority.goal * 60;
		}
		level = authority.eduLevel;

		// isSet is only raised here; a zero goal leaves the previous value in place.
		if (authority.goal != 0) {
			isSet = 1;
		}

		// lastReqDate holds a day number, which isValid compares with today.
		lastReqDate = today;
		lastVer = FLAG_MASK;
		save();
	}

	/**
	 * 保存当前对象至本地缓存
	 */
	public void save() {
		PropertyCache editor = new PropertyCache(AppCore.getContext(), "target", true);
		editor.load();
		editor.put("target", target);
		editor.put("firstPassDate", firstPassDate);
		editor.put("firstFailDate", firstFailDate);
		editor.put("times", times);
		editor.put("totalDays", totalDays);
		editor.put("contDays", contDays);
		editor.put("maxContDays", maxContDays);
		editor.put("level", level);
		editor.put("sex", sex);
		editor.put("today", today);
		editor.put("lastModifyTime", lastModifyTime);
		editor.put("lastReqDate", lastReqDate);
		editor.put("lastPushDay", lastPushDay);
		editor.put("lastHintDate", lastHintDate);
		editor.put("oldTotalDays", oldTotalDays);
		editor.put("isSet", isSet);
		editor.put("lastVer", lastVer);

		editor.put("latestShownDate", latestShownDate);
		editor.save();
	}

	/**
	 * 判断目标数据是否有效，当前总是视为有效
	 * 
	 * @return true
	 */
	public boolean isValid() {

		if (lastVer == FLAG_MASK && !isGoalUnset() && lastReqDate == today) {
			return true;
		}
		return true;
	}
}
