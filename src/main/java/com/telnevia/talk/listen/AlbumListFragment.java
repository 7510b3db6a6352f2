/*
 * Shows all album categories in a pull-to-refresh list and opens the album detail page for a
 * tapped row. onCreateView builds the view once and sends the album request. onResponse replaces
 * the shared albums list and refreshes the adapter; it and onRequestError both stop the refresh
 * spinner and the loading indicator. When nothing can be listed, showErrorView swaps in either a
 * network-error view or an empty view. Pull-down refresh and a click on mRlNetError both go back
 * through loadAlbums.
 */
package com.telnevia.talk.listen;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.listen.AlbumInfo;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.ApiCallback;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import com.talk51.afast.view.pulltorefresh.PullToRefreshBase;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.ClickGuard;

/**
 * 热门分类页
 */
public class AlbumListFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener, RequestBuilder.RequestListener2, ApiCallback {

    public static final int STAT_PAGE_ID = 7900;

    private static final String STAT_EVENT_ID = "tj_albumlist";

    private static final int REQUEST_ALBUM_LIST = 8000; //专辑列表

    private PullToRefreshListView albumListView; //专辑列表

    private AlbumAdapter adapter;
    private List<AlbumInfo.Album> albums; //数据来源

    /** 点击防卫 */
    private ClickGuard stateHelper;

    private View emptyView; //空视图
    private View networkErrorView; //网络错误视图
    private DisplayImageOptions imageOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so all setup and the first request happen only once;
        // later calls return the cached view.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.frag_base_list, container, false);
            albumListView = (PullToRefreshListView) rootView.findViewById(R.id.mLv);

            stateHelper = new ClickGuard();
            setLeftText("听英语全部分类页");
            setTitles("返回", "全部分类", null);

            Analytics.onEvent(STAT_EVENT_ID, "进入");

            int radius = AppHolder.dpToPx(3.0F);
            imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round, R.drawable.bg_class_normal_round,
                    radius, radius, radius, radius);

            ListView actualListView = albumListView.getRefreshableView();
            actualListView.setDivider(getResources().getDrawable(R.drawable.divider_left_12dp));
            int dividerHeight = AppHolder.dpToPx(0.5F);
            // If 0.5dp comes out as 0 pixels the divider would vanish, so at least 1 pixel is
            // used.
            actualListView.setDividerHeight(dividerHeight == 0 ? 1 : dividerHeight);
            albums = new ArrayList<>();
            adapter = new AlbumAdapter();

            setupRefreshList(albumListView);
            albumListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            albumListView.setScrollingWhileRefreshingEnabled(true);
            albumListView.setOnItemClickListener(this);
            albumListView.setAdapter(adapter);

            loadAlbums();
        }
        return rootView;
    }

    /** 加载热门专辑 */
    private void loadAlbums() {
        // The result comes back through onResponse and failures through onRequestError, both
        // tagged with REQUEST_ALBUM_LIST.
        new RequestBuilder().setRequestId(REQUEST_ALBUM_LIST).setListener(this)
                .setUrl(ApiUrls.getAlbumsUrl)
                .send((Object) this);
    }

    @Override
    public void onLoadMore(int state) {
        // 0: 下拉刷新
        if(state == 0){
            loadAlbums();
        }
    }

    @Override
    public void onClick(View v) {
        // Fast repeated taps are dropped before any action runs.
        if(stateHelper.isFastClick()) return;
        switch (v.getId()){
            case R.id.left:
                Analytics.onEvent(STAT_EVENT_ID, "返回");
                close(true);
                break;
            case R.id.mRlNetError:
                // Retry only once the network-error view exists; it is hidden while the new
                // request loads.
                if(networkErrorView != null){
                    showLoading(true);
                    loadAlbums();
                    networkErrorView.setVisibility(View.GONE);
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onRequestError(int id, int code, String msg, Throwable tr) {
        setRefreshState(false, albumListView);
        hideLoading();
        // With nothing listed, the whole area is replaced by the error view; if earlier albums are
        // still shown they stay and only a toast appears.
        if(albums.isEmpty()){
            showErrorView(true);
        }else{
            showToast("网络错误，请稍后重试");
        }
    }

    private void showErrorView(boolean networkError) {
        // Each of the two views is inflated from the same layout on first use, added below the
        // title bar and cached in its field, and later just made visible again; showing one hides
        // the other.
        View errView = networkError ? networkErrorView : emptyView;
        if(errView == null){
            errView = View.inflate(rootView.getContext(), R.layout.common_network_error, null);
            RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rlParams.addRule(RelativeLayout.BELOW, R.id.RlTitle);
            ((RelativeLayout)rootView).addView(errView, rlParams);
        }else{
            errView.setVisibility(View.VISIBLE);
        }
        if(networkError){
            networkErrorView = errView;
            if(emptyView != null){
                emptyView.setVisibility(View.GONE);
            }
        }else{
            emptyView = errView;
            if(networkErrorView != null){
                networkErrorView.setVisibility(View.GONE);
            }
            // The empty view reuses the error layout, so it is made non-clickable and given its
            // own image and text, and the list is hidden behind it.
            errView.setClickable(false);
            TextView mTvNetError = (TextView) errView.findViewById(R.id.mTvNetError);
            Drawable bg = getResources().getDrawable(R.drawable.bg_lesson_null);
            if(bg != null){
                mTvNetError.setCompoundDrawablesWithIntrinsicBounds(null, bg, null, null);
                mTvNetError.setCompoundDrawablePadding(AppHolder.dpToPx(30.0F));
            }
            mTvNetError.setText("暂无热门分类");
            albumListView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onResponse(String url, ResponseData rd) {
        hideLoading();
        setRefreshState(false, albumListView);
        switch (rd.requestId) {
            case REQUEST_ALBUM_LIST:
                // The new result replaces the old list rather than being appended, so a refresh
                // never duplicates rows; the same field list is kept because the adapter reads it
                // directly.
                ArrayList<AlbumInfo.Album> albums = rd.getList(AlbumInfo.Album.class, "res", "albumList");
                this.albums.clear();
                this.albums.addAll(albums);
                if(this.albums.isEmpty()){
                    showErrorView(false);
                }
                adapter.notifyDataSetChanged();
                break;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(stateHelper.isFastClick()) return;
        // getItemId adds 1000 to the adapter position, so subtracting it recovers the index
        // whatever row position the list reports; for example, id 1003 gives album 3. Ids outside
        // the album range are ignored.
        int pos = (int) id - 1000;
        if(pos < 0 || pos >= albums.size()) return;
        AlbumInfo.Album album = albums.get(pos);
        Analytics.onEvent(STAT_EVENT_ID, album.nameCn);
        // The detail page receives only the album id, under the key albumId.
        new ActivityHost.ActivityLauncher(this, new AlbumDetailFragment()).put("albumId", album.id).start();
    }

    /** 专辑的适配器 */
    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return position >= 0 && position < albums.size() ? albums.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // onItemClick reads this offset back, subtracting 1000 to get the index.
            return position + 1000;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            // Rows are recycled: a row is inflated and given a holder only when no old view is
            // offered; otherwise the holder stored in its tag is reused.
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_listen_album, null);
                holder = new AlbumViewHolder();
                holder.bindViews(convertView);
                convertView.setTag(holder);
            }else{
                holder = (AlbumViewHolder) convertView.getTag();
            }
            holder.bind(albums.get(position));
            return convertView;
        }
    }

    /** 听音频专辑条目 */
    private class AlbumViewHolder {

        RecycleImageView cover;
        TextView title, //标题
                 num; //音频数量
        AlbumInfo.Album album;

        private void bindViews(View itemView) {
            cover = (RecycleImageView) itemView.findViewById(R.id.riv_cover);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            num = (TextView) itemView.findViewById(R.id.tv_num);
        }

        /**
         * The album is kept on the holder; a null album returns before any view is touched, and
         * the count is shown as the number followed by 篇.
         */
        private void bind(AlbumInfo.Album album) {
            this.album = album;
            if(album == null) return;
            cover.init(album.coverImage, imageOptions);
            title.setText(album.nameCn);
            num.setText(album.audioNumber + "篇");
        }
    }
}
