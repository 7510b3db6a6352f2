/*
 * Holds one practice sentence, its gold counts and an Extra record of evaluation results that the
 * setters create on first write. In Extra, scores start at -1 and result arrays at null until set.
 */
package com.telnevia.talk.bean.lesson;

public class SentenceBean {
    public static final int TPass = 0;
    public static final int TEasy = 1;
    public static final int THard = 2;

    public static final int AllGold = 5;
    public static final int AllHardGold = 5;

    /// 训练的句子
    public String sentenceId;

    /// 任务id
    public String mission_id;

    /// 中文
    public String sentenceCn;

    /// 英文
    public String sentenceEn;

    /// mp3
    public String mp3Url;

    // 服务端数据
    public static class Svr {
	    /*评测句子星星*/

        public int curGold = 0;
        public int hardGold = 0;
    }

    // 提取数据
    public static class Extra {
        public int exeScore = -1;
        public int[] exeArr = null;
        public int thrScore = -1;
        public int[] thrArr = null;
        public int mp3Dur = 0;
        public int hardScore = -1;
        public int[] hardArr = null;
    }

    // 句子顺序
    public int order;

    // 两种评测分数
    public void setExeScore(int exeScore, int[] exeArr, int type) {
        if (extra == null) {
            extra = new Extra();
        }
        // Only THard writes the hard fields; TPass, TEasy or any other value overwrite exeScore
        // and exeArr, and thrScore and thrArr are never written here.
        if (type == THard) {
            extra.hardScore = exeScore;
            extra.hardArr = exeArr;
        } else {
            extra.exeScore = exeScore;
            extra.exeArr = exeArr;
        }

    }

    public void setMp3Dur(int mp3Dur) {
        if (extra == null) {
            extra = new Extra();
        }
        extra.mp3Dur = mp3Dur;
    }

    public int getMp3Dur() {
        // Reads without creating Extra and returns 0 when none exists, so an unset duration reads
        // 0 either way.
        if (extra != null) {
            return extra.mp3Dur;
        } else {
            return 0;
        }
    }

    /*评测句子星星*/
    public int curGold = 0;

    public int hardGold = 0;

    /*额外信息*/
    public Extra extra;
}
