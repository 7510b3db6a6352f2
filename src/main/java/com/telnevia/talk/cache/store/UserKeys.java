/*
 * Names the keys under which the signed-in user's profile sits in the local "userbean" map, and
 * holds that profile in memory. UserSession lazily loads one UserBean from the map and one
 * UserExtraState. Each of its setters updates the in-memory bean and then writes that one key.
 * UserExtraState loads the study target, PK counts, shop flag and chat token from a remote map
 * named "UserExt". Its apply method copies server-sent UserExtra into that state, the user bean
 * and both stores. logout drops the cached state and clears the map, keeping only the last id and
 * an exit flag.
 */
package com.telnevia.talk.cache.store;

import android.text.TextUtils;

import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.rong.RongImManager;
import com.telnevia.talk.target.StudyTarget;

import app.database.LocalDb.LocalMapStore;
import app.database.LocalDb.LocalValues;
import app.database.RemoteDb.RemoteMapStore;
import app.http.HttpCenter;

/**
 * UserBean相关操作
 */
public interface UserKeys {
	
    public static final String VOICE_STATUS = "voiceStatus";
	public static final String USER_BEAN_KEY = "userbean";
	public static final String LEARN_TAG_STATUS = "learnTagStatus";//同步标识状态
	public static final String TODAY_LESSON_NUM = "today_lesson_num";
	public static final String EMPIRIC_LEVEL = "empiricLevel";//等级

	public static final String EXIT_KEY = "exit";
	public static final String ID_KEY = "id";
	public static final String NICK_NAME_KEY = "nickName";
	public static final String NICK_NAME_EN_KEY = "nickNameEn";
	/**
	 * Same string as EMPIRIC_LEVEL, so both constants name one entry of the map.
	 */
	public static final String EMPIRIC_LEVEL_KEY = "empiricLevel";
	public static final String INTERESTS_KEY = "interests";
	public static final String TOKEN_KEY = "token";
	public static final String AVATAR_KEY = "avatar";
	public static final String USER_TYPE_KEY = "userType";
	public static final String CUR_GOLD_KEY = "curGold";
	public static final String TOTAL_GOLD_KEY = "totalGold";
	public static final String DAYS_KEY = "days";
	public static final String TIMES_KEY = "times";
	public static final String STARS_KEY = "stars";
	public static final String TITLE_ICON_KEY = "title.icon";
	public static final String TITLE_DESC_KEY = "title.desc";
	public static final String ACH_LIST_KEY = "achList";
	public static final String FINISH_MISSION_COUNT_KEY = "finishMissionCount";
	public static final String FOLLOW_DATA_KEY = "followData";
	public static final String GENDER_KEY = "gender";
	public static final String BIRTHDAY_KEY = "birthday";
	public static final String PROFILE_KEY = "profile";
	public static final String INVITE_KEY = "invite";
	public static final String SSOID_KEY = "ssoid";
	public static final String MOBILE_KEY = "mobile";

    /**
     * UserSession.getExtra keeps a single instance and always runs load before returning it. apply
     * depends on that, because it dereferences studyData and pkRate.
     */
    public static class UserExtraState {
        public static final String TAG = "UserExt";

        // 个人每日目标学习数据
        public StudyTarget studyData = null;
        // 个人pk 统计数据
        public UserExtra.Pk pkRate = null;
        // 是否显示shoping标签
        public int showShop = 0;
        // 融云Token
        public String ryToken = "";
        // 是否同步标记
        public String learnTagStatus = "";
        //标签数组
        public UserExtra.LearnTags learnTags;
        // A sentence pushed for the home page to open at start; null for none.
        public String sentence;

        /**
         * studyData and pkRate are created only when absent, so objects already handed out are
         * refilled rather than replaced.
         */
        public void load() {
            if (studyData == null)
                studyData = new StudyTarget();
            studyData.load();

            if (pkRate == null)
                pkRate = new UserExtra.Pk();

            RemoteMapStore store = new RemoteMapStore(TAG);
            pkRate.win = store.getInt("pk.win", 0);
            pkRate.lose = store.getInt("pk.lose", 0);
            pkRate.draw = store.getInt("pk.draw", 0);
            // Missing PK counts read as 0 and a missing score as 80.
            pkRate.score = store.getInt("pk.score", 80);
            showShop = store.getInt("shop.show", 0);
            ryToken = store.getString("ry.token");
            learnTagStatus = store.getString(LEARN_TAG_STATUS);
            // A missing token becomes "", so callers never see null.
            if (ryToken == null)
                ryToken = "";
        }

        /**
         * extra.extInfo must not be null. PK counts are written only when they differ from memory,
         * and the server's PK score is not applied. All remote puts are committed once near the
         * end.
         */
        public void apply(UserExtra extra) {
            studyData.applyGoal(extra.studyGoal);

            RemoteMapStore store = new RemoteMapStore(null);
            store.open(TAG);

            if (showShop != extra.showShop) {
                showShop = extra.showShop;
                store.putInt("shop.show", showShop);
            }

            if (extra.pkRate != null) {
                if (pkRate.win != extra.pkRate.win) {
                    pkRate.win = extra.pkRate.win;
                    store.putInt("pk.win", pkRate.win);
                }
                if (pkRate.lose != extra.pkRate.lose) {
                    pkRate.lose = extra.pkRate.lose;
                    store.putInt("pk.lose", pkRate.lose);
                }
                if (pkRate.draw != extra.pkRate.draw) {
                    pkRate.draw = extra.pkRate.draw;
                    store.putInt("pk.draw", pkRate.draw);
                }
            }
            // May load the user bean from the local map if it is not yet in memory.
            UserBean user = UserSession.getUser();

            // Birthday, profile and English name change only when the server sends a non-empty
            // value. Level, ssoId, mobile and voiceStatus below are always overwritten, even with
            // null.
            if (!TextUtils.isEmpty(extra.extInfo.birthday)) {
                user.birthday = extra.extInfo.birthday;
            }
            if (!TextUtils.isEmpty(extra.extInfo.profile)) {
                user.profile = extra.extInfo.profile;
            }
            if (!TextUtils.isEmpty(extra.extInfo.englishName)) {
                user.nickNameEn = extra.extInfo.englishName;
            }
            user.empiricLevel = extra.empiricLevel;
            user.ssoId = extra.extInfo.ssoId;
            user.mobile = extra.extInfo.mobile;
            user.voiceStatus = extra.extInfo.voiceStatus;
            // Persists the updated bean to the local map before the remote store commits.
            UserSession.saveUser();
            
            ryToken = (extra.ryToken != null ? extra.ryToken : "");
            // The token is always written, so an empty one replaces an older stored token.
            store.putString("ry.token", ryToken);

            if (!TextUtils.isEmpty(extra.extInfo.learnTagStatus)) {
                learnTagStatus = extra.extInfo.learnTagStatus;
                store.putString(LEARN_TAG_STATUS, learnTagStatus);
            }
            // learnTags is kept in memory only and is not written to either store.
            learnTags = extra.learnTags;
            store.commit(false);
            // Only a non-empty token is handed to the chat manager and marks it logged in.
            if(!TextUtils.isEmpty(ryToken)){
            	RongImManager.saveToken(ryToken);
                RongImManager.setLoggedIn(true);
            }
        }
    }
	// UserBean缓存, 用户登录后，该数据恒存在, 相当于全局变量
	public static class UserSession {
	    /**
	     * Null until the first getUser and again after logout.
	     */
	    private static UserBean currentUser = null; 
	    
	    private static UserExtraState currentExtra = null; 

		/**
		 * The login field is set to the number of cookies HttpCenter holds, so isLogged is true
		 * when at least one cookie exists.
		 */
		public static UserBean getUser() {
			if (currentUser == null) {
				currentUser = new UserBean();
				LocalMapStore store = new LocalMapStore(USER_BEAN_KEY);
				currentUser.fromSec(store);
				
				currentUser.login = HttpCenter.getCookies().size();
			}
			return currentUser;
		}

		/**
		 * With reload true, the existing object is reloaded in place, so references taken earlier
		 * see the new values.
		 */
		public static UserExtraState getExtra(boolean reload) {
		    if (currentExtra == null) {
                currentExtra = new UserExtraState();
                currentExtra.load();
            } else if (reload) {
                currentExtra.load();
            }
		    return currentExtra;
		}
		public static StudyTarget getStudyData() {
			return getExtra(false).studyData;
		}

        public static UserExtra.Pk getPk()  {
            return getExtra(false).pkRate;
		}
		
		public static int getShowShop() {
			return getExtra(false).showShop;
		}
		
		/**
		 * A result of 1 counts a win, 2 a loss and 3 a draw; any other value changes no count. A
		 * positive score is blended in as (4 × old + new) / 5 with integer division: old 80 and
		 * score 100 give 84.
		 */
		public static void updatePk(int result, int score) {
			UserExtra.Pk pk = getPk();
			RemoteMapStore rms = new RemoteMapStore(null);
			rms.open(UserExtraState.TAG);

			switch (result) {
			case 1:
				pk.win ++;
				rms.putInt("pk.win", pk.win);
				break;
			case 2:
				pk.lose ++;
				rms.putInt("pk.lose", pk.lose);
				break;
			case 3:
				pk.draw ++;
				rms.putInt("pk.draw", pk.draw);
				break;
			}
			
			if (score > 0) {
			    pk.score = (4 * pk.score + score) / 5;
	            rms.putInt("pk.score", pk.score);
			}
			// One commit writes whichever count and score were put above.
			rms.commit(false);
		}
		
		public static String getUserId() {
			return getUser().getId();
		}
		
		/**
		 * The map is cleared first. Only the last id and exit = 1 are written back into it.
		 * currentExtra is dropped so the next getExtra reloads, and the day's study target kept for
		 * the device with it: the next learner starts from his own.
		 */
		public static void logout() {
		    currentExtra = null;
		    AppCore.getContext().deleteFile("target");
		    clearUserBean();
			// If no user was loaded in memory, the map stays empty, without the last id or the
			// exit flag.
			if (currentUser != null) {
				LocalValues.putString(USER_BEAN_KEY, ID_KEY, currentUser.id);
				LocalValues.putInt(USER_BEAN_KEY,  EXIT_KEY, 1);
				currentUser = null;
			}		
		}
		
		public static void clearUserBean() {
			LocalMapStore.clearMap(USER_BEAN_KEY);
		}

		public static void saveUser() {
			if (currentUser != null) {
				saveUser(currentUser);
			}
		}

		/**
		 * A user with an id different from the stored one first clears both the stored map and
		 * this store object, so the previous user's keys do not mix in. A user without an id takes
		 * the stored one.
		 */
		public static void saveUser(UserBean user) {
			LocalMapStore store = new LocalMapStore(USER_BEAN_KEY);
			if (!TextUtils.isEmpty(user.id)) {
				String oldUserId = store.getString(ID_KEY);
				if (oldUserId == null || !oldUserId.equals(user.id)) {
					clearUserBean();
			        store.clear();
				}
			} else {
			    user.id = store.getString(ID_KEY);
			}
			user.toSec(store);
			
			store.commit(false);
			
			// When another bean object was saved, the cached user is reloaded from the store so
			// the two agree.
			if (currentUser != null && user != currentUser) {
			    currentUser.fromSec(store);
			}
		}

		/**
		 * Written to memory and to the map without comparing to the old value.
		 */
		public static void setCurGold(int gold) {
			getUser().curGold = gold;
			LocalValues.putInt(USER_BEAN_KEY, CUR_GOLD_KEY, gold);
		}
		
		/**
		 * The bean's addCoins works on an open store, and the commit afterwards persists whatever
		 * it put.
		 */
		public static void addCoins(int coins) {
		    UserBean u = getUser();
		    LocalMapStore store = new LocalMapStore(null);
		    store.open(USER_BEAN_KEY);
		    u.addCoins(store, coins);
		    store.commit(false);
		}

		/**
		 * Written under the "interests" key, and only on change. hasHobby treats 0 as no hobby
		 * chosen.
		 */
		public static void setCheckHobby(int hobby) {
			UserBean u = getUser();
			if (u.checkHobby != hobby) {
				u.checkHobby = hobby;
				LocalValues.putInt(USER_BEAN_KEY, INTERESTS_KEY, hobby);
			}
		}

		/**
		 * Written when no avatar is set yet or the value differs.
		 */
		public static void setAvatar(String avatar) {
			UserBean u = getUser();
			if (u.avatar == null || !u.avatar.equals(avatar)) {
				u.avatar = avatar;
				LocalValues.putString(USER_BEAN_KEY, AVATAR_KEY, avatar);
			}
		}

		public static boolean hasHobby() {
			return getUser().checkHobby != 0;
		}

		public static int getCurGold() {
			return getUser().curGold;
		}
		
        public static void setNickName(String nickName) {
            getUser().nickName = nickName;
            LocalValues.putString(USER_BEAN_KEY, NICK_NAME_KEY, nickName);
        }

		public static void setNickNameEn(String nickNameEn) {
            getUser().nickNameEn = nickNameEn;
            LocalValues.putString(USER_BEAN_KEY, NICK_NAME_EN_KEY, nickNameEn);
        }
		/**
		 * Memory only. getUser recomputes login from cookies the next time the bean is loaded.
		 */
		public static void setLogin(int login) {
			getUser().login = login;
		}

		public static boolean isLogged() {
			return getUser().login > 0;
		}

		public static void setGender(int gender) {
			getUser().gender = gender;
			LocalValues.putInt(USER_BEAN_KEY, GENDER_KEY, gender);
		}

		public static void setBirthday(String birthday) {
			getUser().birthday = birthday;
			LocalValues.putString(USER_BEAN_KEY, BIRTHDAY_KEY, birthday);
		}

		public static void setProfile(String profile) {
			getUser().profile = profile;
			LocalValues.putString(USER_BEAN_KEY, PROFILE_KEY, profile);
		}
		
		public static void setVoiceStatus(int voiceStatus) {
			getUser().voiceStatus = voiceStatus;
            LocalValues.putInt(USER_BEAN_KEY, VOICE_STATUS, voiceStatus);
		}
		

		public static void setMobile(String mobile) {
	        getUser().mobile = mobile;
	        LocalValues.putString(USER_BEAN_KEY, MOBILE_KEY, mobile);
		}
        /**
         * Stored under EMPIRIC_LEVEL, the same key string as EMPIRIC_LEVEL_KEY.
         */
        public static void setEmpiricLevel(String level) {
            getUser().empiricLevel = level;
            LocalValues.putString(USER_BEAN_KEY, EMPIRIC_LEVEL, level);
        }
	}
}
