/*
 * Holds a user's profile and account state and saves it to and restores it from a LocalMapStore.
 * Int fields start at -1 and most String fields at null to mean not set. toSec writes only fields
 * that are set, plus exit, and fromSec reads every key back, turning missing text for a few fields
 * into empty strings. addCoins and checkCurGold adjust the gold counts, mergeLogin takes login
 * results, and getBirthday maps a stored date to an age-group label.
 */
package com.telnevia.talk.bean.acc;

import android.text.TextUtils;

import app.database.LocalDb.LocalMapStore;
import app.frame.JsonUtils;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.cache.store.UserKeys;

import java.util.ArrayList;

public class UserBean implements UserKeys {
    public ArrayList<PhotoList> photoList;
    public String nickName, id, avatar, nickNameEn, mobile;
    public String token;
    public String sign = "", profile = "", empiricLevel, birthday = "";
    /**
     * -1 marks an int as unset, which toSec checks before writing; exit starts at 0 and isNull
     * returns true for any other value.
     */
    public int times = -1, days = -1, totalDays = -1, checkHobby = -1, userType = -1, stars = -1, curGold = -1,
            totalGold = -1, finishMissionCount = -1, gender = -1, exit = 0, voiceStatus = -1;
    public ArrayList<UserInfoTitleBean> achList;
    public ArrayList<RecordBean> voiceList;
    public FollowData followData;
    public ActInfo actInfo;
    public Alertinfo alertinfo;
    public boolean followStatus, isShow;
    public static final String[] Sex = new String[]
    {
            "男", "女"
    };
    /**
     * Crowd and CrowdTime are parallel: the date at an index belongs to the label at the same
     * index, so both must keep the same length and order.
     */
    public static final String[] Crowd = new String[]
    {
            "00后", "90后", "80后", "70后", "60后", "50后"
    };
    public static final String[] CrowdTime = new String[]
    {
            "2000-01-01", "1990-01-01", "1980-01-01", "1970-01-01", "1960-01-01", "1950-01-01"
    };
    public int voiceNum, login = 0;
    /**
     * Holds a pending gold value that checkCurGold moves into curGold.
     */
    public int golds = -1;
    public InviteInfo inviteInfo;
    public String ssoId;

    /**
     * -1 means nothing is pending. Resetting it keeps a second call from overwriting curGold
     * again.
     */
    public void checkCurGold() {
        if (golds != -1) {
            curGold = golds;
            golds = -1;
        }
    }

    public static class Alertinfo {
        public String title, content;
    }

    public static class ActInfo {
        public int actStatus;
        public String actName, title;
        public String actUrl;
    }

    public static class InviteInfo {
        public String inviteText;
        public int taskStatus = 0, coinNum = 0;
    }

    public static class PhotoList {
        public String photo, thumbnails, id;
    }

    public static class FollowData {
        public int follerNumber = -1, fanNumber = -1;
    }

    public static class PostList {
        public ArrayList<PostInfo> list;
        public int count;
    }

    public boolean isNull() {
        return exit != 0;
    }

    /**
     * Never returns null or empty: an unset id comes back as the text "null".
     */
    public String getId() {
        return TextUtils.isEmpty(id) ? "null" : id;
    }

    /**
     * Unset fields are skipped rather than removed, so a value stored earlier under that key stays
     * and fromSec will read it back. Keys match the field names except interests for checkHobby,
     * invite for inviteInfo and ssoid for ssoId.
     */
    public void toSec(LocalMapStore secdb) {
        secdb.putInt("exit", exit);
        if (!TextUtils.isEmpty(id))
            secdb.putString("id", id);
        if (nickName != null)
            secdb.putString("nickName", nickName);
        if (nickNameEn != null)
            secdb.putString("nickNameEn", nickNameEn);
        if (checkHobby != -1)
            secdb.putInt("interests", checkHobby);
        if (token != null)
            secdb.putString("token", token);
        if (userType != -1)
            secdb.putInt("userType", userType);
        if (avatar != null)
            secdb.putString("avatar", avatar);
        if (stars != -1)
            secdb.putInt("stars", stars);
        if (curGold != -1)
            secdb.putInt("curGold", curGold);
        if (totalGold != -1)
            secdb.putInt("totalGold", totalGold);
        if (days != -1)
            secdb.putInt("days", days);
        if (times != -1)
            secdb.putInt("times", times);
        if (achList != null)
            secdb.putString("achList", JsonUtils.toJson(achList));
        if (finishMissionCount != -1)
            secdb.putInt("finishMissionCount", finishMissionCount);

        if (followData != null)
            secdb.putString("followData", JsonUtils.toJson(followData));

        if (inviteInfo != null)
            secdb.putString("invite", JsonUtils.toJson(inviteInfo));

        if (gender != -1)
            secdb.putInt("gender", gender);

        if (birthday != null)
            secdb.putString("birthday", birthday);

        if (profile != null)
            secdb.putString("profile", profile);
        if (ssoId != null)
            secdb.putString("ssoid", ssoId);
        if (mobile != null)
            secdb.putString("mobile", mobile);

        if (voiceStatus != -1)
            secdb.putInt("voiceStatus", voiceStatus);
    }

    private String nullToEmpty(String src) {
        return src == null ? "" : src;
    }

    /**
     * Only nickName, nickNameEn, avatar, birthday and profile go through nullToEmpty; id, token,
     * ssoId and mobile can stay null.
     */
    public void fromSec(LocalMapStore secdb) {
        id = secdb.getString("id");
        exit = secdb.getInt("exit");
        nickName = nullToEmpty(secdb.getString("nickName"));
        nickNameEn = nullToEmpty(secdb.getString("nickNameEn"));
        checkHobby = secdb.getInt("interests");
        token = secdb.getString("token");
        userType = secdb.getInt("userType");
        avatar = nullToEmpty(secdb.getString("avatar"));
        stars = secdb.getInt("stars");
        curGold = secdb.getInt("curGold");
        totalGold = secdb.getInt("totalGold");
        days = secdb.getInt("days");
        times = secdb.getInt("times");

        ArrayList<UserInfoTitleBean> fromJsonList2 = JsonUtils.parseList(
                secdb.getString("achList"), UserInfoTitleBean.class);
        if (fromJsonList2 != null) {
            achList = fromJsonList2;
        } else {
            achList = null;
        }

        finishMissionCount = secdb.getInt("finishMissionCount");

        followData = JsonUtils.fromJson(secdb.getString("followData"),
                FollowData.class);

        gender = secdb.getInt("gender");

        birthday = nullToEmpty(secdb.getString("birthday"));

        profile = nullToEmpty(secdb.getString("profile"));

        inviteInfo = JsonUtils.fromJson(secdb.getString("invite"),
                InviteInfo.class);

        ssoId = secdb.getString("ssoid");

        mobile = secdb.getString("mobile");

        voiceStatus = secdb.getInt("voiceStatus");
    }

    /**
     * Negative counts, such as the unset -1, count as 0 first, so curGold -1 plus 5 gives 5. Both
     * totals are put into the store, but no commit is called here.
     */
    public void addCoins(LocalMapStore store, int gold) {
        if (curGold < 0)
            curGold = 0;
        if (totalGold < 0)
            totalGold = 0;
        curGold = curGold + gold;
        totalGold = totalGold + gold;
        store.putInt("curGold", curGold);
        store.putInt("totalGold", totalGold);
    }

    /**
     * checkHobby, userType and token are taken even when they are unset in user, while id is kept
     * unless user has a non-empty one.
     */
    public void mergeLogin(UserBean user) {
        checkHobby = user.checkHobby;
        if (!TextUtils.isEmpty(user.id))
            id = user.id;
        userType = user.userType;
        token = user.token;
    }

    /**
     * Returns an age-group label, not the date. "1980-01-01" matches index 2 and gives Crowd[2],
     * while an empty or unmatched birthday gives Crowd[1].
     */
    public String getBirthday() {
        if (!TextUtils.isEmpty(birthday))
        {
            for (int i = 0; i < CrowdTime.length; i++)
            {
                String time = CrowdTime[i];
                if (birthday.equals(time)) return Crowd[i];
            }
            return Crowd[1];
        }
        return Crowd[1];
    }
}
