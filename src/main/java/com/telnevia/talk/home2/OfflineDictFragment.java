/*
 * Lists offline dictionaries, one DictItem row per DictBean, and lets the user download, update,
 * cancel or delete them. loadDictList builds itemHolders in the same order as dictList, and every
 * later loop relies on index i naming the same dictionary in both. Each row owns a download task
 * whose progress drives its bar. Starting, resetting and finishing a download update the bean and
 * then call updateDeleteMode, which decides whether the shared delete button cancels downloads or
 * offers to delete local files. The popup listener classes call cancelDownloads and deleteAllLocal
 * and read deleteMode and confirmPopup directly.
 */
package com.telnevia.talk.home2;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.CnDic;
import com.telnevia.talk.bean.CnDic.DictBean;
import com.telnevia.talk.coin.WordDictManager.DictDownloadTask;
import com.telnevia.talk.core.AppCore;
import com.telnevia.talk.download.DownloadTaskFactory;
import com.telnevia.talk.util.DialogHelper;
import com.telnevia.talk.view.ProgressTask;
import app.download.DownloadController;
import app.frame.Closeables.ViewHelper;
import com.talk51.afast.utils.DataCleanUtil;
import com.talk51.afast.utils.NetUtil;

import java.util.ArrayList;

/**
 * 离线词典界面
 */
public class OfflineDictFragment extends BaseTitleFragment {

    public static final int DIALOG_REQUEST_CODE = 4300;
    /**
     * Dialog ids for the delete-done toast and the mobile-network download confirmation.
     */
    private static final int DISMISS_DIALOG_ID = 301;
    private static final int DOWNLOAD_DIALOG_ID = 302;
    /**
     * Message sent to onEvent to close the delete-done toast.
     */
    private static final int DELETE_DONE_WHAT = 4301;
    private LinearLayout dictContainer;
    private Button deleteButton;
    private ArrayList<DictBean> dictList;
    private Context context;

    /**
     * As a stored value, MODE_EMPTY means no mode yet; as an argument, it asks updateDeleteMode to
     * recompute from the list. MODE_LOCAL is the value 2 that DeleteConfirmClickListener checks.
     */
    private static final int MODE_EMPTY = 0;
    private static final int MODE_IDLE = 1;
    private static final int MODE_LOCAL = 2;
    private static final int MODE_DOWNLOADING = 3;
    /**
     * Starts as MODE_EMPTY, so the first computed mode always differs and updates the button.
     */
    int deleteMode = MODE_EMPTY;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view and rows are built once. loadDictList must run after dictContainer and
        // deleteButton are found, since it adds rows and sets the button.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_acc_offline_dic, null);
            context = getActivity();

            setLeftText("");
            setTitles("", "", null);
            this.dictContainer = findView(R.id.mLlDic);
            this.deleteButton = findView(R.id.mBtnDelete);

            loadDictList();
            deleteButton.setOnClickListener(this);
        }
        return rootView;
    }

    /**
     * MODE_EMPTY derives the mode from the list. A downloading dict wins at once; otherwise any
     * dict with localTime > 0 gives MODE_LOCAL; otherwise the mode is MODE_IDLE. A list with one
     * local and one downloading dict gives MODE_DOWNLOADING.
     */
    private void updateDeleteMode(int mode) {
        if (MODE_EMPTY == mode) {
            // 计算模式
            mode = MODE_IDLE;
            for (int i = 0; i < dictList.size(); i++) {
                DictBean dict = dictList.get(i);
                if (dict.isDowning) {
                    mode = MODE_DOWNLOADING;
                    break;
                } else if (dict.localTime > 0)
                    mode = MODE_LOCAL;
            }
        }
        // 更新UI
        if (deleteMode != mode) {
            // The button is touched only when the mode changes; MODE_IDLE hides it but keeps its
            // space.
            switch (mode) {
                case MODE_IDLE:
                    deleteButton.setVisibility(View.INVISIBLE);
                    break;

                case MODE_LOCAL:
                    deleteButton.setText("");
                    deleteButton.setVisibility(View.VISIBLE);
                    break;

                case MODE_DOWNLOADING:
                    deleteButton.setText("");
                    deleteButton.setVisibility(View.VISIBLE);
                    break;
            }
            deleteMode = mode;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.mBtnDelete:
            // Downloads are cancelled at once with no prompt, and local files need the popup. In
            // MODE_IDLE the tap does nothing.
            if (deleteMode == MODE_DOWNLOADING) {
                cancelDownloads();
            } else if (deleteMode == MODE_LOCAL) {
                showDeleteDialog();
            }
            break;

        case R.id.mBtnDlgLeft:
            // The tag is read as an Integer item position and bounds-checked against itemHolders
            // before that row starts downloading.
            if (v.getTag() != null) {
                int right = (Integer) v.getTag();
                if (itemHolders.length > right) {
                    itemHolders[right].updateDownloadState(true, dictList.get(right));
                    updateDeleteMode(MODE_DOWNLOADING);
                }
            }
        // The confirm case has no break and falls through here, so the download dialog is
        // dismissed after either button.
        case R.id.mBtnDlgRight:
            dismissDialog(DOWNLOAD_DIALOG_ID);
            break;

        default:
            super.onClick(v);
            break;
        }
    }

    /**
     * One row: it inflates its own item view and, as a progress task, feeds its download's
     * progress into progressBar2. position is its index into dictList and itemHolders.
     */
    private class DictItem extends ProgressTask.ProgressBarTask implements View.OnClickListener {

        private TextView nameView;
        private TextView downView;
        private ProgressBar progressBar2;
        /**
         * Taken from the fragment's activity when the row is created, so rows must be created
         * while the fragment is attached.
         */
        public Context context=OfflineDictFragment.this.getActivity();
        private View itemView;
        private int position;

        /**
         * Clearing isDowning before the refresh and save makes the stored bean say it is not
         * downloading. The refresh also removes the task from DownloadController.
         */
        public void cancelDownload(DictBean dictBean) {
            dictBean.isDowning=false;
            updateDownloadState(false, dictBean);
            CnDic.saveDictBean(dictBean);
        }

        public DictItem() {
            inflateItem();
        }

        /**
         * deleteAllLocal also calls this with the same position to refresh a row after resetting
         * its bean.
         */
        public void bind(final int position, DictBean dictBean) {
            this.position = position;
            nameView.setText(dictBean.name + "" + dictBean.filesize + "");
            if(dictBean.isDowning){
                updateDownloadState(true, dictBean);
            }else{
                updateDownloadState(false, dictBean);
            }
        }
        
        public DictItem inflateItem() {
            itemView = View.inflate(context, R.layout.item_offline_dic, null);
            bindViews();
            return this;
        }
        
        public void bindViews(){
            nameView=(TextView) itemView.findViewById(R.id.mTvName);
            downView=(TextView) itemView.findViewById(R.id.mTvDown);
            progressBar2=(ProgressBar) itemView.findViewById(R.id.mPbAll);
            downView.setOnClickListener(this);
        }

        /**
         * true starts or resumes the download task and shows progress; false removes the task and
         * sets the button from the bean's two times.
         */
        private void updateDownloadState(boolean down, DictBean dict) {

            if (down) {
                progressBar2.setVisibility(View.VISIBLE);
                setDownButton(false, "", R.color.gray_keyworddialog);
                // The task is keyed by dict id and url. isDowning is set and saved only when a key
                // came back and the flag was still false, so rebinding a downloading row does not
                // save again.
                taskKey = DownloadTaskFactory.addTask(dict.id, dict.url,
                        new DictDownloadTask(dict.id));
                if (null != taskKey && dict.isDowning == false) {
                    dict.isDowning = true;
                    CnDic.saveDictBean(dict);
                }
                attachProgressBar(taskKey, progressBar2);
                // Requests a first progress update right away.
                postUpdate(0);
            } else {
                progressBar2.setVisibility(View.INVISIBLE);
                progressBar2.setProgress(0);
                downView.setEnabled(true);

                // Removing the task from DownloadController is what stops the download on cancel,
                // reset or finish.
                if (taskKey != null) {
                    DownloadController.remove(taskKey);
                    taskKey = null;
                }

                // The button state comes from the two times. localTime 0 means not downloaded, a
                // different time means an update exists, and equal times mean up to date, so the
                // button is disabled. The listener is set again in the first case because the
                // up-to-date case clears it. For example, after deleteAllLocal sets localTime to
                // 0, the row becomes clickable again.
                if (dict.localTime == 0) {// 未下载
                    setDownButton(true, "", R.color.bg_ty_yellow_deep);
                    downView.setOnClickListener(this);
                } else if (dict.localTime != dict.update_time) {// 更新
                    setDownButton(true, "", R.color.bg_ty_yellow_deep);
                } else {
                    setDownButton(false, "", R.color.gray_keyworddialog);
                    downView.setOnClickListener(null);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.mTvDown:
                // On Wi-Fi the download starts at once. On mobile data a confirmation dialog is
                // shown with the row position. With neither connection, a network error toast is
                // shown.
                if (NetUtil.isWIFIConnection(context)) {
                    updateDownloadState(true, dictList.get(position));
                    updateDeleteMode(MODE_DOWNLOADING);
                } else if (NetUtil.isMobileConnection(context)) {
                    showDialog(DOWNLOAD_DIALOG_ID,
                            DialogHelper.createDialog(context, "", "", "", position),
                            false, R.style.SpecialDialog);
                } else {
                    showToast(R.string.download_net_err);
                }
                break;
            default:
                break;
            }
        }

        @Override
        protected void onReset() {
            // Called when the task resets: the row drops back to its idle state and the mode is
            // recomputed.
            log("");
            showToast(R.string.download_net_err);
            DictBean dict = dictList.get(position);
            dict.isDowning = false;
            updateDownloadState(false, dict);
            updateDeleteMode(MODE_EMPTY);
        }

        @Override
        protected boolean updateProgress(int key) {
            // When the base class accepts the update, the int passed in is written as the button
            // text.
            if (super.updateProgress(key)) {
                downView.setText(key + "");
                return true;
            }
            return false;
        }

        @Override
        protected void onFinished() {
            log("");

            DictBean dict = dictList.get(position);
            // Setting localTime to update_time marks the dict up to date, so the refresh below
            // disables its button.
            dict.localTime = dict.update_time;
            dict.isDowning = false;
            updateDownloadState(false, dict);
            updateDeleteMode(MODE_EMPTY);
        }

        /**
         * 设置下载按钮是否可点击、文字和颜色
         */
        private void setDownButton(boolean enable, String str, int color) {
            downView.setEnabled(enable);
            downView.setText(str);
            ViewHelper.setTextColor(downView, color);
        }
    }

    private DictItem[] itemHolders = null;

    private void loadDictList() {
        // fixDownloadStatus runs on the loaded list before any row binds, so rows bind with the
        // isDowning flags it leaves.
        dictList = CnDic.loadDic();
        CnDic.fixDownloadStatus(dictList);
        // One holder per dictionary, in list order. Rows whose isDowning is true start their task
        // again during bind.
        itemHolders = new DictItem[dictList.size()];
        for (int i = 0; i < itemHolders.length; i++) {
            DictItem holder = new DictItem();
            holder.bind(i, dictList.get(i));
            itemHolders[i] = holder;
            dictContainer.addView(itemHolders[i].itemView);
        }
        // Derives the first mode once every row is bound.
        updateDeleteMode(MODE_EMPTY);
    }

    /**
     * Built on first use and reused after that; the popup listener classes read it.
     */
    PopupWindow confirmPopup;
    TextView confirmText;

    private void showDeleteDialog() {
        if (confirmPopup == null) {
            View deleteView = View.inflate(context, R.layout.pop_delete_dic_menu, null);
            confirmText = (TextView) deleteView.findViewById(R.id.mTvConfirm);
            TextView cancelText = (TextView) deleteView.findViewById(R.id.mTvCancel);

            confirmText.setOnClickListener(new DeleteConfirmClickListener(this));
            cancelText.setOnClickListener(new DismissClickListener2(this));
            // 上弹动画
            Animation animationIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_yiyue);
            // The fade-in starts only when the popup is first built, not on later shows.
            deleteView.startAnimation(animationIn);
            // 点中区域外取消
            deleteView.setOnClickListener(new DismissPopupClickListener(this));

            // A full-screen, focusable, outside-touchable popup with a background drawable, so
            // outside touches and Back can close it.
            confirmPopup = new PopupWindow(context);
            confirmPopup.setWidth(LayoutParams.MATCH_PARENT);
            confirmPopup.setHeight(LayoutParams.MATCH_PARENT);
            confirmPopup.setBackgroundDrawable(new BitmapDrawable());
            confirmPopup.setFocusable(true);
            confirmPopup.setOutsideTouchable(true);
            confirmPopup.setContentView(deleteView);
        }

        // The confirm label is refreshed from the current deleteMode on every show.
        confirmText.setText(deleteMode == MODE_LOCAL ? "" : "");
        confirmPopup.showAtLocation(deleteButton, Gravity.BOTTOM, 0, 0);
        confirmPopup.update();
    }

    /**
     * 取消所有正在下载的词典
     */
    final void cancelDownloads() {
        // Only rows whose bean is downloading are cancelled. Each cancel clears isDowning, so the
        // recomputed mode is MODE_LOCAL or MODE_IDLE.
        DictBean dict;
        for (int i = 0; i < itemHolders.length; i++) {
            dict = dictList.get(i);
            if (dict.isDowning)
                itemHolders[i].cancelDownload(dict);
        }
        updateDeleteMode(MODE_EMPTY);
    }

    /**
     * 删除所有离线词典文件
     */
    final void deleteAllLocal() {
        // Files are removed from the dictionary directory first; then every bean is reset to not
        // downloaded, saved, and its row rebound.
        DataCleanUtil.deleteAllFiles(AppCore.getDictDir());

        for (int i = 0; i < itemHolders.length; i++) {
            DictBean dict = dictList.get(i);
            dict.localTime = 0;
            dict.isDowning = false;
            CnDic.saveDictBean(dict);
            itemHolders[i].bind(i, dict);
        }
        // Sets MODE_IDLE directly, since no dict has local data or a download left.
        updateDeleteMode(MODE_IDLE);
        showDeleteToast();
    }

    @Override
    public void onEvent(int what, int arg1, Object obj) {
        switch (what) {
        case DELETE_DONE_WHAT:
            dismissDialog(DISMISS_DIALOG_ID);// 移除提示窗口
            break;
        }
    }

    /**
     * 显示删除完成的提示窗口
     */
    private void showDeleteToast() {
        View toastView = View.inflate(context, R.layout.custom_toast, null);
        ViewHelper.setText(toastView, R.id.mTvTost, "");
        ((ImageView) toastView.findViewById(R.id.mIvIcon)).setImageResource(R.drawable.icon_delete_lesson);
        showDialog(DISMISS_DIALOG_ID, toastView, false, R.style.SpecialDialog3);
        // Posts DELETE_DONE_WHAT with a delay argument of 1000, so onEvent then closes the toast
        // dialog.
        sendMessage(DELETE_DONE_WHAT, 0, null, 1000);
    }

    @Override
    public void onDestroy() {
        // Each row's progress task is cancelled with false when the fragment is destroyed.
        for (int i = 0; i < itemHolders.length; i++) {
            itemHolders[i].cancel(false);
        }
        super.onDestroy();
    }
}
