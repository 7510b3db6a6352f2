/*
 * Builds the add-friend page as one list with two modes. While the search box has focus, the list
 * shows nickname search results. Otherwise it shows three collapsible sections: people nearby,
 * matches from phone contacts, and WeChat/QQ invites. Every row is stored as an integer code in
 * itemTypes, which refreshItems rebuilds from the section state fields and lists; the adapter, the
 * item-click handler and the row holders all decode these codes the same way. Nearby loading runs
 * a location lookup and then a request, and contacts loading runs phone collection and then a
 * request. Their results and failures come back through onEvent, onResponse and onRequestError,
 * and each of these updates the state and calls refreshItems.
 */
package com.telnevia.talk.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.acc.FansBean;
import com.telnevia.talk.bean.acc.UserBean;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.core.StatsReporter;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ContactPhoneCollector;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.util.LocationHelper;
import com.telnevia.talk.util.TaskStatusHelper;
import com.telnevia.talk.view.PinnedSectionListView;
import com.talk51.afast.view.RecycleImageView;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;

import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.NetLis;
import app.frame.list.LoadMoreHelper;
import app.frame.Closeables.ViewHelper;
import app.http.HttpCenter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * [添加好友页]
 */
public class AddFriendFragment extends BaseTitleFragment implements
        View.OnFocusChangeListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener,
        ParamKeys, RequestBuilder.RequestListener2, ApiCallback {
    /**
     * TAG is the analytics event id used for every click reported from this page.
     */
    private static final String TAG = "tj_add_friend";
    private String keyword;
    /**
     * Request ids 7201 to 7207 are built on this base. They tag network requests, the location and
     * contact collector callbacks and the load-more signal, and onEvent and onResponse switch on
     * them.
     */
    public final static int REQUEST_BASE = 7200;
    private final static int REQ_SEARCH = REQUEST_BASE + 1;
    private final static int REQ_NEARBY = REQUEST_BASE + 2;
    private final static int REQ_CONTACTS = REQUEST_BASE + 3;
    private final static int REQ_FOLLOW = REQUEST_BASE + 4;
    private final static int REQ_LOCATION = REQUEST_BASE + 5;
    private final static int REQ_CONTACT_COLLECT = REQUEST_BASE + 6;
    private final static int REQ_LOAD_MORE = REQUEST_BASE + 7;

    /**
     * Holds one code per row. 10, 20 and 30 are the nearby, contacts and invite headers, and 11
     * and 21 are the nearby and contacts error rows. 31 and 32 are the WeChat and QQ invite rows.
     * 1000+i, 2000+i and 3000+i point at index i of searchList, nearbyList and contactsList.
     */
    private ArrayList<Integer> itemTypes = new ArrayList<>();
    private ListView listView;
    private EditText etSearch;
    private TextView tvCancel;
    /**
     * searchList starts empty and is never reassigned, while nearbyList and contactsList stay null
     * until their first response arrives.
     */
    private ArrayList<FansBean> searchList = new ArrayList<FansBean>();
    private ArrayList<FansBean> nearbyList;
    private ArrayList<FansBean> contactsList;
    private FriendAdapter adapter;
    private DisplayImageOptions defaultAvatar;
    /**
     *     从搜索结果进入详情后返回，
     *     需保留搜索结果并重新显示
     */
    private boolean needRefresh = false;

    private int contactsState = 0; // 0无 1 下载 2下载完成 3 error
    private int nearbyState = 0; // 0无 1 下载 2下载完成 3 error
    private int qqState = 0; // 0 收起 2 展开
    private int nearbyErrorCode = 0; // 0 网络错误 1 请求失败 2 未获得位置权限 3 无数据
    private int contactsErrorCode = 0; // 0 网络错误 1 请求失败 2 未获得通讯录 3 无数据
    /**
     * Mirrors the search box focus and decides which mode refreshItems builds.
     */
    private boolean hasFocus = false;
    /**
     * Holds the page number reported by the last search response; load-more asks for the page
     * after it.
     */
    private int searchPage = 0;
    /**
     * True only when the last search page held exactly 20 results.
     */
    private boolean hasMore = false;
    private LoadMoreHelper loadMoreHelper;
    // 关注状态变化，回到页面时需刷新列表
    private boolean needNotify = false;
    private LocationHelper nearbyLocator;
    private ImageView nearbyArrow;
    private ImageView contactsArrow;
    private Animation rotateAnim;
    /**
     * Holds contact data from the collector, so later contact requests can skip collecting it
     * again.
     */
    private String contactsJson;
    private ContactPhoneCollector contactsLoader;
    private String longitude;
    private String latitude;
    private UserBean.InviteInfo inviteInfo;
    /**
     * Holds the holder of the row whose button or body was clicked last; the follow response
     * updates this holder.
     */
    private FriendItemHolder clickedHolder;
    /**
     * Set to null once the reward is requested, so the reward is requested at most once per
     * fragment.
     */
    private TaskStatusHelper.TaskRewardCallback taskCoinHandle = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView survives view recreation, so inflation and wiring run only on the first call;
        // later calls return the same tree with its list state intact.
        if (rootView == null) {
            Analytics.onEvent(TAG, "进入");
            rootView = inflater.inflate(R.layout.frag_add_friend, null);
            setTitles("返回", "添加好友", null);
            listView = (ListView) findView(R.id.mLvFriend);
            etSearch = (EditText) findView(R.id.mEdSearch);
            tvCancel = (TextView) findView(R.id.mTvCancel);
            etSearch.setOnEditorActionListener(this);
            etSearch.setOnFocusChangeListener(this);
            // A click on the search box is handled in onClick, which hides the empty-results text.
            etSearch.setOnClickListener(this);
            inviteInfo = UserSession.getUser().inviteInfo;
            nearbyLocator = new LocationHelper(this, REQ_LOCATION);
            contactsLoader = new ContactPhoneCollector(this, REQ_CONTACT_COLLECT);
            // Fills itemTypes before the adapter exists; the adapter reads that list directly, so
            // the three headers show on first display.
            loadInitialData();
            rotateAnim = AnimationUtils.loadAnimation(rootView.getContext(),
                    R.anim.rotate_progress);
            rotateAnim.setInterpolator(new LinearInterpolator());
            loadMoreHelper = new LoadMoreHelper();
            // Attaches the next-page loading footer layout to the list used for search paging.
            loadMoreHelper.attach(listView, R.layout.item_next_page_loading);
            adapter = new FriendAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            // Placeholder avatar options shared by every user row.
            defaultAvatar = ImageLoaderHelper.buildOptions(
                    R.drawable.bg_nologin_person, 300);
            setPageName("添加好友页");
        }
        return rootView;
    }

    private void loadInitialData() {
        // 关注状态变化消息
        registerEvent(8512);

        taskCoinHandle = TaskStatusHelper.createRewardCallback(
                rootView.getContext(), 4);

        // The starting rows are the three collapsed headers. Header 30 is added here without a
        // check, but refreshItems adds it only when invite text exists.
        itemTypes.clear();
        itemTypes.add(10);
        itemTypes.add(20);
        itemTypes.add(30);
    }

    /**
     * Appends a header code and then the rows under it, chosen by state. State 3 adds only the
     * error row type+1, states 0 and 1 add nothing, and any other state adds size consecutive
     * codes from start. For example, type 10 with state 2, start 2000 and size 3 adds 10, 2000,
     * 2001, 2002, while state 3 adds 10, 11.
     */
    private void addItemRange(int type, int state, int start, int size) {
        itemTypes.add(type);
        switch (state) {
        case 3: // 错误
            size = 1;
            start = type + 1;
            break;
        case 0: // 收起
        case 1: // 下载中
            size = 0;
            break;
        }
        int end = start + size;
        while (start < end) {
            itemTypes.add(start++);
        }
    }

    /**
     * Rebuilds the whole row list from the current state and notifies the adapter. A state change
     * shows on screen only after this call.
     */
    private void refreshItems() {
        itemTypes.clear();
        if (hasFocus) {
            // Search mode has no headers: 5 results give codes 1000 to 1004, and a null list gives
            // no rows.
            int end = searchList == null ? 1000 : searchList.size() + 1000;
            int start = 1000;
            while (start < end) {
                itemTypes.add(start++);
            }
        } else {
            int size = nearbyList == null ? 0 : nearbyList.size();
            addItemRange(10, nearbyState, 2000, size);
            size = contactsList == null ? 0 : contactsList.size();
            addItemRange(20, contactsState, 3000, size);
            if (inviteInfo != null && !TextUtils.isEmpty(inviteInfo.inviteText)) {
                // With qqState 0 the invite header stands alone, and with qqState 2 rows 31 and 32
                // follow it; the section appears only when invite text is present.
                addItemRange(30, qqState, 31, 2);
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Releases the location helper when the fragment is destroyed.
        if (nearbyLocator != null)
            nearbyLocator.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // needRefresh is set when a search result was opened. The results survived the focus loss,
        // so search mode is restored here.
        if (needRefresh) {
            hasFocus = true;
            refreshItems();
            needRefresh = false;
        }
        // Follow changes that arrived while the page was hidden are drawn now.
        if (needNotify && adapter != null) {
            adapter.notifyDataSetChanged();
            needNotify = false;
        }
    }

    @Override
    public void onEvent(int type, int extra, Object obj) {
        switch (type) {
        case 8512: // 关注状态变化
            // While resumed, follow changes come from this page's own follow response, which
            // already updated the clicked holder. So only changes made elsewhere are applied to
            // the lists here; extra 2 means followed.
            if (!isResumed()) {
                boolean isFollowed = extra == 2;
                String userId = (String) obj;
                // All three lists are searched, and needNotify ends up true if any of them held
                // the user.
                needNotify = updateFollowStatus(searchList, userId, isFollowed);
                needNotify = updateFollowStatus(contactsList, userId,
                        isFollowed) || needNotify;
                needNotify = updateFollowStatus(nearbyList, userId, isFollowed) || needNotify;
            }
            break;
        case 103: // 邀请任务回调
            // A positive extra requests the reward once and sets taskStatus to 1, which hides the
            // coin badge on header 30; the value of extra is then passed to the invite report.
            if (extra > 0) {
                if (taskCoinHandle != null) {
                    taskCoinHandle.requestReward();
                    taskCoinHandle = null;
                    if (inviteInfo != null) {
                        inviteInfo.taskStatus = 1;
                    }
                }
                adapter.notifyDataSetChanged();

                StatsReporter.reportInvite(extra);
            }
            break;
        case REQ_CONTACT_COLLECT:
            // An empty collector result or extra 1 becomes contacts error code 2; otherwise the
            // collected data is sent to the server.
            contactsJson = (String) obj;
            if (TextUtils.isEmpty(contactsJson) || extra == 1) {
                contactsErrorCode = 2;
                contactsState = 3;
                refreshItems();
            } else {
                requestContacts();
            }
            break;
        case REQ_LOCATION:
            // extra 0 means a location fix was obtained. Any other value becomes the nearby error
            // code as it is, so it must match the codes bind reads (2 shows the permission
            // message).
            if (extra == 0) {
                latitude = nearbyLocator.getLatitude();
                longitude = nearbyLocator.getLongitude();
                requestNearby();
            } else {
                nearbyErrorCode = extra;
                nearbyState = 3;
                refreshItems();
            }
            break;
        case REQ_LOAD_MORE:
            // The load-more signal resets the footer to state 0.
            loadMoreHelper.setState(0);
            break;
        default:
            super.onEvent(type, extra, obj);
            break;
        }
    }

    /**
     * Sets the follow status on the first bean whose userId matches and returns true. A null list
     * or no match returns false, and at most one bean per list changes.
     */
    private boolean updateFollowStatus(ArrayList<FansBean> lists,
            String userId, boolean isFollowed) {
        if (lists != null) {
            for (FansBean bean : lists) {
                if (!TextUtils.isEmpty(bean.userId)
                        && bean.userId.equals(userId)) {
                    bean.followStatus = isFollowed;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left:
            close(true);
            Analytics.onEvent(TAG, "返回");
            break;
        case R.id.mTvCancel:
            // Clearing focus triggers onFocusChange(false), which switches back to section mode
            // and drops the results.
            etSearch.clearFocus();
            etSearch.setText("");
            setRefreshState(false, null);
            loadMoreHelper.setState(0);
            break;
        case R.id.mEdSearch:
            Analytics.onEvent(TAG, "搜索框");
            ViewHelper.setVisibility(rootView, R.id.mTvDataNull, View.GONE);
            break;
        case R.id.mLlFollow:
            // Row buttons carry their holder as a tag, set in createView, so the click is passed
            // to that row.
            clickedHolder = (FriendItemHolder) v.getTag();
            if (clickedHolder != null) {
                clickedHolder.onFollowClick();
            }
            break;
        case R.id.mRlNetError:
            clickedHolder = (FriendItemHolder) v.getTag();
            if (clickedHolder != null) {
                clickedHolder.onRetryClick();
            }
            break;
        case R.id.mTvDistance:
            clickedHolder = (FriendItemHolder) v.getTag();
            if (clickedHolder != null) {
                clickedHolder.onInviteClick();
            }
            break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId) {
        case EditorInfo.IME_ACTION_SEARCH:
            // Input that is empty after trimming only shows a toast.
            String key = etSearch.getText().toString().trim();
            if (TextUtils.isEmpty(key)) {
                showToast("请输入关键词查找");
            } else {
                // Page -1 sends no page parameter. Loading is shown only if the request was
                // actually sent.
                if (searchKeyword(-1, key)) {
                    setRefreshState(false, null);
                    showLoading(true);
                }
            }
            break;
        default:
            break;
        }

        // Returning false lets the editor also run its default handling of the action.
        return false;
    }

    @Override
    public void onLoadMore(int state) {
        // 加载下一页
        if (state == 2 && !TextUtils.isEmpty(keyword) && hasMore) {
            searchKeyword(searchPage + 1, keyword);
        }
        // The footer is set to 1 while more pages may remain, and to 0 otherwise.
        loadMoreHelper.setState(hasMore ? 1 : 0);
    }

    /**
     * The response or failure for this request is handled under REQ_CONTACTS.
     */
    private void requestContacts() {
        new RequestBuilder().setListener(this)
                .addParam("contacts", contactsJson)
                .setRequestId(REQ_CONTACTS).setUrl(ApiUrls.contactsSearchUrl)
                .send(this);
    }

    /**
     * Latitude and longitude were filled by the REQ_LOCATION callback before this request runs.
     */
    private void requestNearby() {
        new RequestBuilder().setListener(this).addParam("lat", "" + latitude)
                .addParam("lon", "" + longitude)
                .setRequestId(REQ_NEARBY).setUrl(ApiUrls.nearbySearchUrl)
                .send(this);
    }

    /**
     * 搜索关键字
     */
    private boolean searchKeyword(int page, String key) {
        // Returns false without sending anything when the network type is 0; otherwise it sends
        // the search and returns true.
        boolean result = true;
        if (NetLis.getNetworkType(rootView.getContext()) == 0) {
            showToast("无网络，请检查网络后重试");
            result = false;
        } else {
            setRefreshState(true, null);
            RequestBuilder builder = new RequestBuilder().setListener(this);
            // Pages -1 and 1 both omit the page parameter, so a new search uses the server's
            // default page.
            if (page > 1) {
                builder.addParam("page", page);
            }
            builder.addParam("nickname", key).setRequestId(REQ_SEARCH)
                    .setUrl(ApiUrls.searchUserByNicknameUrl).send(this);
        }
        return result;
    }

    @Override
    public void onRequestError(int requestType, int status, String errorHing,
            Throwable error) {
        // Search and follow failures only clear their indicators. Section failures become error
        // code 1, and only that code lets the error row retry.
        switch (requestType) {
        case REQ_SEARCH:
            hideLoading();
            setRefreshState(false, null);
            break;
        case REQ_NEARBY:
            nearbyErrorCode = 1;
            nearbyState = 3;
            refreshItems();
            break;
        case REQ_CONTACTS:
            contactsErrorCode = 1;
            contactsState = 3;
            if (contactsArrow != null)
                contactsArrow.clearAnimation();
            refreshItems();
            break;
        case REQ_FOLLOW:
            hideLoading();
            break;
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData response) {
        switch (response.requestId) {
        case REQ_SEARCH:
            hideLoading();
            setRefreshState(false, null);
            // The keyword is read back from the request's own parameters, so load-more repeats
            // exactly the search that produced these results.
            keyword = response.params.get("nickname");
            // A missing page number defaults to 1.
            searchPage = response.getInt(1, "res", "page");
            ArrayList<FansBean> list = response.getList(FansBean.class, "res",
                    "list");
            // A first or unnumbered page replaces the results, and later pages append to them.
            if (searchPage < 2) {
                searchList.clear();
            }
            if (list != null && list.size() > 0) {
                searchList.addAll(list);
                // A full page of 20 suggests another page may follow: 20 items set hasMore to
                // true, and 13 items set it to false.
                hasMore = list.size() == 20;
            } else {
                hasMore = false;
            }
            loadMoreHelper.setState(0);
            if (searchList != null && searchList.size() > 0) {
                ViewHelper.setVisibility(rootView, R.id.mTvDataNull, View.GONE);
            } else {
                ViewHelper
                        .setVisibility(rootView, R.id.mTvDataNull, View.VISIBLE);
            }
            refreshItems();
            // Only a new search scrolls back to the top; appended pages keep the current position.
            if (searchPage == 1) {
                listView.setSelection(0);
            }
            break;
        case REQ_NEARBY:
            nearbyList = response.getList(FansBean.class, "res", "list");
            // An empty or missing list becomes error code 3, which shows a no-users row instead of
            // an empty section.
            if (nearbyList == null || nearbyList.size() == 0) {
                nearbyErrorCode = 3;
                nearbyState = 3;
            } else {
                nearbyState = 2;
            }
            refreshItems();
            break;
        case REQ_CONTACTS:
            contactsList = response.getList(FansBean.class, "res", "list");
            if (contactsList == null || contactsList.size() == 0) {
                contactsErrorCode = 3;
                contactsState = 3;
            } else {
                contactsState = 2;
            }
            if (contactsArrow != null)
                contactsArrow.clearAnimation();
            refreshItems();
            break;
        case REQ_FOLLOW:
            hideLoading();
            // The server's returned status is the one applied; it is false when the field is
            // missing.
            boolean status = response.getBoolean(false, "res", "followStatus");
            if (clickedHolder != null) {
                clickedHolder.setFollowStatus(status);
            }
            UserBean.FollowData followData = response.getObject(UserBean.FollowData.class, "res",
                    "followData");
            // Stores the returned follow data on the session user and persists it.
            UserSession.getUser().followData = followData;
            UserSession.saveUser();
            // extra 2 means followed and 1 means not followed, with the user id as obj; onEvent
            // decodes 8512 the same way.
            sendEvent(8512,
                    status ? 2 : 1,
                    response.params.get("userId"));
            break;
        }
        return false;
    }

    /**
     * Swaps the nearby arrow for the progress icon and spins it with the shared rotation.
     */
    private void startArrowAnimation() {
        if (nearbyArrow != null) {
            nearbyArrow.setImageResource(R.drawable.icon_progress);
            nearbyArrow.startAnimation(rotateAnim);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each focus change calls HttpCenter.cancel with this fragment before switching modes.
        this.hasFocus = hasFocus;
        HttpCenter.cancel(this);
        if (!hasFocus) {
            ViewHelper.setVisibility(rootView, R.id.mTvDataNull, View.GONE);
            // Results are kept only when focus is lost because a result's detail page was opened.
            if (!needRefresh && searchList != null)
                searchList.clear();
            // Scroll-driven paging is active only in search mode, where setupRefreshList installs
            // it.
            listView.setOnScrollListener(null);
            loadMoreHelper.setState(0);
        } else {
            setupRefreshList(listView);
        }
        tvCancel.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        refreshItems();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The id is the row code from itemTypes, because getItemId returns it.
        switch ((int) id) {
        case 10:
            // A header tap is ignored while loading. A loaded or error section collapses. A
            // collapsed section reuses its cached list, shows the network error, or starts
            // loading.
            if (nearbyState != 1) {
                Analytics.onEvent(TAG, "附近的人箭头横条");
                if (nearbyState == 2 || nearbyState == 3) {
                    nearbyState = 0;
                    refreshItems();
                } else {
                    if (nearbyList != null && nearbyList.size() > 0) {
                        nearbyState = 2;
                        refreshItems();
                        return;
                    }
                    // This row's arrow is captured here so it can spin during the location lookup.
                    nearbyArrow = (ImageView) view.findViewById(R.id.mIvArrow);
                    if (NetLis.getNetworkType(rootView.getContext()) == 0) {
                        nearbyErrorCode = 0;
                        nearbyState = 3;
                        refreshItems();
                        return;
                    }
                    if (nearbyArrow != null
                            && nearbyArrow.getAnimation() == null) {
                        startArrowAnimation();
                    }
                    // Loading continues when the REQ_LOCATION callback arrives in onEvent.
                    nearbyState = 1;
                    nearbyLocator.start();
                }
            }
            break;
        case 11:
            // An error row retries only after a request failure (code 1); the network, permission
            // and no-data rows do nothing.
            if (nearbyErrorCode == 1) {
                requestNearby();
            }
            break;
        case 20:
            if (contactsState != 1) {
                Analytics.onEvent(TAG, "通讯录箭头横条");
                if (contactsState == 2 || contactsState == 3) {
                    contactsState = 0;
                    refreshItems();
                } else {
                    if (contactsList != null && contactsList.size() > 0) {
                        contactsState = 2;
                        refreshItems();
                        return;
                    }
                    if (NetLis.getNetworkType(rootView.getContext()) == 0) {
                        contactsErrorCode = 0;
                        contactsState = 3;
                        refreshItems();
                        return;
                    }
                    // 获取箭头图标并显示加载动画
                    contactsArrow = (ImageView) view.findViewById(R.id.mIvArrow);
                    if (contactsArrow != null) {
                        contactsArrow.setImageResource(R.drawable.icon_progress);
                        contactsArrow.startAnimation(rotateAnim);
                    }
                    contactsState = 1;
                    // Contacts are collected only once, and later loads reuse contactsJson.
                    if (TextUtils.isEmpty(contactsJson)) {
                        contactsLoader.start();
                    } else {
                        requestContacts();
                    }
                }
            }
            break;
        case 21:
            if (contactsErrorCode == 1) {
                requestContacts();
            }
            break;
        case 30:
            Analytics.onEvent(TAG, "QQ/微信箭头横条");
            // qqState toggles between 0 and 2. When it expands, the list jumps to the last row so
            // the two invite rows come into view.
            qqState = qqState == 0 ? 2 : 0;
            refreshItems();
            if (qqState == 2) {
                listView.setSelection(itemTypes.size() - 1);
            }
        // Invite rows act only through their share button, which onClick passes to onInviteClick.
        case 31:
        case 32:
            break;
        default:
            // For user rows, code / 1000 picks the list and the remainder picks the index; for
            // example, 2003 means nearbyList index 3.
            clickedHolder = (FriendItemHolder) view.getTag();
            int type = (int) id / 1000;
            FansBean fans = null;
            switch (type) {
            case 1:
                // Marks that a search result was opened, so onResume restores the results.
                needRefresh = true;
                fans = searchList.get((int) id - 1000);
                Analytics.onEvent(TAG, "搜索结果item");
                break;
            case 2:
                Analytics.onEvent(TAG, "附近的人item");
                fans = nearbyList.get((int) id - 2000);
                break;
            case 3:
                Analytics.onEvent(TAG, "通讯录item");
                fans = contactsList.get((int) id - 3000);
                break;
            default:
                return;
            }
            // The detail page receives the user's id under the key "id".
            ActivityHost.ActivityLauncher launcher = new ActivityHost.ActivityLauncher(this,
                    new TeacherInfoFragment());
            launcher.put("id", fans.userId);
            launcher.start();
            break;
        }
    }

    /**
     * The adapter reads itemTypes directly, and section headers are pinned through view type 1.
     */
    class FriendAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter {
        @Override
        public int getCount() {
            return itemTypes == null ? 0 : itemTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return itemTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the code as the item id is what lets onItemClick switch on it.
            return itemTypes.get(position);
        }

        @Override
        public int getViewTypeCount() {
            // Four view types: 0 for user rows, 1 for headers, 2 for error rows and 3 for invite
            // rows.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            int type = itemTypes.get(position);
            switch (type) {
            case 10:
            case 20:
            case 30:
                return 1;
            case 11:
            case 21:
                return 2;
            case 31:
            case 32:
                return 3;
            default:
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = itemTypes.get(position);
            FriendItemHolder holder = null;
            // 不复用convertView，每次重新创建
            if (true) {
                holder = new FriendItemHolder();
                convertView = holder.createView(parent, type);
            } else {
                holder = (FriendItemHolder) convertView.getTag();
            }
            holder.bind(position);
            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only section headers stay pinned at the top while scrolling.
            return viewType == 1;
        }
    }

    /**
     * Holds one row's views. createView fills only the fields that its row kind uses, and bind and
     * the click handlers touch only those fields.
     */
    public class FriendItemHolder {
        private int itemType;
        private FansBean friend;
        private TextView nickText;
        private TextView followText;
        private RecycleImageView avatarView;
        private TextView distanceText;
        private View netErrorView;
        private ImageView arrowIcon;
        private ImageView titleIcon;
        private View titleLayout;
        private LinearLayout followLayout;
        private ImageView vipIcon;
        private RelativeLayout itemLayout;
        private View divider;

        public View createView(View parent, int type) {
            View view = null;
            switch (type) {
            case 10:
            case 20:
            case 30:
                view = View.inflate(parent.getContext(), R.layout.item_friend_title, null);
                titleLayout = view;
                titleIcon = (ImageView) view.findViewById(R.id.mTitleIcon);
                arrowIcon = (ImageView) view.findViewById(R.id.mIvArrow);
                divider = view.findViewById(R.id.mLine);
                break;
            case 11:
            case 21:
                view = View.inflate(parent.getContext(), R.layout.item_friend_error, null);
                netErrorView = view.findViewById(R.id.mRlNetError);
                // The error row's clickable area carries the holder, so its click reaches
                // onRetryClick.
                netErrorView.setPadding(0, 0, 0, 0);
                netErrorView.setTag(this);
                break;
            case 31:
            case 32:
                view = View.inflate(parent.getContext(), R.layout.item_friend_invite, null);
                distanceText = (TextView) view.findViewById(R.id.mTvDistance);
                // The share button carries the holder, so its click reaches onInviteClick.
                distanceText.setTag(this);
                break;
            default:
                view = View.inflate(parent.getContext(), R.layout.item_friend_add, null);
                followText = (TextView) view.findViewById(R.id.mTvFollow);
                distanceText = (TextView) view.findViewById(R.id.mTvDistance);
                avatarView = (RecycleImageView) view.findViewById(R.id.mIvPhoto);
                followLayout = (LinearLayout) view.findViewById(R.id.mLlFollow);
                itemLayout = (RelativeLayout) view.findViewById(R.id.mRlUser);
                // User rows are drawn selected while in search mode.
                itemLayout.setSelected(hasFocus);
                vipIcon = (ImageView) view.findViewById(R.id.mIvVip);
                followLayout.setTag(this);
                break;
            }
            // onItemClick reads the holder back from the root tag.
            view.setTag(this);
            // Every row kind has a mTvNick text, which serves as its label.
            nickText = (TextView) view.findViewById(R.id.mTvNick);
            return view;
        }

        public void bind(int position) {
            itemType = itemTypes.get(position);
            switch (itemType) {
            case 10:
                titleIcon.setImageResource(R.drawable.icon_friend_near);
                arrowIcon.setImageResource(nearbyState == 0 ? R.drawable.icon_down
                        : R.drawable.icon_up);
                nickText.setText("附近的人");
                break;
            case 11:
            case 21:
                String errorText = "";
                // The row code picks which section's error code applies; for example, 21 with code
                // 3 shows the no-contact-friends message.
                int errorCode = itemType == 11 ? nearbyErrorCode
                        : contactsErrorCode;
                switch (errorCode) {
                case 0:
                    errorText = "连接失败，请检查网络";
                    break;
                case 1:
                    errorText = "点击页面，重新加载";
                    break;
                case 2:
                    errorText = itemType == 11 ? "未获得位置权限"
                            : "未获得通讯录";
                    break;
                case 3:
                    errorText = itemType == 11 ? "附近暂无多说用户"
                            : "未发现通讯录好友";
                    break;
                }
                nickText.setText(errorText);
                break;
            case 20:
                titleIcon.setImageResource(R.drawable.icon_friend_contacts);
                arrowIcon
                        .setImageResource(contactsState == 0 ? R.drawable.icon_down
                                : R.drawable.icon_up);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) divider
                        .getLayoutParams();
                // The divider's left margin is 24 when the nearby section above shows no rows
                // (collapsed or loading), and 0 otherwise.
                int isScaled = (nearbyState == 0 || nearbyState == 1) ? 24 : 0;
                lp.setMargins(isScaled, 0, 0, 0);
                divider.setLayoutParams(lp);
                nickText.setText("通讯录");
                break;
            case 30:
                titleIcon.setImageResource(R.drawable.icon_friend_qq);
                arrowIcon.setImageResource(qqState == 0 ? R.drawable.icon_down
                        : R.drawable.icon_up);
                lp = (RelativeLayout.LayoutParams) divider.getLayoutParams();
                int isScale = (contactsState == 0 || contactsState == 1) ? 24 : 0;
                lp.setMargins(isScale, 0, 0, 0);
                divider.setLayoutParams(lp);
                nickText.setText("微信/QQ好友");
                // The coin badge is hidden once the invite task is marked done.
                if (inviteInfo != null && inviteInfo.taskStatus == 1) {
                    ViewHelper.setVisibility(titleLayout, R.id.mTvFriendCoin,
                            View.GONE);
                } else {
                    ViewHelper.setVisibility(titleLayout, R.id.mTvFriendCoin,
                            View.VISIBLE);
                }
                break;
            case 31:
                nickText.setText("微信好友");
                break;
            case 32:
                nickText.setText("QQ好友");
                break;
            default:
                int type = itemType / 1000;
                int index = 0;
                switch (type) {
                case 1:
                    distanceText.setVisibility(View.GONE);
                    index = itemType - 1000;
                    // friend is null on a fresh holder, so the entry is taken from the list at the
                    // decoded index.
                    friend = this.friend == null ? searchList.get(index)
                            : this.friend;
                    // The badge shows only when isOfficial is 2.
                    vipIcon.setVisibility(friend.isOfficial == 2 ? View.VISIBLE
                            : View.GONE);
                    break;
                case 2:
                    index = itemType - 2000;
                    friend = this.friend == null ? nearbyList.get(index)
                            : this.friend;
                    // Distance is shown and set only when it is non-empty; otherwise the view
                    // keeps its layout visibility.
                    if (!TextUtils.isEmpty(friend.distance)) {
                        distanceText.setVisibility(View.VISIBLE);
                        distanceText.setText(friend.distance);
                    }
                    break;
                case 3:
                    distanceText.setVisibility(View.GONE);
                    index = itemType - 3000;
                    friend = this.friend == null ? contactsList.get(index)
                            : this.friend;
                    break;
                }
                nickText.setText(friend.nickName);
                followText.setSelected(friend.followStatus);
                followText.setText(friend.followStatus ? "已关注" : "关注");
                avatarView.init(friend.avatar, defaultAvatar);
                break;
            }
        }

        /**
         * Sends the opposite of the current status, 0 to unfollow a followed user and 1 to follow.
         * onResponse then updates this holder through clickedHolder.
         */
        public void onFollowClick() {
            if (friend != null) {
                switch (itemType / 1000) {
                case 1:
                    Analytics.onEvent(TAG, "搜索结果item关注");
                    break;
                case 2:
                    Analytics.onEvent(TAG, "附近的人item关注");
                    break;
                case 3:
                    Analytics.onEvent(TAG, "通讯录item关注");
                    break;
                }
                showLoading(true);
                RequestBuilder builder = new RequestBuilder()
                        .setListener(AddFriendFragment.this);
                builder.addParam("userId", friend.userId);
                builder.addParam("followStatus", friend.followStatus ? 0 : 1)
                        .setRequestId(REQ_FOLLOW)
                        .setUrl(ApiUrls.followUrl).send(this);
            }
        }

        /**
         * Applied from the follow response; it needs a user row with a bound friend.
         */
        public void setFollowStatus(boolean status) {
            friend.followStatus = status;
            followText.setSelected(friend.followStatus);
            followText.setText(friend.followStatus ? "已关注" : "关注");
        }

        /**
         * Row 31 shares the invite text to WeChat and any other row shares it to QQ; nothing
         * happens when there is no invite text.
         */
        public void onInviteClick() {
            Analytics.onEvent(TAG, itemType == 31 ? "微信item" : "QQitem");
            if (inviteInfo != null && !TextUtils.isEmpty(inviteInfo.inviteText)) {
                shareBuilder(1)
                        .setCallbackTexts("邀请成功", "取消邀请", "邀请失败")
                        .setText(inviteInfo.inviteText)
                        .share(itemType == 31 ? SHARE_MEDIA.WEIXIN : SHARE_MEDIA.QQ);
            }
        }

        /**
         * Retries only sections whose error code is 1, meaning a failed request.
         */
        public void onRetryClick() {
            switch (itemType) {
            case 11:
                if (nearbyErrorCode == 1) {
                    requestNearby();
                }
                break;
            case 21:
                if (contactsErrorCode == 1) {
                    requestContacts();
                }
                break;
            }
        }
    }
}
