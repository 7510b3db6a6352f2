/*
 * Shows the user's daily task list and lets them claim the sign-in task. On first view creation it
 * requests the task list, and onResponse syncs the statuses through TaskStatusHelper. sortTasks
 * then reorders the shared taskList with unfinished tasks first, and renderTasks rebuilds one
 * TaskItemHolder row per task in itemContainer. Tapping the sign-in icon sends a claim request;
 * its response marks that task done, adds any coins to the session, and re-sorts and re-renders.
 * An event of type 103 with a positive code marks task 4 done through the same sort-and-render
 * path, and tapping a row opens a description dialog, or an invite dialog for task 4.
 */
package com.telnevia.talk.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.frame.Analytics;
import app.frame.Closeables;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.acc.TaskBean;
import com.telnevia.talk.cache.store.UserKeys;
import com.telnevia.talk.core.StatsReporter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.TaskStatusHelper;

import java.util.ArrayList;

public class MyTaskFragment extends BaseTitleFragment implements RequestBuilder.RequestListener2,
        ApiCallback {

    public static final int    MY_TASK_CODE = 3400;
    private static final int   REQ_TASK_LIST      = 1600;
    private static final int   REQ_CLAIM_TASK     = 1601;

    private static final String ANALYTICS_TAG    = "tj_my_task";

    private static final int DIALOG_TASK_DESC     = 301;

    /**
     * Scratch buffers for sortTasks, which fills them from taskList and clears them again before
     * returning, so they are empty between calls.
     */
    private ArrayList<TaskBean> unfinishedTasks = new ArrayList<TaskBean>();
    private ArrayList<TaskBean> finishedTasks   = new ArrayList<TaskBean>();
    /**
     * Holders for the rows now in itemContainer, index-aligned with taskList; each renderTasks
     * call replaces the array.
     */
    private TaskItemHolder[]    itemViews       = null;

    private ImageView           signInIcon;
    private LinearLayout        itemContainer;
    private TextView            taskCountView;
    /**
     * Null until the list response arrives; the claim handler checks for that before re-sorting.
     */
    private ArrayList<TaskBean> taskList;

    /**
     * Created in loadTasks for task 4; onEvent calls requestReward on it at most once and then
     * sets it to null.
     */
    private TaskStatusHelper.TaskRewardCallback loadingDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so inflating, logging the entry event and loading the
        // list happen only on the first call; later calls return the same view.
        if (rootView == null) {
            Analytics.onEvent(ANALYTICS_TAG, "进入");

            rootView = inflater.inflate(R.layout.activity_acc_mytask, null);
            setTitles("返回", "我的任务", null);

            // Init views & members
            itemContainer = (LinearLayout) findView(R.id.mLlItem);
            taskCountView = (TextView) findView(R.id.mTvTaskCount);
            signInIcon = (ImageView) findView(R.id.mIvSi);

            loadTasks();

            setPageName("我的任务页面");

        }
        return rootView;
    }

    /**
     * Shows the loading indicator, then sends the list request, whose result arrives in onResponse
     * under REQ_TASK_LIST. Must run after rootView is inflated, because the reward callback is
     * built from its context.
     */
    public void loadTasks(){
        showLoading(true);
        new RequestBuilder().setListener(this).setRequestId(REQ_TASK_LIST).setUrl(ApiUrls.getTaskListUrl)
                .send(this);

        loadingDialog = TaskStatusHelper.createRewardCallback(rootView.getContext(), 4);
    }

    @Override
    public boolean onResponse(String url, ResponseData data) {
        // data.requestId carries the request code here, so each branch matches the request that
        // produced this response.
        switch (data.requestId) {
            case REQ_TASK_LIST:
                // Reads res.taskList from the response; a null result leaves the previous list and
                // rows as they were.
                taskList = data.getList(TaskBean.class, "res", "taskList");
                if (taskList != null) {
                    TaskStatusHelper.syncTaskStatuses(taskList);

                    // 排序并渲染任务列表
                    sortTasks();
                    renderTasks();
                }

                break;

            case REQ_CLAIM_TASK:
                // The claim response carries the completed task's info under res.taskInfo; with no
                // info, only the icon and the saved status below are updated.
                TaskBean.TaskInfo taskInfo = data.getObject(TaskBean.TaskInfo.class, new String[]{"res", "taskInfo"});
                if (taskInfo != null) {
                    showToast(taskInfo.finishDesc + "\r\n+" + taskInfo.coinNum + " 金币");
                    if (taskInfo.coinNum > 0) {
                        // Coins are added to the session only for a positive amount, though the
                        // toast shows the amount either way.
                        UserKeys.UserSession.addCoins(taskInfo.coinNum);
                    }

                    if (taskList != null) {
                        // Marks the claimed task done in place, so the re-sort moves it into the
                        // finished group.
                        updateTaskStatus(taskInfo.taskId, 1);

                        // 重新排序任务并渲染
                        sortTasks();
                        renderTasks();
                    }
                }

                // Runs for every claim response, even without taskInfo, so the icon and the stored
                // status for task 1 both switch to done.
                signInIcon.setImageResource(R.drawable.btn_si_already);
                TaskStatusHelper.saveTaskStatus(1, true);
                break;
        }
        // Both request kinds end here, so the indicator is hidden after either response.
        hideLoading();
        return true;
    }

    @Override
    public void onRequestError(int reqCode, int code, String msg, Throwable t) {
        showToast(ResponseData.errorMessage(code, msg, "请检查您的网络"));

        switch (reqCode) {
            case REQ_CLAIM_TASK:
                // For error code 10002 on a claim, the sign-in status is stored as done, the same
                // as after a successful claim.
                if (code == 10002) {
                    TaskStatusHelper.saveTaskStatus(1, true);
                }
                break;
        }

        hideLoading();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.mIvSi:    // ------- 签到图标
                // A claim is sent only when TaskStatusHelper reports task 1 as due; otherwise a
                // toast says it is already done. The tap is logged in both cases.
                if (TaskStatusHelper.isTaskDue(1)) {
                    new RequestBuilder().setListener(this).setRequestId(REQ_CLAIM_TASK).setUrl(ApiUrls.signInTaskUrl)
                            .send(this);

                } else {
                    showToast("今日已打卡");
                }
                Analytics.onEvent(ANALYTICS_TAG, "点我打卡");
                break;

            case R.id.mBtnHideCancle:   // ------- 隐藏对话框
                dismissDialog(DIALOG_TASK_DESC);
                break;
        }
    }

    // -------------------------------------------------- 任务列表项 --------------------------------------------------------------------
    private class TaskItemHolder implements View.OnClickListener {

        private View itemView;
        private int         position = 0;
        private RelativeLayout itemLayout;
        private TextView    nameView, coinView;
        private ImageView   iconView;
        private TaskBean    task;

        /**
         * Inflates a fresh row layout for each holder; holders are never reused across renders.
         */
        public TaskItemHolder(Context context) {
            itemView = View.inflate(context, R.layout.item_acc_task, null);
            initViews();
        }

        /**
         * Fills the row from the task. For task 1 it also switches the fragment's sign-in icon, so
         * the header icon follows the status of whichever bound task has id 1.
         */
        public void bind(int index, TaskBean task) {
            this.position = index;
            this.task = task;

            final int taskId = task.taskId;

            // 设置内容
            nameView.setText(task.taskName);
            coinView.setText("+" + task.coinNum + " 金币");

            // Status 0 means unfinished: ids 1 to 4 get their own icons, and other ids keep the
            // layout's default icon. Status 1 uses one shared finished icon with gray text. Any
            // other status leaves the row as inflated.
            if (task.taskStatus == 0) {
                if (taskId == 1) {
                    signInIcon.setImageResource(R.drawable.btn_si);
                }

                // 待完成任务
                if (taskId == 1) {
                    iconView.setImageResource(R.drawable.icon_acc_task_first);
                } else if (taskId == 2) {
                    iconView.setImageResource(R.drawable.icon_acc_task_firstexe);
                } else if (taskId == 3) {
                    iconView.setImageResource(R.drawable.icon_acc_task_firstpass);
                }else if (taskId == 4) {
                    iconView.setImageResource(R.drawable.my_task_icon_invite);
                }

                Closeables.ViewHelper.setTextColor(nameView, R.color.black);
                Closeables.ViewHelper.setTextColor(coinView, R.color.bg_ty_yellow);



            } else if (task.taskStatus == 1) {
                if (taskId == 1) {
                    signInIcon.setImageResource(R.drawable.btn_si_already);
                }

                // 已完成的任务
                iconView.setImageResource(R.drawable.icon_acc_task_finish);

                Closeables.ViewHelper.setTextColor(nameView, R.color.gray_17);
                Closeables.ViewHelper.setTextColor(coinView, R.color.gray_17);
            }
        }

        private void initViews() {
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.mRlItem);
            iconView = (ImageView) itemView.findViewById(R.id.mIvIcon);
            nameView = (TextView) itemView.findViewById(R.id.mTvTask);
            coinView = (TextView) itemView.findViewById(R.id.mTvCoin);
            itemLayout.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Logs an analytics action per task id. Task 4 shows the invite dialog and sets view
            // to null, which skips the description dialog below; ids 1 to 3 and unknown ids show
            // the description.
            switch (view.getId()) {
                case R.id.mRlItem:
                    // 点击描述
                    try {
                        String ac = null;
                        switch (task.taskId) {
                            case 1: ac = "打卡签到"; break;
                            case 2: ac = "练习一个课程"; break;
                            case 3: ac = "完成一次闯关"; break;
                            case 4:
                                ac = "完成一次邀请";
                                showInviteDialog(task.inviteText);
                                view = null;
                                break;
                        }
                        if (ac != null) {
                            Analytics.onEvent(ANALYTICS_TAG, ac);
                        }

                        // view 为 null 时不显示任务描述
                        if (view != null) {
                            // Each #x# in the description becomes a line break, e.g. "a#x#b" shows
                            // as two lines. A null description throws here, and the catch shows
                            // the exception as a toast instead of crashing.
                            final String taskDesc = task.taskDesc.replaceAll("#x#", "\n");
                            View inflate =  View.inflate(view.getContext(), R.layout.dialog_task_desc, null);
                            Closeables.ViewHelper.setText(inflate, R.id.mTvTitle, task.taskName);
                            Closeables.ViewHelper.setText(inflate, R.id.mTvContent, taskDesc);

                            showDialog(DIALOG_TASK_DESC, inflate, false, R.style.SpecialDialog);
                            break;
                        }
                    } catch (Exception e) {
                        showToast(e.toString());
                    }
                    break;
            }
        }
    }

    // -------------------------------------------------- Tool --------------------------------------------------------------------

    private void sortTasks() {
        // 对任务进行遍历，分类
        for (int i = 0; i < taskList.size(); i++) {
            // Partitions taskList by status, keeping the original order within each group; tasks
            // whose status is neither 0 nor 1 are dropped from the list. Example: [A done, B open,
            // C open] becomes [B, C, A], with the count text "今日未完成任务 2 个".
            final TaskBean task = taskList.get(i);
            if (task.taskStatus == 0) {
                unfinishedTasks.add(task);
            } else if (task.taskStatus == 1) {
                finishedTasks.add(task);
            }
        }
        taskList.clear();

        // 添加未完成的列表到当前链表
        final int unfinishedCount = unfinishedTasks.size();
        if (unfinishedCount > 0) {
            taskList.addAll(unfinishedTasks);
            taskCountView.setText("今日未完成任务 " + unfinishedCount + " 个");
        } else if (unfinishedCount == 0) {
            taskCountView.setText("今日任务已全部完成 ");
        }

        // 添加已完成的列表到当前链表
        if (finishedTasks.size() > 0) {
            taskList.addAll(finishedTasks);
        }

        // Emptied so the next call starts from empty buffers; taskList keeps its own references to
        // the tasks.
        unfinishedTasks.clear();
        finishedTasks.clear();
    }

    private void renderTasks() {
        // 释放现有容器项
        if (itemContainer.getChildCount() > 0) {
            // Old rows are removed first, so rendering twice never duplicates rows.
            itemContainer.removeAllViews();
        }

        // 创建新的对象列表
        final Context context = itemContainer.getContext();
        itemViews = new TaskItemHolder[taskList.size()];
        for (int i = 0; i < taskList.size(); i++) {
            TaskItemHolder taskHolder = new TaskItemHolder(context);
            // bind may change signInIcon, so after every render the header icon reflects the
            // status of task 1.
            taskHolder.bind(i, taskList.get(i));

            itemViews[i] = taskHolder;
            itemContainer.addView(itemViews[i].itemView);
        }

    }

    /**
     * Sets the status of the first task with this id and does nothing if none matches. Callers
     * re-sort and re-render afterwards to show the change.
     */
    private void updateTaskStatus(int taskId, int status) {
        for (TaskBean task: taskList) {
            if (task.taskId == taskId) {
                task.taskStatus = status;
                return;
            }
        }
    }

    /**
     * An empty or null invite text shows no dialog.
     */
    private void showInviteDialog(String inviteText){
        if(!TextUtils.isEmpty(inviteText))
            createDialog(1).setMessage(inviteText).show();
    }

    @Override
    public void onEvent(int type, int code, Object data) {
        switch (type) {
            case 103:
                // For type 103 with a positive code, the first such event triggers the reward
                // request, marks task 4 done and redraws, and every such event reports the invite.
                // Non-positive codes are ignored, and other types go to the superclass.
                if (code > 0) {
                    if (loadingDialog != null) {
                        loadingDialog.requestReward();
                        // Cleared so the reward is requested only once per loadTasks call.
                        loadingDialog = null;

                        // 更新UI
                        updateTaskStatus(4, 1);

                        // 重新排序任务并渲染
                        sortTasks();
                        renderTasks();
                    }

                    // 统计邀请
                    StatsReporter.reportInvite(code);
                }
                break;

            default:
                super.onEvent(type, code, data);
                break;
        }
    }
}
