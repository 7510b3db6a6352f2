/*
 * Tracks task completion by day in a remote key-value group named "task", keyed by task id and
 * holding the day the task was completed. A task is due while the current day is greater than its
 * stored day. TaskRewardCallback requests the reward for a due task, credits coins, shows a toast
 * and then stores today as the completion day, so the same task is not rewarded again that day.
 */
package com.telnevia.talk.util;

import android.content.Context;

import app.database.RemoteDb.RemoteValues;

import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.TaskBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.net.TimeUtil;

import java.util.ArrayList;

public class TaskStatusHelper {

    public static TaskRewardCallback createRewardCallback(Context context, int taskId) {
        if (isTaskDue(taskId)) {
            return new TaskRewardCallback(context, taskId);
        }
        // 任务已完成, 忽略通知奖励数据
        return null;
    }

    /**
     * 同步任务完成状态(已完成的保存完成时间, 未完成的清除记录)
     * @param tasks 任务列表
     */
    public static void syncTaskStatuses(ArrayList<TaskBean> tasks) {
        for (TaskBean task : tasks) {
            // Only taskStatus 1 counts as done; any other value removes the record.
            saveTaskStatus(task.taskId, task.taskStatus == 1);
        }
    }

    public static boolean isTaskDue(int taskId) {
        int d = RemoteValues.getInteger("task", "" + taskId);
        // A stored day equal to today is not due; any earlier stored day is.
        return TimeUtil.currentDay() > d;
    }

    public static void saveTaskStatus(int taskId, boolean done) {
        if (done) {
            RemoteValues.putInt("task", "" + taskId, TimeUtil.currentDay());
        } else {
            RemoteValues.remove("task", "" + taskId);
        }
    }

    public static class TaskRewardCallback implements RequestBuilder.RequestListener2, ApiCallback {
        private Context context;
        private int taskId;

        public TaskRewardCallback(Context ah, int taskId) {
            super();
            this.context = ah;
            this.taskId = taskId;
        }

        public void requestReward() {
            if (context == null) {
                return;
            }
            String url = null;
            // Only ids 2, 3 and 4 have a reward URL; any other id sends nothing.
            switch (taskId) {
            case 2:
                url = ApiUrls.practiceTaskUrl;
                break;
            case 3:
                url = ApiUrls.finishMissionTaskUrl;
                break;
            case 4:
                url = ApiUrls.inviteTaskUrl;
                break;
            }
            if (url != null) {
                // The task id is also used as the request id.
                new RequestBuilder().setListener(this).setRequestId(taskId).setUrl(url).send(context);
            }
        }

        public void detach() {
            context = null;
        }

        @Override
        public boolean onResponse(String tag, ResponseData data) {
            TaskBean.TaskInfo task = data.getObject(TaskBean.TaskInfo.class, new String[]{"res", "taskInfo"});
            if (task != null) {
                if (task.coinNum > 0) {
                    UserKeys.UserSession.addCoins(task.coinNum);
                }
                if (context != null) {
                    ToastHelper.showDialogToast(context, task.finishDesc + "\r\n+" + task.coinNum + " 金币");
                }
            }
            // The task is marked done even when the response has no taskInfo, and the context is
            // dropped so no later toast is shown.
            saveTaskStatus(taskId, true);
            context = null;
            return true;
        }

        @Override
        public void onRequestError(int id, int errCode, String errMsg, Throwable err) {
            // Only error 10002 marks the task done; other errors leave it due, so a later request
            // can try again.
            if (errCode == 10002) {
                saveTaskStatus(taskId, true);
                context = null;
            }
        }
    }

}
