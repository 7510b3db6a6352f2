/*
 * Fragment that shows one album's audio and sentence items in a list, with each audio row's
 * download state and a mark on the row now playing. onCreateView first binds any AlbumInfo cached
 * in a PropertyCache file named "album" plus the id. It requests fresh data only when there is no
 * cache, or when the cache is over ten seconds old and the network is up. onResponse binds the
 * result and writes it back to the cache. While the fragment is resumed it is registered with
 * ListenManager, whose onStatus callbacks move playingIndex and the title-bar play icon. Rows poll
 * their download progress through delayed MSG_UPDATE_PROGRESS messages that handleMessage hands
 * back to each row's holder.
 */
package com.telnevia.talk.listen;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.listen.AlbumInfo;
import com.telnevia.talk.bean.listen.AlbumInfo.Album;
import com.telnevia.talk.bean.listen.AlbumInfo.Audio;
import com.telnevia.talk.bean.listen.AlbumInfo.DownInfo;
import com.telnevia.talk.bean.listen.AlbumInfo.HotItem;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.RequestBuilder.RequestListener2;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.player.PlayIconState;
import com.telnevia.talk.util.AnimationHelper;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.RoundProgressBar;
import com.talk51.afast.utils.NetUtil;
import com.talk51.afast.utils.ToastUtils;
import com.talk51.afast.utils.ViewHolder;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase.OnRefreshListener2;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables.ViewHelper;
import z.load.RequestState;
import z.load.LoadConstants.Listener;
import app.util.PropertyCache;

import java.util.ArrayList;

/**
 * Acts as its own scroll, item-click, request and player-status listener. When type is 1, onScroll
 * fades the title bar and the header texts as the album header scrolls away.
 */
public class AlbumDetailFragment extends BaseTitleFragment implements OnScrollListener, OnItemClickListener, ParamKeys, RequestListener2, ApiCallback, OnRefreshListener2, Listener {
    private static final int REQUEST_ALBUM = 1023;
    public static final int REQUEST_SENTENCE = 5300;
    /**
     * Added to each adapter position to form item ids; onItemClick subtracts it again to recover
     * the index into hotItems.
     */
    private static final int ITEM_ID_BASE = 10000;
    /**
     * Sent with a row holder as obj, so each holder's pending updates can be removed on their own.
     */
    private static final int MSG_UPDATE_PROGRESS = 5301;
    public static final int DIALOG_DOWNLOAD = 5301;
    public static final int MSG_RETRY = 5302;
    public static final int ITEM_ID_OFFSET = 10000;
    private ImageView leftIcon;
    private ListView listView;
    private TextView leftText;
    private TextView titleText;

    private View headerView;
    private ImageView loadingIcon;
    private RelativeLayout titleBar;
    private View titleLine;

    private AlbumInfo albumInfo;
    private String albumId;
    private AlbumAdapter adapter;

    private TextView listenDescText;
    private TextView albumNameText;
    private ArrayList<HotItem> hotItems;
    private RecycleImageView headBgImage;
    private ListenManager manager;
    private DownloadManager downloader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions smallImageOptions;
    /**
     * Index in hotItems of the audio the player reports for this album, or -1 when none of them
     * matches.
     */
    private int playingIndex = -1;
    private PlayIconState playIconState = new PlayIconState();
    private RelativeLayout errorView;
    private RelativeLayout containerLayout;

    private boolean recreating;
    // 1 shows the album header in the list
    private int type;

    /**
     * Scroll thresholds in pixels, all 0 until the first onScroll call computes them from the
     * screen density.
     */
    private int topThreshold = 0;
    private int midThreshold = 0;
    private int bottomThreshold = 0;

    /**
     * Top of the header view at the last onScroll that changed anything, used to switch the title
     * style only when a threshold is crossed.
     */
    private int lastScrollTop = 0;
    public Drawable listenTimeIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across calls, so returning to this fragment reuses the built view
        // and does not reload or re-request.
        if (rootView == null) {
            Analytics.onEvent("tj_lis_album", "进入");

            rootView = inflater.inflate(R.layout.frag_album, null);

            setPageName("趣听专辑页面");

            Bundle arguments = getArguments();
            if (arguments != null) {
                albumId = arguments.getString("albumId");
                type = arguments.getInt("type", 1);
            }
            // For the small row images, 3dp in pixels (6 at density 2) is passed as the last
            // option, against 0 for the header image.
            float density = rootView.getResources().getDisplayMetrics().density;
            imageOptions = ImageLoaderHelper.buildOptions(R.drawable.icon_album_img, R.drawable.icon_album_img, R.drawable.icon_album_img, 0);
            smallImageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, R.drawable.bg_lesson_normal_small, R.drawable.bg_lesson_normal_small, (int) (3 * density));


            initViews();
            // Must run after initViews, because it reads type and the list view that initViews set
            // up.
            setupScrollListener();

            // The cache file name includes albumId, so each album has its own file. It holds the
            // AlbumInfo under the key "albumId" and the time of the last successful request.
            PropertyCache cache = new PropertyCache(ListenManager.getInstance().getDataDirFile(), "album" + albumId, true);
            cache.load();

            albumInfo = cache.getObject("albumId", AlbumInfo.class);
            if (albumInfo != null) {
                long lastRequestTime = cache.getLong("last_request_time", 0L);
                bindAlbum();

                // Cached data is shown at once. It is refreshed in the background only if more
                // than 10,000 ms have passed since the last save and the network check passes.
                if (System.currentTimeMillis() - lastRequestTime > 10 * 1000 && NetUtil.checkNet(getActivity())) {
                    requestAlbum();
                }
            } else if (!NetUtil.checkNet(getActivity())) {
                showErrorView();
            } else {
                AnimationHelper.startLoading(loadingIcon, listView);
                requestAlbum();
            }
        }
        return rootView;
    }

    private void setupScrollListener() {
        // Only type 1 has the header whose texts setTextAlpha changes, so the fading scroll
        // handling is attached only then.
        if (type == 1)
            listView.setOnScrollListener(this);
    }

    private void initViews() {
        listenTimeIcon = getResources().getDrawable(R.drawable.icon_audio_listentime);
        // Bounds must be set because setCompoundDrawables, used in the rows, draws a drawable at
        // its own bounds.
        listenTimeIcon.setBounds(0, 0, listenTimeIcon.getMinimumWidth(), listenTimeIcon.getMinimumHeight());
        containerLayout = (RelativeLayout) findView(R.id.mRlContainer);
        listView = (ListView) findView(R.id.mAlbum);
        titleText = (TextView) findView(R.id.tv_title);
        leftText = (TextView) findView(R.id.tv_left);
        leftIcon = (ImageView) findView(R.id.mIvLeft);
        loadingIcon = (ImageView) findView(R.id.mIvLoading);

        titleBar = (RelativeLayout) findView(R.id.mRlTitle);
        titleLine = findView(R.id.mTitLine);

        ImageView upView = (ImageView) findView(R.id.mIvUp);

        if (type == 1) {
            // list with album header
            headerView = View.inflate(getActivity(), R.layout.frag_album_head, null);
            listenDescText = (TextView) headerView.findViewById(R.id.mTvListenDesc);
            albumNameText = (TextView) headerView.findViewById(R.id.mTvAlbumHeadName);
            headBgImage = (RecycleImageView) headerView.findViewById(R.id.mIvHeadBG);
            listView.addHeaderView(headerView);

            playIconState.setIconRes(upView, R.drawable.animation_list_music_white, R.drawable.icon_muisc_white01);
        } else {
            // Without a header the title bar starts in its solid style. The list is pushed down by
            // 50dp (100px at density 2).
            showTitleStyle(true);
            LayoutParams listParams = (LayoutParams) listView.getLayoutParams();
            listParams.setMargins(0, (int) (50 * rootView.getContext().getResources().getDisplayMetrics().density), 0, 0);
            upView.setImageResource(R.drawable.icon_muisc05);
            playIconState.setIconRes(upView, R.drawable.animation_list_music, R.drawable.icon_muisc05);
        }


        // The download manager must be set before the adapter is created, since binding rows and
        // refreshAudioStates query it.
        downloader = ListenManager.getInstance().getDownloadManager();
        adapter = new AlbumAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        manager = ListenManager.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reverses what onPause turns off, then re-reads download info in case it changed while
        // paused.
        manager.setPeriodicUpdate(true);
        refreshAudioStates(false);

        manager.put(this, this);
        // Replays the player's current state through onStatus, so the play icon and the playing
        // row are right before any new callback arrives.
        RequestState state = manager.state;
        onStatus(state.url, state.status);

        if (titleText != null) {
            titleText.setSelected(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops periodic updates and unregisters, so no player callbacks reach the fragment while
        // it is paused.
        manager.setPeriodicUpdate(false);

        manager.remove(this);

        if (titleText != null) {
            titleText.setSelected(false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;
        switch (msg.what) {
            // The obj is the holder that scheduled the message. The case falls through to the
            // MSG_RETRY break so that result stays true, and MSG_RETRY itself is only consumed.
            case MSG_UPDATE_PROGRESS:
                ((AlbumAudioHolder) msg.obj).refreshProgress();
            case MSG_RETRY:
                break;
            default:
                result = super.handleMessage(msg);
                break;
        }
        return result;
    }

    private void bindAlbum() {
        if (albumInfo != null && albumInfo.album != null) {
            Album album = albumInfo.album;
            // The header views exist only for type 1; with any other type they are null and must
            // not be touched.
            if (type == 1) {
                listenDescText.setText(album.description != null ? album.description : "");
                albumNameText.setText(album.nameCn != null ? album.nameCn : "");
                headBgImage.init(album.detailImage, imageOptions);
            }

            titleText.setText(album.nameCn != null ? album.nameCn : "");

            // The new list replaces the old one, and refreshAudioStates(true) attaches any known
            // download info and always redraws the list.
            hotItems = albumInfo.audio;
            refreshAudioStates(true);
        }
    }

    private void requestAlbum() {
        // The response arrives in onResponse or onRequestError, told apart from other requests by
        // REQUEST_ALBUM.
        RequestBuilder request = new RequestBuilder().setListener(this);
        request.setRequestId(REQUEST_ALBUM);
        request.setUrl(ApiUrls.getAudiosUrl);
        request.addParam("albumId", albumId);
        request.send((Object) this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                Analytics.onEvent("tj_lis_album", "返回");
                close(true);
                break;

            case R.id.mIvUp:
                Analytics.onEvent("tj_lis_playicon", "专辑详情页");
                Analytics.onEvent("tj_lis_album", "播放icon");
                // Opens the player screen for whatever is playing now, without changing the
                // playlist.
                pushFragment(new AudioListenFragment(), 2);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if (NetUtil.checkNet(getActivity())) {
            requestAlbum();
        } else {
            ToastUtils.showShortToast(R.string.net_exception2);
            // Without a network it does not request; MSG_RETRY is posted after 700 ms and
            // handleMessage only consumes it.
            sendMessage(MSG_RETRY, 0, null, 700);
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData rd) {
        // The album's id is overwritten with the id this fragment was opened with, so it matches
        // the cache file name and the request parameter.
        albumInfo = rd.getObject(AlbumInfo.class, "res");
        if (albumInfo != null && albumInfo.album != null) {
            albumInfo.album.id = albumId;
        }
        bindAlbum();

        // save to Cache file
        PropertyCache cache = new PropertyCache(ListenManager.getInstance().getDataDirFile(), "album" + albumId, true);
        cache.put("albumId", albumInfo);
        // This timestamp is what onCreateView compares against the 10-second limit next time.
        cache.put("last_request_time", Long.valueOf(System.currentTimeMillis()));
        cache.save();

        AnimationHelper.stopLoading(loadingIcon, listView);
        return true;
    }

    @Override
    public void onRequestError(int rc, int rs, String url, Throwable e) {
        // An error view appears only when nothing is shown yet; cached data stays visible if a
        // refresh fails.
        if (albumInfo == null) {
            showErrorView();
        }

        AnimationHelper.stopLoading(loadingIcon, listView);
    }

    private void showErrorView() {
        if (rootView == null)
            return;

        // The error layout is inflated and added over the root only once and only made visible on
        // later calls. This relies on the root being a RelativeLayout.
        if (errorView == null) {
            errorView = (RelativeLayout) View.inflate(rootView.getContext(), R.layout.common_network_error, null);
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            ((RelativeLayout) rootView).addView(errorView, params);
        }
        errorView.setVisibility(View.VISIBLE);

        // Switches the back button to the dark style and hides the play icon, since the list and
        // its header are hidden.
        leftIcon.setImageResource(R.drawable.btn_back);
        ViewHelper.setTextColor(leftText, R.color.titleColor);
        ViewHelper.setVisibility(rootView, R.id.mIvUp, View.INVISIBLE);
        listView.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only adapter rows carry ids of ITEM_ID_BASE or more, so header clicks are skipped.
        // Subtracting the base gives the data index whatever the header's position offset; for
        // example, id 10003 gives index 3.
        if (id >= ITEM_ID_BASE) {
            int index = (int) (id - ITEM_ID_BASE);
            if (index < hotItems.size()) {
                HotItem item = hotItems.get(index);
                if (item.type == 2) {
                    // sentence item
                    new ActivityHost.ActivityLauncher(getActivity(), SentenceAct.class, REQUEST_SENTENCE).put("albumId", item.id).put("type", 2).start();
                } else {
                    Analytics.onEvent("tj_lis_album", "音频item");

                    // set played list
                    ListenManager listenManager = ListenManager.getInstance();
                    // Playback restarts at index unless switchAlbum returns false and the
                    // manager's status is 6. The player screen is pushed either way.
                    if (listenManager.getPlaylist().switchAlbum(albumInfo, index) || listenManager.state.status != 6) {
                        ListenManager.getInstance().playAt(index);
                    }
                    pushFragment(new AudioListenFragment(), 2);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        log("onDestroy:" + recreating);
        // while recreating, clean up instead of destroying
        if (!recreating)
            super.onDestroy();
        else {
            // In this branch super.onDestroy is skipped; the flag is reset for the next time and
            // the fragment is unregistered from the manager.
            recreating = false;
            manager.remove(this);
        }
    }

    /**
     * Shows hotItems with no header logic of its own; the ListView adds the header ahead of these
     * rows.
     */
    public class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return hotItems != null ? hotItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return hotItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Offset ids let onItemClick tell data rows from the header and map them back to
            // hotItems.
            return ITEM_ID_BASE + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumAudioHolder holder;
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_album_audio, null);
                holder = new AlbumAudioHolder(convertView);
            } else {
                // A recycled view carries its holder as its tag, set in the holder's constructor.
                holder = (AlbumAudioHolder) convertView.getTag();
            }
            holder.bind(position);

            return convertView;
        }

    }

    /**
     * Holds one row's views and the item bound to it. It also drives that row's progress polling
     * and handles the download button and the dialog buttons that button opens.
     */
    private class AlbumAudioHolder implements OnClickListener {
        private HotItem hotItem;
        private View itemView;
        private RecycleImageView albumImage;
        private ImageView newBadge;
        private TextView nameText;
        private TextView countText;
        private ImageView playingIcon;
        private RelativeLayout downLayout;
        private ImageView downIcon;
        private RoundProgressBar downProgress;
        private TextView timeText;

        public AlbumAudioHolder(View view) {
            this.itemView = view;
            albumImage = (RecycleImageView) view.findViewById(R.id.mIvAlbum);
            newBadge = (ImageView) view.findViewById(R.id.mIvListenNew);
            nameText = (TextView) view.findViewById(R.id.mTvName);
            countText = (TextView) view.findViewById(R.id.mTvListenCount);
            playingIcon = (ImageView) view.findViewById(R.id.mIvListening);

            downLayout = (RelativeLayout) view.findViewById(R.id.mRlDownState);
            downIcon = (ImageView) view.findViewById(R.id.mIvDownState);
            downProgress = (RoundProgressBar) view.findViewById(R.id.mRpDownPrg);
            timeText = (TextView) ViewHolder.get(view, R.id.mTvTime);

            view.setTag(this);

            downLayout.setOnClickListener(this);
        }

        public void bind(int index) {
            // cancel pending progress updates of the previously bound item
            setProgressUpdate(false);

            // hotItem is read again by onClick and refreshProgress, so those always act on the
            // item bound last.
            hotItem = hotItems.get(index);
            albumImage.init(hotItem.coverImage, smallImageOptions);
            nameText.setText(hotItem.nameCn);

            if (hotItem.type == 2) {
                timeText.setText(hotItem.audioNumber + "集");
                timeText.setCompoundDrawables(null, null, null, null);
                downLayout.setVisibility(View.GONE);
                playingIcon.setVisibility(View.GONE);
            } else {
                downLayout.setVisibility(View.VISIBLE);
                // Audio rows show the play length with the listen-time icon; type 2 rows instead
                // show the count followed by "集" and no icon.
                String strTime = formatTime(hotItem.playSeconds);
                timeText.setText(strTime + "");
                timeText.setCompoundDrawables(listenTimeIcon, null, null, null);

                // addTime must parse as a long in milliseconds. The new badge shows when the item
                // was added less than 86,400,000 ms (one day) ago.
                long addTime = Long.parseLong(hotItem.addTime);
                newBadge.setVisibility(System.currentTimeMillis() - addTime < 24 * 3600 * 1000 ? View.VISIBLE : View.GONE);

                // Compares the row index with playingIndex, which onStatus keeps current, to start
                // or stop the animated playing icon.
                if (playingIndex == index) {
                    playingIcon.setVisibility(View.VISIBLE);
                    AnimationHelper.start(playingIcon);
                } else {
                    playingIcon.setVisibility(View.GONE);
                    AnimationHelper.stop(playingIcon);
                }

                DownInfo dinfo = hotItem.dinfo;
                if (dinfo != null) {
                    // Any state other than -3 shows the progress ring with current and total
                    // values and starts polling. State -3 shows the icon_down_ok drawable and
                    // hides the ring.
                    if (dinfo.mState != -3) {
                        downProgress.setVisibility(View.VISIBLE);
                        downIcon.setImageResource(R.drawable.audio_download);
                        downProgress.setMax((int) dinfo.mTotal);
                        downProgress.setProgress((int) dinfo.mCur);
                        setProgressUpdate(true);
                    } else {
                        downIcon.setImageResource(R.drawable.icon_down_ok);
                        downProgress.setVisibility(View.GONE);
                    }
                } else {
                    // With no download info the ring shows an empty 0 of 100.
                    downProgress.setVisibility(View.VISIBLE);
                    downProgress.setMax(100);
                    downProgress.setProgress(0);
                    downIcon.setImageResource(R.drawable.audio_download);
                }

            }

            ListenManager.setCountText(countText, hotItem.totalPlayTimes);
        }

        /**
         * Minutes are not wrapped into hours: 125 seconds gives "02:05" and 3725 gives "62:05".
         */
        private String formatTime(int secs) {
            return secs == 0 ? "00:00" : String.format("%02d:%02d", secs / 60, secs % 60);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mRlDownState:
                    Analytics.onEvent("tj_lis_album", "下载");

                    // Cancelling before scheduling leaves exactly one pending update for this
                    // holder, however often the button is pressed.
                    setProgressUpdate(false);
                    setProgressUpdate(true);

                    DownInfo dinfo = hotItem.dinfo;
                    // The manager's networkMode decides whether a tap enqueues at once, asks
                    // first, or only shows a toast.
                    switch (downloader.networkMode) {
                        // Nothing is enqueued here. The toast says download_end when current
                        // equals total, and download_net_error otherwise or when there is no info.
                        case 0:
                            if (dinfo != null) {
                                showToast(dinfo.mTotal != dinfo.mCur ? R.string.download_net_error : R.string.download_end);
                            } else {
                                showToast(R.string.download_net_error);
                            }
                            break;
                        // Enqueues right away. The toast reflects the info known before the
                        // enqueue: finished, in progress, or newly added.
                        case 1:
                            downloader.enqueue(hotItem, ListenManager.getInstance());

                            if (dinfo != null) {
                                if (dinfo.mTotal == dinfo.mCur) {
                                    showToast(R.string.download_end);
                                } else if (dinfo.mTotal > dinfo.mCur) {
                                    showToast(R.string.download_ing);
                                }
                            } else {
                                showToast(R.string.download_add);
                            }
                            break;
                        // For an item with no download info, a two-button dialog is shown whose
                        // buttons route back to this same onClick.
                        case 2:
                            if (dinfo == null) {
                                View dialogView = View.inflate(itemView.getContext(), R.layout.dlg_left_right, null);
                                Button right = (Button) ViewHelper.setText(dialogView, R.id.mBtnDlgRight, "取消");
                                Button left = (Button) ViewHelper.setText(dialogView, R.id.mBtnDlgLeft, "继续下载");
                                ViewHelper.setText(dialogView, R.id.mTvContent, R.string.wifi_error_hide);
                                right.setOnClickListener(this);
                                left.setOnClickListener(this);

                                showDialog(DIALOG_DOWNLOAD, dialogView, false, R.style.SpecialDialog);
                            } else if (dinfo.mCur == dinfo.mTotal) {
                                showToast(R.string.download_end);
                            } else {
                                showToast(R.string.download_ing);
                            }
                            break;
                    }
                    break;
                // Enqueues the item, then falls through to dismiss the dialog, as the cancel
                // button also does.
                case R.id.mBtnDlgLeft:
                    downloader.enqueue(hotItem, ListenManager.getInstance());
                    showToast(R.string.download_add);
                case R.id.mBtnDlgRight:
                    dismissDialog(DIALOG_DOWNLOAD);
                    break;
            }
        }

        /**
         * Polling runs every 100 ms through the fragment's handler. Removal passes this holder as
         * the object, so other rows' pending updates survive.
         */
        private void setProgressUpdate(boolean add) {
            if (add) {
                sendMessage(MSG_UPDATE_PROGRESS, 0, this, 100);
            } else if (handler != null) {
                handler.removeMessages(MSG_UPDATE_PROGRESS, this);
            }
        }

        /**
         * Each call cancels and, while the state is not -3, schedules the next one. The chain
         * therefore ends when state -3 is reached or when there is no download info.
         */
        public void refreshProgress() {
            setProgressUpdate(false);

            DownInfo info = hotItem.dinfo;
            if (info != null) {
                if (info.mState == -3) {
                    downIcon.setImageResource(R.drawable.icon_down_ok);
                    downProgress.setVisibility(View.GONE);
                }else {
                    downProgress.setMax((int) info.mTotal);
                    downProgress.setProgress((int) info.mCur);

                    setProgressUpdate(true);
                }
            }
        }
    }

    /**
     * Fills in download info for items that lack it from the download manager. The list is redrawn
     * only when something was filled in or forceRefresh was passed.
     */
    public void refreshAudioStates(boolean forceRefresh) {
        // With no items loaded yet, a forced refresh still redraws so the adapter reports an empty
        // list.
        if (hotItems == null) {
            if (forceRefresh)
                adapter.notifyDataSetChanged();
        } else {
            for (int i = 0; i < hotItems.size(); i++) {
                Audio audio = hotItems.get(i);

                if (audio.dinfo == null) {
                    // The item id is tried first with findByUrl, then with getAudioById; the first
                    // match's info is shared with the list item.
                    Audio audio2 = downloader.findByUrl(audio.id);
                    if (audio2 == null)
                        audio2 = downloader.getAudioById(audio.id);
                    if (audio2 != null) {
                        audio.dinfo = audio2.dinfo;
                        forceRefresh = true;
                    }
                }
            }

            if (forceRefresh)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Thresholds are computed once on the first call; topThreshold becomes -20, so the zero
        // check fails from then on. At density 2, midThreshold is -98 and bottomThreshold is -116.
        if (topThreshold == 0) {
            float density = view.getResources().getDisplayMetrics().density;
            topThreshold = -20;
            midThreshold = -(int) (49 * density);
            bottomThreshold = -(int) (58 * density);
        }

        // Once the header is fully off screen, its top can no longer be read, so the end state
        // (solid bar, hidden header text) is applied once.
        if (firstVisibleItem > 0) {
            // bottomThreshold - 100 acts as a marker below every threshold. Storing it stops this
            // block from repeating, and when the header returns the mid-threshold checks see a
            // value at or below midThreshold and switch the title back.
            if (bottomThreshold - 100 != lastScrollTop) {
                if (lastScrollTop > midThreshold) {
                    showTitleStyle(true);
                }
                if (lastScrollTop > bottomThreshold) {
                    setViewAlpha(titleBar, 1.0f);
                    setTextAlpha(0.0f);
                }
                lastScrollTop = bottomThreshold - 100;
            }
        } else {
            View itemView = view.getChildAt(0);
            if (itemView != null) {
                int top = itemView.getTop();
                // Work is done only when the header's top has moved since the last call.
                if (top != lastScrollTop) {
                    if (top >= topThreshold) {
                        if (lastScrollTop <= midThreshold) {
                            showTitleStyle(false);
                        }
                        setTextAlpha(1.0f);
                        setViewAlpha(titleBar, 1.0f);
                    } else if (top > midThreshold) {
                        // 0 to 1
                        float part = (top - midThreshold) * 1.0f / (topThreshold - midThreshold);
                        // At density 2, a top of -59 gives part (-59 + 98) / (-20 + 98) = 0.5, so
                        // the bar's alpha is 0.5 and the header texts' alpha is 0.75.
                        setViewAlpha(titleBar, part);
                        setTextAlpha(0.5f + part * 0.5f);

                        if (lastScrollTop <= midThreshold) {
                            showTitleStyle(false);
                        }
                    } else if (top > bottomThreshold) {
                        // 0 to 1 as the header scrolls further up
                        float part = (top - midThreshold) * 1.0f / (bottomThreshold - midThreshold);
                        // At density 2, a top of -107 gives part (-107 + 98) / (-116 + 98) = 0.5,
                        // so the bar's alpha is 0.5 and the text alpha is 0.25.
                        setViewAlpha(titleBar, part);
                        setTextAlpha(0.5f - (part) * 0.5f);

                        if (lastScrollTop > midThreshold) {
                            showTitleStyle(true);
                        }
                    } else {
                        // Above bottomThreshold the bar is opaque and the header texts are fully
                        // hidden.
                        setViewAlpha(titleBar, 1.0f);
                        setTextAlpha(0.0f);

                        if (lastScrollTop > midThreshold) {
                            showTitleStyle(true);
                        }
                    }

                    lastScrollTop = top;
                }
            }
        }
    }

    @SuppressLint("NewApi")
    private void setViewAlpha(View view, float alpha) {
        // View.setAlpha exists only from Honeycomb on; older devices skip the fade.
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            view.setAlpha(alpha);
        }
    }

    @SuppressLint("NewApi")
    private void setTextAlpha(float alpha) {
        if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
            albumNameText.setAlpha(alpha);
            listenDescText.setAlpha(alpha);
        }
    }

    /**
     * Switches between the solid style (white bar, dark back button and text, visible title and
     * divider, dark play icon) and the transparent style over the header with white icons.
     */
    private void showTitleStyle(boolean showTitle) {
        if (showTitle) {
            titleText.setVisibility(View.VISIBLE);
            titleBar.setBackgroundColor(0xffffffff);
            leftIcon.setImageResource(R.drawable.btn_back);
            playIconState.setStateRes(R.drawable.animation_list_music, R.drawable.icon_muisc05);
            titleLine.setVisibility(View.VISIBLE);
            leftText.setTextColor(0xff525252);
        } else {
            titleText.setVisibility(View.INVISIBLE);
            titleBar.setBackgroundColor(Color.TRANSPARENT);
            leftIcon.setImageResource(R.drawable.btn_back2);
            playIconState.setStateRes(R.drawable.animation_list_music_white, R.drawable.icon_muisc_white01);
            leftText.setTextColor(0xffffffff);
            titleLine.setVisibility(View.INVISIBLE);
        }
        // setStateRes only changes the stored resources; refreshIcon applies them to the play icon
        // at once.
        playIconState.refreshIcon();
    }

    @Override
    public boolean onStatus(String url, int status) {
        // The play icon follows every status; only the row marker below depends on the status
        // code.
        playIconState.onStatus(url, status);

        // Only statuses 6 and 9 mark a row; any other status clears the marker. Each branch
        // redraws the list only when playingIndex actually changes.
        if (status == 6 || status == 9) {
            // A result of -1 means the reported url is not one of this album's items.
            int position = AlbumDataStore.indexOfAudio(hotItems, url);
            if (position == -1) {
                if (playingIndex != -1) {
                    playingIndex = -1;
                    adapter.notifyDataSetChanged();
                }
            } else if (playingIndex != position) {
                playingIndex = position;
                adapter.notifyDataSetChanged();
            }
        } else {
            if (playingIndex != -1) {
                playingIndex = -1;
                adapter.notifyDataSetChanged();
            }
        }
        return false;
    }

    @Override
    public boolean onProgress(String url, int prg, int total, int remain) {
        // Playback progress is not shown on this screen, so the callback only returns false.
        return false;
    }

}
