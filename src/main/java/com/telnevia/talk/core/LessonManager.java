package com.telnevia.talk.core;

import android.text.TextUtils;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.UserExtra;
import com.telnevia.talk.bean.lesson.MissionBean;
import com.telnevia.talk.bean.lesson.SentenceBean;
import com.telnevia.talk.cache.store.MissionCache;
import com.telnevia.talk.cache.store.SentenceCache;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.net.RequestBuilder;

import org.solnedex.TextParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.database.RemoteDb.RemoteMapStore;
import app.database.RemoteDb.RemoteValues;
import app.frame.ActivityHost;
import app.frame.AudioFocusManager;
import app.frame.JsonUtils;

/**
 * The exercise session of the current mission: its sentences and the one selected, each
 * sentence's words and scores (practice "exe", hard "hard", and the challenge "pass", which is
 * kept for the run only), the gold a score earns, the learner's recordings, and the PK against
 * another learner's record (saved, so a PK left half way is settled as lost on the next start).
 */
public class LessonManager {
    /** Broadcast with the lesson id when a lesson is done. */
    public static final int EVENT_LESSON_DONE = 2402;

    private static final String DONE_LESSONS = "doneLesson";
    private static final String PK_STORE = "pk";

    private static LessonManager instance;

    private MissionBean mission;
    private ArrayList<SentenceBean> sentences = new ArrayList<SentenceBean>();
    private ArrayList<SentenceData> data = new ArrayList<SentenceData>();
    private int index;
    private String lessonKey = "exe";
    private File sentenceAudioDir;

    /**
     * A sentence as the screens show and score it. Scores are -1 until given; in a challenge,
     * exeScore holds the challenge's (a practice page reloads the practice score from the sentence).
     */
    public static class SentenceData {
        public String[] words, translations, phones;
        public int exeScore = -1, hardScore = -1;
        public int[] exeScores, hardScores;
    }

    /** The opponent of the PK being set up or played, and its state; kept until the next PK. */
    public static class PkInfo {
        public String userId, nickname, avatar, lessonId, missionId;
        public String sentenceScore, voiceZipPath;
        public int score, myCoinPerfect;
        public boolean followStatus, active, isRefresh;
        public long startTime;
        public UserExtra.Pk pkRate;

        public void save() {
            RemoteValues.putString(PK_STORE, "info", JsonUtils.toJson(this));
        }
    }

    public static LessonManager getInstance() {
        if (instance == null) {
            instance = new LessonManager();
        }
        return instance;
    }

    /**
     * Makes the mission current (null: keep the current one) with its sentences from the cache.
     * Returns true when it can't: no such mission, or no sentences.
     */
    public static boolean ensureMissionLoaded(String missionId) {
        LessonManager lm = getInstance();
        if (missionId != null && (lm.mission == null || !missionId.equals(lm.mission.missionId))) {
            MissionBean mb = MissionCache.getMissionById(missionId);
            if (mb == null) {
                return true;
            }
            lm.setMission(mb, true);
        }
        return lm.mission == null || lm.sentences.isEmpty();
    }

    /** The current mission's place in its lesson, -1 when there is none. */
    public static int getCurrentOrder() {
        LessonManager lm = getInstance();
        return lm.mission == null ? -1 : lm.mission.order;
    }

    public static void reset() {
        if (instance != null) {
            instance.mission = null;
            instance.sentences.clear();
            instance.data.clear();
            instance.sentenceAudioDir = null;
        }
    }

    /** The ids of the lessons the learner has finished (load: read what is stored). */
    public static RemoteMapStore newDoneLessonRecord(boolean load) {
        RemoteMapStore store = new RemoteMapStore(DONE_LESSONS);
        if (!load) {
            store.clear();
        }
        return store;
    }

    /**
     * Records the lesson as done. state 2: taken from the server's list (no news); otherwise the
     * pages that list lessons hear it now.
     */
    public static void markLessonDone(String lessonId, int state) {
        if (TextUtils.isEmpty(lessonId)) {
            return;
        }
        RemoteMapStore store = newDoneLessonRecord(true);
        store.put(lessonId, true);
        store.commit(false);
        if (state != 2) {
            ActivityHost.broadcastEvent(EVENT_LESSON_DONE, 0, lessonId);
        }
    }

    /** The PK starts: it is marked under way (so leaving settles it) and counted on the server. */
    public static void reportPkStart(PkInfo pk, String lessonId, long startTime) {
        pk.active = true;
        pk.startTime = startTime;
        pk.save();
        new RequestBuilder().setUrl(ApiUrls.addPkNumUrl).addParam("pkUid", pk.userId)
                .addParam("lessonId", lessonId).addParam("missionId", pk.missionId).send(null);
    }

    /**
     * Ends the PK under way, if any: score is the learner's average (-1: left before the end, a
     * loss), bonus the gold of the combos. Updates the PK record and the gold.
     */
    public static void settlePk(int score, int bonus) {
        PkInfo pk = getInstance().createPkInfo();
        if (!pk.active) {
            return;
        }
        pk.active = false;
        pk.save();
        int result = pkResult(score, pk.score);
        UserSession.updatePk(result, score);
        UserSession.addCoins(pkGold(result) + (score < 0 ? 0 : bonus));
    }

    /** As UserSession.updatePk counts it: 1 won, 2 lost, 3 drawn. */
    static int pkResult(int score, int rivalScore) {
        if (score < 0 || score < rivalScore) {
            return 2;
        }
        return score > rivalScore ? 1 : 3;
    }

    /** Won 15, lost 10 off, drawn nothing. */
    static int pkGold(int result) {
        return result == 1 ? 15 : result == 2 ? -10 : 0;
    }

    /** The gold a sentence's score is worth: one for every 10 points over 50, at most 5. */
    static int goldFor(int score) {
        return score < 60 ? 0 : Math.min(SentenceBean.AllGold, (score - 50) / 10);
    }

    /** The saved PK (a new one when none is). */
    public PkInfo createPkInfo() {
        PkInfo pk = JsonUtils.fromJson(RemoteValues.getString(PK_STORE, "info"), PkInfo.class);
        return pk != null ? pk : new PkInfo();
    }

    /** Makes mb current; reload reads its sentences again even when it already is. */
    public void setMission(MissionBean mb, boolean reload) {
        boolean same = mission != null && mb != null && mb.missionId != null && mb.missionId.equals(mission.missionId);
        mission = mb;
        if (reload || !same) {
            sentences = mb == null ? new ArrayList<SentenceBean>() : SentenceCache.getSentencesByMission(mb.missionId);
            data.clear();
            for (int i = 0; i < sentences.size(); i++) {
                data.add(null);
            }
            index = 0;
        }
    }

    public MissionBean getMission() {
        return mission;
    }

    public String getLessonId() {
        return mission == null ? null : mission.lessonId;
    }

    public String getMissionId() {
        return mission == null ? null : mission.missionId;
    }

    public int getDialogType() {
        return mission == null ? 0 : mission.dialogType;
    }

    public int getDialogRole() {
        return mission == null ? 0 : mission.dialogRole;
    }

    /** "exe", "hard" or "pass": which recordings the session plays and writes. */
    public void setLessonKey(String key) {
        lessonKey = key;
    }

    public int getSentenceCount() {
        return sentences.size();
    }

    public SentenceBean getSentence(int i) {
        return sentences.get(i);
    }

    public int getSentenceIndex() {
        return index;
    }

    public void selectSentence(int i) {
        if (i >= 0 && i < sentences.size()) {
            index = i;
        }
    }

    public SentenceBean getCurrentSentence() {
        return sentences.get(index);
    }

    public SentenceData getCurrentSentenceData() {
        return loadSentenceData(index, false);
    }

    /** The sentence's words and scores; refresh reads the stored scores again. */
    public SentenceData loadSentenceData(int i, boolean refresh) {
        if (i < 0 || i >= sentences.size()) {
            return null;
        }
        SentenceData d = data.get(i);
        if (d == null) {
            d = new SentenceData();
            TextParser parser = new TextParser();
            parser.parse(sentences.get(i).sentenceEn);
            d.words = parser.getWords();
            d.translations = parser.getSubWords();
            d.phones = parser.getExtras();
            data.set(i, d);
            refresh = true;
        }
        SentenceBean.Extra extra = sentences.get(i).extra;
        if (refresh && extra != null) {
            d.exeScore = extra.exeScore;
            d.exeScores = extra.exeArr;
            d.hardScore = extra.hardScore;
            d.hardScores = extra.hardArr;
        }
        return d;
    }

    /** Forgets the challenge scores of this run. */
    public void clearScores() {
        for (int i = 0; i < sentences.size(); i++) {
            SentenceData d = loadSentenceData(i, false);
            d.exeScore = -1;
            d.exeScores = null;
        }
    }

    /** Gives every sentence the challenge score. */
    public void fillScores(int score) {
        for (int i = 0; i < sentences.size(); i++) {
            loadSentenceData(i, false).exeScore = score;
        }
    }

    /**
     * Scores the current sentence (type: SentenceBean.TPass, TEasy or THard). Practice scores are
     * stored and earn gold up to the sentence's worth; returns the gold earned now.
     */
    public int applyScore(double score, int[] wordScores, int type) {
        int points = (int) Math.round(score);
        SentenceData d = getCurrentSentenceData();
        if (type == SentenceBean.TPass) {
            d.exeScore = points;
            d.exeScores = wordScores;
            return 0;
        }
        SentenceBean bean = getCurrentSentence();
        bean.setExeScore(points, wordScores, type);
        boolean hard = type == SentenceBean.THard;
        if (hard) {
            d.hardScore = points;
            d.hardScores = wordScores;
        } else {
            d.exeScore = points;
            d.exeScores = wordScores;
        }
        int had = hard ? bean.hardGold : bean.curGold;
        int gained = Math.max(0, goldFor(points) - had);
        if (hard) {
            bean.hardGold += gained;
        } else {
            bean.curGold += gained;
        }
        SentenceCache.saveSentence(bean);
        if (gained > 0) {
            UserSession.addCoins(gained);
            new RequestBuilder().setUrl(hard ? ApiUrls.addHardGoldUrl : ApiUrls.addUserGoldUrl)
                    .addParam("sentenceId", bean.sentenceId).addParam("score", points)
                    .addParam("gold", gained).send(null);
        }
        return gained;
    }

    /** The challenge's average, unscored sentences counting 0. */
    public int getAverageScore() {
        int n = sentences.size();
        if (n == 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < n; i++) {
            sum += Math.max(0, loadSentenceData(i, false).exeScore);
        }
        return sum / n;
    }

    /** The challenge scores in sentence order, "80,92,0". */
    public String getScoreString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sentences.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(Math.max(0, loadSentenceData(i, false).exeScore));
        }
        return sb.toString();
    }

    /** The key words of the mission (those with a meaning), their meanings and challenge scores. */
    public void collectWords(List<String> words, List<String> meanings, List<Integer> scores) {
        for (int i = 0; i < sentences.size(); i++) {
            SentenceData d = loadSentenceData(i, false);
            // the sentence's words with a meaning, without their punctuation, and their scores in the same order
            TextParser parser = new TextParser();
            parser.parse(sentences.get(i).sentenceEn);
            parser.collectWords(words, meanings, true);
            for (int w = 0; w < d.words.length; w++) {
                if (!TextUtils.isEmpty(d.translations[w])) {
                    scores.add(d.exeScores != null && w < d.exeScores.length ? d.exeScores[w] : 0);
                }
            }
        }
    }

    /** Records the current sentence; the score comes to cb. */
    public void setRecordCallback(AudioFocusManager.RecordCallback cb) {
        SentenceData d = getCurrentSentenceData();
        float seconds = 3;
        for (int i = 0; i < d.words.length; i++) {
            int length = d.phones[i] == null ? d.words[i].length() : d.phones[i].length();
            seconds += length > 3 ? length * 0.16667f : 0.5f;
        }
        AudioFocusManager.startRecord(d.words, d.phones, cb, getCurrentAacPath(), (int) seconds, 1000);
    }

    /** Where the learner's recordings of this mission are: its folder under audio/lessonId. */
    public File getAudioDir() {
        return mission == null ? null : AppCore.getRecordFile(mission.lessonId, mission.missionId, "");
    }

    /** The recordings' file names under the current key, one a sentence. */
    public String[] getSentenceFileNames() {
        String[] names = new String[sentences.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fileName(i);
        }
        return names;
    }

    private String fileName(int i) {
        return lessonKey + "_" + sentences.get(i).sentenceId + ".aac";
    }

    public File getCurrentAudioFile() {
        return new File(getAudioDir(), fileName(index));
    }

    public String getCurrentAacPath() {
        return getCurrentAudioFile().getPath();
    }

    /** The sentence's own audio, from the mission's package. */
    public String getCurrentMp3Path() {
        String url = getCurrentSentence().mp3Url;
        String name = url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
        return AppCore.getMissionFile(mission.lessonId, mission.missionId, name);
    }

    /** Where getCurrentSentenceAudioPath finds the recordings (the PK opponent's); null: the learner's. */
    public void setSentenceAudioDir(File dir) {
        sentenceAudioDir = dir;
    }

    public String getCurrentSentenceAudioPath() {
        return sentenceAudioDir == null ? getCurrentAacPath() : new File(sentenceAudioDir, fileName(index)).getPath();
    }
}
