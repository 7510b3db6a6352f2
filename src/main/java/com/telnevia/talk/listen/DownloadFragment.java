/*
 * Shows the audios held by the download manager on two swipeable pages. Page 0 uses
 * DownloadManager.audios and page 1 uses its queue, and each page has its own list, edit mode and
 * selection set. onCreateView builds the views once, then initData binds adapters to the manager's
 * own lists and reconciles and starts downloads. Clicks go through onClick by view id, and each
 * page's slot buttons change id at runtime so one switch serves several roles. While resumed the
 * fragment is the manager's state listener, and queue rows poll their progress through delayed
 * DOWNLOAD_UPDATE_REQUEST messages that onEvent hands back to the row holder.
 */
package com.telnevia.talk.listen;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.listen.AlbumInfo.Audio;
import com.telnevia.talk.bean.listen.AlbumInfo.DownInfo;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.player.PlayIconState;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.ToastHelper;
import com.telnevia.talk.view.RoundProgressBar;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import app.database.LocalDb;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import z.load.RequestState;

/**
 * The fragment is itself the pager listener, the list-click listener and the download-manager
 * listener, so all three kinds of callback land on one object and share currentPage.
 */
public class DownloadFragment extends BaseTitleFragment implements ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, DownloadManager.StateListener {

    public static final int PAGE_CHANGE_REQUEST = 5500;
    /**
     * Message code that refreshItem uses to schedule a row's progress refresh; onEvent matches it
     * and casts the payload back to AudioItemHolder.
     */
    public static final int DOWNLOAD_UPDATE_REQUEST = 5522;
    /**
     * Dialog id given to both showDialog and dismissDialog, so the network prompt opened in
     * onDownStateClick can be closed from its own buttons.
     */
    private static final int DIALOG_REQUEST = 5501;

    private ListView[] listViews = new ListView[2];
    private DisplayImageOptions coverOptions;
    private TextView downloadingTab;
    private TextView downloadedTab;
    private PlayIconState audioPlayer = new PlayIconState();
    private DownloadManager downloadManager;
    private TextView emptyText;
    private LinearLayout emptyView;

    private ViewPager pager;
    /**
     * Per-page selection, indexed like the pages; a HashSet matches entries by the Audio objects'
     * equals and hashCode.
     */
    public HashSet<Audio>[] selectedItems = new HashSet[2];
    private boolean editMode[] = new boolean[2];
    private RelativeLayout[] pageRoots = new RelativeLayout[2];

    private DownloadListAdapter[] listAdapters = new DownloadListAdapter[2];
    /**
     * initData fills this with the manager's own list references, not copies, so removing through
     * an iterator here changes the manager's data, and the == checks elsewhere tell the pages
     * apart.
     */
    private ArrayList<Audio>[] audioLists = new ArrayList[2];
    private View[] pageViews = new View[2];
    /**
     * Indexes 0 and 1 hold the first slot button of each page, and 2 and 3 hold the edit slot, so
     * currentPage and currentPage + 2 pick the two buttons of the page on screen.
     */
    private TextView[] pageButtons = new TextView[4];
    private int currentPage = 0;
    private DownloadPagerAdapter pagerAdapter = new DownloadPagerAdapter();
    /**
     * Both labels are rebuilt by refreshCounts and read by refreshView.
     */
    private String downloadedLabel = "";
    private String downloadingLabel = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When rootView is already set the cached view is returned, so the analytics event,
        // inflation and data setup run only for the first build.
        if (rootView == null) {
            Analytics.onEvent("tj_lis_mydownload", "");
            rootView = inflater.inflate(R.layout.frag_audio_down, null);
            setLeftText("");
            // initViews must run first, because initData sets adapters on the list views it finds.
            initViews();
            initData();
        }
        return rootView;
    }

    private void initData() {
        downloadManager = ListenManager.getInstance().getDownloadManager();
        coverOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small,
                R.drawable.bg_lesson_normal_small,R.drawable.bg_lesson_normal_small,(int)(8*getResources().getDisplayMetrics().density));
        selectedItems[0] = new HashSet<Audio>();
        selectedItems[1] = new HashSet<Audio>();
        audioLists[0] = downloadManager.audios;
        audioLists[1] = downloadManager.queue;
        listAdapters[0] = new DownloadListAdapter(0);
        listAdapters[1] = new DownloadListAdapter(1);
        // The manager is reconciled and started before the adapters are attached, so the first
        // draw already reflects that state.
        downloadManager.reconcile();
        downloadManager.startDownloads(ListenManager.getInstance());
        listViews[0].setAdapter(listAdapters[0]);
        listViews[1].setAdapter(listAdapters[1]);
        // The labels must exist before updateView, because refreshView writes them into the tab
        // and slot buttons.
        refreshCounts();
        // true gives the downloaded tab styling, matching currentPage 0 at startup.
        updateView(true);
    }

    private void initViews() {
        pager = (ViewPager) findView(R.id.mVpDown);
        // Both pages inflate the same layout, so every lookup below is made once per page view.
        pageViews[0] = View.inflate(rootView.getContext(), R.layout.page_download, null);
        pageViews[1] = View.inflate(rootView.getContext(), R.layout.page_download, null);
        downloadedTab = (TextView) findView(R.id.mTvDown);
        downloadingTab = (TextView) findView(R.id.mTvDownloadling);
        audioPlayer.setIconRes((ImageView) findView(R.id.mIvUp), R.drawable.animation_list_music, R.drawable.icon_muisc05);

        pageButtons[0] = (TextView) pageViews[0].findViewById(R.id.mTvPause);
        pageButtons[1] = (TextView) pageViews[1].findViewById(R.id.mTvPause);
        pageButtons[2] = (TextView) pageViews[0].findViewById(R.id.mTvEdit);
        pageButtons[3] = (TextView) pageViews[1].findViewById(R.id.mTvEdit);
        listViews[0] = (ListView) pageViews[0].findViewById(R.id.mLvDownList);
        listViews[1] = (ListView) pageViews[1].findViewById(R.id.mLvDownList);
        pageRoots[0] = (RelativeLayout) pageViews[0].findViewById(R.id.mRlRoot);
        pageRoots[1] = (RelativeLayout) pageViews[1].findViewById(R.id.mRlRoot);
        // Only the downloaded page's list forwards row taps to onItemClick.
        listViews[0].setOnItemClickListener(this);

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
    }

    /**
     * Inflates the shared empty placeholder on first use, then hands it to setParent with the
     * current page's root and full-size params, so one view follows the user between pages.
     */
    private void updateEmptyView() {
        if (pageRoots != null) {
            if (emptyView == null) {
                emptyView = (LinearLayout) View.inflate(getActivity(), R.layout.frag_null, null);
                emptyText = (TextView) emptyView.findViewById(R.id.mTvNull);
                RecycleImageView iv = (RecycleImageView) emptyView.findViewById(R.id.mIvNull);
                iv.init(R.drawable.bg_lesson_null, null);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            Closeables.ViewHelper.setParent(emptyView, pageRoots[currentPage], params);
        }
    }

    @Override
    public void onClick(View v) {
        // A page button can arrive here as mTvPause, mTvEdit, mTvCancel, mTvSelectAll or
        // mTvCancelAll, because setTabAction rewrites its id to match the page's state.
        switch (v.getId()) {
            case R.id.mIvUp:// 播放音频信息
                // The play icon does nothing while the current page is in edit mode.
                if (!editMode[currentPage]) {
                    Analytics.onEvent("tj_lis_mydownload", "");
                    Analytics.onEvent("tj_lis_playicon", "我的本地音频页");
                    this.pushFragment(new AudioListenFragment(), 2);
                }
                break;
            case R.id.mTvDown:
                Analytics.onEvent("tj_lis_mydownload", "");
                pager.setCurrentItem(0);
                break;
            case R.id.mTvDownloadling://正在下载的列表
                Analytics.onEvent("tj_lis_mydownload", "");
                pager.setCurrentItem(1);
                break;
            case R.id.mBtn_del:// 删除按钮
                Analytics.onEvent("tj_lis_mydownload", "");
                // With nothing selected only a toast appears; otherwise edit mode ends, and the
                // counts are rebuilt before refreshView reads them.
                if (selectedItems[currentPage].size() == 0) {
                    showToast("至少选择一个删除");
                } else {
                    deleteSelected();
                    editMode[currentPage] = false;
                    refreshCounts();
                    refreshView();
                }
                break;
            case R.id.mTvCancel://取消按钮
                Analytics.onEvent("tj_lis_mydownload", "");
                selectedItems[currentPage].clear();
                editMode[currentPage] = false;
                refreshView();
                break;
            case R.id.mTvCancelAll://全不选按钮
                Analytics.onEvent("tj_lis_mydownload", "");
                selectAll(false);
                break;
            case R.id.mTvSelectAll://全选按钮
                Analytics.onEvent("tj_lis_mydownload", "");
                selectAll(true);
                break;
            case R.id.tv_left:
                Analytics.onEvent("tj_lis_mydownload", "");
                close(true);
                break;
            case R.id.mTvEdit:
                Analytics.onEvent("tj_lis_mydownload", "");
                selectedItems[currentPage].clear();
                editMode[currentPage] = true;
                refreshView();
                break;
            case R.id.mTvPause:
                Analytics.onEvent("tj_lis_mydownload", "");
                // Pausing acts on the manager as a whole, so the queue adapter is redrawn
                // whichever page is shown.
                downloadManager.pauseAll();
                listAdapters[1].notifyDataSetChanged();
                break;
        }
    }

    /**
     * Walks the current page's list and removes each row found in the selection, taking it out of
     * the set too so the loop can stop once nothing is left. Example: queue [a, b, c] with {a}
     * selected stops after a and never visits b or c.
     */
    public void deleteSelected() {
        Iterator<Audio> audios = audioLists[currentPage].iterator();
        while (audios.hasNext()) {
            Audio audio = audios.next();
            if (selectedItems[currentPage].remove(audio)) {
                // A row in state -2 also has its task cancelled before it leaves the list.
                if (audio.dinfo.mState == -2) {
                    downloadManager.cancelTask(audio);
                }
                // Removal goes through the iterator because the list is being iterated;
                // ArrayList.remove here would cause a ConcurrentModificationException.
                audios.remove();
                if (selectedItems[currentPage].size() == 0) {
                    break;
                }
            }
        }
        // After the lists change, downloads are restarted and the manager is saved.
        downloadManager.startDownloads(ListenManager.getInstance());
        downloadManager.save();
        if (audioLists[currentPage] == downloadManager.audios) {
            refreshCounts();
        }
        // Clears any selected entries that were not found in the list.
        selectedItems[currentPage].clear();
    }

    @Override
    public void onEvent(int what, int arg, Object obj) {
        switch (what) {
            case DOWNLOAD_UPDATE_REQUEST:
                AudioItemHolder item = (AudioItemHolder) obj;
                item.updateProgress();
                break;
            default:
                super.onEvent(what, arg, obj);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ListenManager manager = ListenManager.getInstance();
        manager.setPeriodicUpdate(true);
        manager.put(this, audioPlayer);

        downloadManager.listener = this;

        onStateChanged();

        RequestState state = manager.state;
        audioPlayer.onStatus(state.url, state.status);
        audioPlayer.refreshIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalDb.LocalValues.putBoolean("mp3down", "mp3down", false);
        ListenManager manager = ListenManager.getInstance();
        manager.setPeriodicUpdate(false);
        downloadManager.listener = null;

        manager.remove(this);
    }

    /**
     * current is true when the downloaded page is shown; the placeholder is moved first so
     * refreshView can then show or hide it.
     */
    private void updateView(boolean current) {
        updateEmptyView();
        updateTabs(current);
        refreshView();
    }

    private void updateTabs(boolean current) {
        downloadedTab.setSelected(current);
        downloadingTab.setSelected(!current);
        emptyText.setText(current ? "下载的听力音频会出现在这里" : "还没有下载任务哦");
    }

    /**
     * The placeholder and the mRlPauseTitle bar always show opposite states: true shows the bar
     * and hides the placeholder.
     */
    private void setPauseTitleVisible(boolean visible) {
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        Closeables.ViewHelper.setVisibility(pageViews[currentPage], R.id.mRlPauseTitle, visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Gives the button the action's id, which onClick later switches on. Action 0 leaves a plain,
     * non-clickable label, as used for the downloaded count.
     */
    private void setTabAction(TextView tab, int action, String text) {
        tab.setId(action);
        tab.setText(text);
        if (action != 0) {
            tab.setOnClickListener(this);
        } else {
            tab.setOnClickListener(null);
            tab.setClickable(false);
        }
    }

    /**
     * Rebuilds the current page's controls from editMode and the list size: the delete bar in edit
     * mode, the placeholder when the list is empty, and otherwise the two slot buttons.
     */
    private void refreshView() {
        // Guards calls that arrive before initData has fetched the manager.
        if (downloadManager == null) {
            return;
        }
        boolean edit = editMode[currentPage];
        Closeables.ViewHelper.setVisibility(pageViews[currentPage], R.id.mRlAudioDel, edit ? View.VISIBLE : View.GONE);
        downloadingTab.setText(downloadingLabel);
        listAdapters[currentPage].notifyDataSetChanged();
        int count = audioLists[currentPage].size();
        if (count == 0) {
            this.setPauseTitleVisible(false);
        } else {
            setPauseTitleVisible(true);
            if (!edit) {
                // On the downloaded page the first slot shows the count label and cannot be
                // clicked; on the queue page it becomes a pause-all button.
                if (audioLists[currentPage] == downloadManager.audios) {
                    setTabAction(pageButtons[currentPage], 0, downloadedLabel);
                } else {
                    setTabAction(pageButtons[currentPage], R.id.mTvPause, "");
                }
                setTabAction(pageButtons[currentPage + 2], R.id.mTvEdit, "");
            } else {
                // In edit mode the edit slot becomes cancel, and the first slot becomes select-all
                // or deselect-all.
                setTabAction(pageButtons[currentPage + 2], R.id.mTvCancel, "");
                updateSelectAllState();
            }
        }
    }

    /**
     * Compares with >=: with 3 rows and 3 selected the slot becomes mTvCancelAll, and with 2
     * selected it stays mTvSelectAll. An empty list with nothing selected also counts as fully
     * selected.
     */
    private void updateSelectAllState() {
        if (selectedItems[currentPage].size() >= audioLists[currentPage].size()) {
            setTabAction(pageButtons[currentPage], R.id.mTvCancelAll, "");
        } else {
            setTabAction(pageButtons[currentPage], R.id.mTvSelectAll, "");
        }
    }

    /**
     * Builds the labels from the manager's list sizes; while the queue is empty the downloading
     * label is blank, so the tab shows no count.
     */
    private void refreshCounts() {
        downloadedLabel = downloadManager.audios.size() + "" + downloadManager.formatCacheSize(getActivity()) +
                ")";
        ArrayList<Audio> queue = downloadManager.queue;
        downloadingLabel = queue.size() == 0 ? "" : (queue.size() + "" + ")");
    }

    /**
     * false only clears the selection, and true adds every row of the current page; then the slot
     * button and the ticks are redrawn.
     */
    public void selectAll(boolean selected) {
        selectedItems[currentPage].clear();
        if (selected) {
            for (Audio audio : audioLists[currentPage]) {
                selectedItems[currentPage].add(audio);
            }
        }
        updateSelectAllState();
        listAdapters[currentPage].notifyDataSetChanged();
    }

    /**
     * Two fixed pages whose views were inflated in initViews; instantiateItem adds the cached view
     * and returns it as its own key, which isViewFromObject checks by identity.
     */
    class DownloadPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews[position]);
            return pageViews[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews[position]);
        }

    }

    /**
     * Adapter over the audioLists entry chosen by listType; it reads the list live, so the
     * manager's changes appear after notifyDataSetChanged.
     */
    private class DownloadListAdapter extends BaseAdapter {

        private int listType;

        public DownloadListAdapter(int listType) {
            this.listType = listType;
        }

        @Override
        public int getCount() {
            return audioLists[listType].size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Ids are offset by 1000 so onItemClick can turn an id back into a position; getItem
            // returns null, so rows are read from audioLists directly.
            return 1000 + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AudioItemHolder holder;
            // A new row creates a holder and stores it as the view's tag; a recycled row reuses
            // that holder, and bind retargets it.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_audio_down, null);
                holder = new AudioItemHolder(convertView, listType);
            } else {
                holder = (AudioItemHolder) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }

    }

    /**
     * Holds one row's views and its bound Audio. It also handles clicks on the row, its state
     * button and the network dialog buttons, and it is the payload of its own progress messages.
     */
    private class AudioItemHolder implements View.OnClickListener {

        private int listType;
        private RecycleImageView coverView;
        private TextView nameView;
        private TextView countView;
        private RelativeLayout stateLayout;
        private RoundProgressBar progressBar;
        private ImageView stateIcon;
        private Audio audio;
        private ImageView tickView;
        View itemView;

        public AudioItemHolder(View convertView, int listType) {
            this.itemView = convertView;
            this.listType = listType;
            coverView = (RecycleImageView) convertView.findViewById(R.id.mIvAlbum);
            nameView = (TextView) convertView.findViewById(R.id.mTvName);
            countView = (TextView) convertView.findViewById(R.id.mTvListenCount);
            stateLayout = (RelativeLayout) convertView.findViewById(R.id.mRlDownState);
            progressBar = (RoundProgressBar) convertView.findViewById(R.id.mRpDownPrg);
            stateIcon = (ImageView) convertView.findViewById(R.id.mIvDownState);
            tickView = (ImageView) convertView.findViewById(R.id.mIvTick);

            convertView.setTag(this);
        }

        public void bind(int position) {
            // First drops any pending progress message for this holder, because a recycled row may
            // still be polling for its previous audio.
            refreshItem(false, this);
            // An out-of-range position leaves the row's old content in place.
            if (position < audioLists[listType].size() && position >= 0) {
                audio = audioLists[listType].get(position);
                DownInfo dinfo = audio.dinfo;
                // Downloaded rows hide the state button; queue rows show it and schedule a refresh
                // in 100 ms.
                if (listType == 0) {
                    stateLayout.setVisibility(View.GONE);
                } else {
                    stateLayout.setVisibility(View.VISIBLE);
                    stateLayout.setOnClickListener(this);
                    stateIcon.setImageResource(dinfo.mState == -1 ?
                            R.drawable.audio_pasue : R.drawable.audio_download);
                    refreshItem(true, this);
                }

                // A total of 0 or 1 shows as blank text, and updateProgress fills in the size once
                // a larger total is known.
                if (dinfo.mTotal > 1) {
                    String nameLable = Formatter.formatFileSize(countView.getContext(), dinfo.mTotal);
                    countView.setText(nameLable);
                } else {
                    countView.setText("");
                }
                coverView.init(audio.coverImage, coverOptions);
                nameView.setText(audio.nameCn);
                // In edit mode the holder takes the row's clicks; otherwise the listener is
                // cleared, and a tap on the downloaded page reaches onItemClick.
                if (editMode[listType]) {
                    tickView.setVisibility(View.VISIBLE);
                    tickView.setImageResource(selectedItems[currentPage].contains(audio) ?
                            R.drawable.selected : R.drawable.selectno);
                    itemView.setOnClickListener(this);
                } else {
                    tickView.setVisibility(View.GONE);
                    itemView.setOnClickListener(null);
                    itemView.setClickable(false);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Toggles the row in the selection and updates its tick and the slot button in
                // place, without redrawing the list.
                case R.id.mRlRoot:
                    if (selectedItems[currentPage].contains(audio)) {
                        tickView.setImageResource(R.drawable.selectno);
                        selectedItems[currentPage].remove(audio);
                    } else {
                        tickView.setImageResource(R.drawable.selected);
                        selectedItems[currentPage].add(audio);
                    }
                    updateSelectAllState();
                    break;
                case R.id.mRlDownState:
                    onDownStateClick(audio);
                    break;
                case R.id.mBtnDlgLeft:
                    // The left dialog button sets state 0 with mMobile 1, restarts downloads and
                    // resumes polling for this row.
                    audio.dinfo.mState = 0;
                    audio.dinfo.mMobile = 1;
                    downloadManager.startDownloads(ListenManager.getInstance());
                    refreshItem(true, this);
                    // falls through to close the dialog
                case R.id.mBtnDlgRight:
                    dismissDialog(DIALOG_REQUEST);
                    break;
            }
        }

        /**
         * Switches on dinfo.mState: -3 does nothing, -2 becomes -1 and its task is cancelled, -1
         * branches on networkMode, and any other value is set to -1. In every branch,
         * onStateChanged, startDownloads and save run afterwards.
         */
        public void onDownStateClick(Audio audio) {
            // Stops polling first so a progress message cannot redraw the row while its state
            // changes.
            refreshItem(false, this);
            DownInfo dinfo = audio.dinfo;
            switch (dinfo.mState) {
                case -3:
                    break;
                case -2:
                    Analytics.onEvent("tj_lis_mydownload", "");
                    dinfo.mState = -1;
                    downloadManager.cancelTask(audio);
                    break;
                case -1:
                    Analytics.onEvent("tj_lis_mydownload", "");
                    // Mode 0 only shows a toast, mode 1 restarts the row at once with mMobile 0,
                    // and mode 2 defers the choice to a dialog whose buttons call back into
                    // onClick.
                    switch (downloadManager.networkMode) {
                        case 0:
                            ToastHelper.showDialogToast(itemView.getContext(),
                                    "网络似乎断开了，请检查连接" );
                            break;
                        case 1:
                            dinfo.mState = 0;
                            dinfo.mMobile = 0;
                            downloadManager.startDownloads(ListenManager.getInstance());
                            refreshItem(true, this);
                            break;
                        case 2:
                            // ask before downloading on this network
                            View dlgView = View.inflate(itemView.getContext(), R.layout.dlg_left_right, null);
                            Button dlgRight = (Button) Closeables.ViewHelper.setText(dlgView,
                                    R.id.mBtnDlgRight, "");
                            Button dlgLeft = (Button) Closeables.ViewHelper.setText(dlgView,
                                    R.id.mBtnDlgLeft, "");
                            Closeables.ViewHelper.setText(dlgView, R.id.mTvContent, R.string.wifi_error_hide);
                            dlgRight.setOnClickListener(this);
                            dlgLeft.setOnClickListener(this);

                            showDialog(DIALOG_REQUEST, dlgView, false, R.style.SpecialDialog);
                            break;
                    }
                    break;
                default:
                    Analytics.onEvent("tj_lis_mydownload", "");
                    dinfo.mState = -1;
                    break;
            }
            onStateChanged();
            downloadManager.startDownloads(ListenManager.getInstance());
            downloadManager.save();
        }

        /**
         * Runs from onEvent while a queue row is polled. It stops the pending message, redraws the
         * bar, and schedules the next refresh only while the state is -2; state -3 instead calls
         * onStateChanged so the lists and counts catch up.
         */
        public void updateProgress() {
            refreshItem(false, this);
            DownInfo dinfo = audio.dinfo;
            if (dinfo.mState == -3) {
                onStateChanged();
            } else {
                CharSequence count = countView.getText();
                long max = dinfo.mTotal;
                if (count.equals("") && max > 1) {
                    String nameLable = Formatter.formatFileSize(countView.getContext(), max);
                    countView.setText(nameLable);
                }
                // The bar takes ints, so mTotal and mCur are cast, and each setter is called only
                // when the value differs. Example: mTotal 5242880 and mCur 1048576 set progress to
                // a fifth of max.
                if (progressBar.getMax() != (int) max) {
                    progressBar.setMax((int) max);
                }
                if (progressBar.getProgress() != (int) dinfo.mCur) {
                    progressBar.setProgress((int) dinfo.mCur);
                }
                if (dinfo.mState == -2) {
                    refreshItem(true, this);
                }

            }
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pos) {
        // currentPage is set first because everything after it reads that field; edit mode on the
        // queue page is dropped if the queue emptied while the user was away.
        currentPage = pos;
        if (editMode[currentPage] && currentPage == 1 && audioLists[1].size() == 0) {
            selectedItems[currentPage].clear();
            editMode[currentPage] = false;
        }
        updateView(pos == 0);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    // drops a pending progress refresh for the item and optionally schedules the next one
    private void refreshItem(boolean delay, AudioItemHolder item) {
        // Removing before sending leaves at most one pending message per holder, even when bind
        // and updateProgress both schedule one.
        removeMessage(DOWNLOAD_UPDATE_REQUEST, item);
        if (delay) {
            sendMessage(DOWNLOAD_UPDATE_REQUEST, 0, item, 100);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Analytics.onEvent("tj_lis_mydownload", "");
        // item ids start at 1000
        if (id >= 1000L) {
            // Example: id 1003 gives position 3, which is played only if the current list still
            // has at least 4 rows.
            position = (int) (id - 1000L);
            if (position < audioLists[currentPage].size()) {
                ListenManager manager = ListenManager.getInstance();
                // playAt runs when switchList returns true or when status is not 6; the listening
                // screen opens in either case.
                if (manager.getPlaylist().switchList(1, audioLists[currentPage], position) ||
                        manager.state.status != 6) {
                    manager.playAt(position);
                }
                pushFragment(new AudioListenFragment(), 2);
            }
        }
    }

    @Override
    public void onStateChanged() {
        refreshCounts();
        if (editMode[currentPage]) {
            // An emptied page leaves edit mode. On the queue page, selected items that are no
            // longer in the queue are pruned, so the select-all comparison is not inflated by
            // them. Example: with {a, b} selected, if b leaves the queue the selection becomes
            // {a}.
            if (audioLists[currentPage].size() == 0) {
                selectedItems[currentPage].clear();
                editMode[currentPage] = false;
            } else if (selectedItems[currentPage].size() > 0 && audioLists[currentPage] ==
                    downloadManager.queue) {
                Iterator<Audio> audios = selectedItems[currentPage].iterator();
                while (audios.hasNext()) {
                    Audio audio = audios.next();
                    if (!audioLists[currentPage].contains(audio)) {
                        audios.remove();
                    }
                }
            }
        }
        refreshView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
