package com.telnevia.talk.bean.lesson;

import com.telnevia.talk.bean.acc.UserExtra;

/** A PK's result as the server keeps it. pkResult: 1 lost, 2 won, 3 drawn. */
public class PkResult {
    public String pkId;
    public String pkUid;
    public String pkNickName;
    public String pkAvatar;
    public int pkScore;
    public UserExtra.Pk pkRate;
    public String missionId;
    public String lessonId;
    public int myScore;
    public int pkResult;
    public int myCoins;
    public int pkCoins;
    public int pkCoinPerfect;
}
