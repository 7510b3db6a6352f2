package com.telnevia.talk.bean.acc;

/**
 * A daily task; taskStatus 1 is done. taskDesc marks line breaks with "#x#".
 */
public class TaskBean {
    public int taskId, coinNum, taskStatus;
    public String taskName, taskDesc, inviteText;

    /** The answer to claiming a task. */
    public static class TaskInfo {
        public int taskId, coinNum;
        public String finishDesc;
    }
}
