/*
 * Holds one lesson mission with its scores, teacher info and sentence list, plus a lazily created
 * Extra record. Extra's pull and push move the pass flag and the exam and practice strings between
 * the mission and the record; its teacher, tips and listen fields stay in the record only.
 * star4Score turns an evaluation score into 0 to 3 stars.
 */
package com.telnevia.talk.bean.lesson;

import java.util.ArrayList;

/// 课程的任务
public class MissionBean {
    public static final int ModeDialog = 1;
    public static final int ModeText = 2;

    /// 所属id
    public String lessonId;

    /// 任务id
    public String missionId;

    /// 任务名
    public String missionName;

    // 简英
    public String missionNameEn;

    // 模式
    public int dialogType = ModeDialog;

    /// 对话角色 1-单人对话 2-多人对话
    public int dialogRole = 1;

    /// 当前得星
    public int curStar = 0;
    /// 当前分数
    public int curScore = 0;

    // 最后更新时间
    public String lastUpdateTime = "0";

    /// 是否已经分享(0-没分享过 1-分享过)
    public int isShare = 0;

    // 任务顺序
    public int order;

    // 是否通过测试
    public boolean isPass;

    // 测试信息
    public String examInfo;

    // 练习信息
    public String eClassInfo;



    /* 老师额外信息 */
    public ExtTeaInfo extInfo;

    public static class ExtTeaInfo {
        /// 老师头像链接地址
        public String teacherAvatar;
        /// 老师名字
        public String teacherName;
        /// 老师简介
        public String teacherProfile;
        /* 推荐评论id */
        public String postId;
    }

    /* 额外信息 */
    public Extra extra = null;

    public static class Extra {
        /// 老师头像链接地址
        public String teacherAvatar;
        /// 老师名字
        public String teacherName;
        /// 老师简介
        public String teacherProfile;
        // 是否通过测试
        public boolean isPass;
        // 测试信息
        public String examInfo;
        // 练习信息
        public String eClassInfo;
        /* 推荐评论id */
        public String postId;
        /* 提示状态 */
        public int hasTips = 0;
        /* 是否听跟读 */
        public int isListen = 0;

        public void pull(MissionBean bean) {
            eClassInfo = bean.eClassInfo;
            examInfo = bean.examInfo;
            isPass = bean.isPass;
        }

        public void push(MissionBean bean) {
            bean.eClassInfo = eClassInfo;
            bean.examInfo = examInfo;
            bean.isPass = isPass;
        }
    }

    /**
     * Creates extra on first use and returns the same instance afterwards, so callers can write
     * into it without a null check.
     */
    public Extra checkExtra() {
        if (extra == null) {
            extra = new Extra();
        }

        return extra;
    }

    /**
     * Creates extra on demand, as checkExtra does, so setting tips works on a mission that has no
     * extra record yet.
     */
    public void setTips(int hasTips) {
        if (extra == null) {
            extra = new Extra();
        }
        extra.hasTips = hasTips;
    }

    /// 音频包地址
    public String zipPath;

    /// 记录句子信息
    public ArrayList<SentenceBean> sentenceList;

    /**
     * @param score 分数
     * @return 星级
     */
    public final static int star4Score(int score) {
        // Bands: under 60 gives 0, 60 to 74 gives 1, 75 to 84 gives 2, 85 and above gives 3; e.g.
        // 80 returns 2 and a negative score returns 0.
        if (score < 60) return 0;
        else if (score < 75) return 1;
        else if (score < 85) return 2;
        else return 3;
    }

}
