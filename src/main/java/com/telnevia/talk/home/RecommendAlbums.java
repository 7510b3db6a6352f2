/*
 * Renders the album grid as a single row of the home list: fillAlbums adds that row's id and
 * copies the albums, and getView hosts a GridView backed by one shared AlbumAdapter. The grid
 * shows one cell per album plus a final "全部" cell, and item ids are positions offset by 1000.
 * onItemClick maps a tapped id back to a position and opens SentenceAct, with type 0 for the last
 * cell and type 2 with the album's id and name otherwise.
 */
package com.telnevia.talk.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.util.ImageLoaderHelper;
import app.adapter.BaseListAdapter;
import app.adapter.ListCoordinator;
import app.frame.ActivityHost;
import app.frame.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 更多分类布局
 */
public class RecommendAlbums extends BaseListAdapter implements AdapterView.OnItemClickListener, ParamKeys {
    private ArrayList<LessonBean.Album> albums;
    private AlbumAdapter adapter;
    private ActivityHost host;
    private DisplayImageOptions imageOptions;

    public RecommendAlbums(ActivityHost host) {
        this.host = host;
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.icon_recommend_bg, R.drawable.icon_recommend_bg,
                R.drawable.icon_recommend_bg
                , 300);
    }

    public void fillAlbums(ArrayList<Long> list, ArrayList<LessonBean.Album> albums) {
        list.add(ListCoordinator.makeId(adapterId, 0));

        // The same list object is kept and refilled, so AlbumAdapter always reads the current
        // albums.
        if (this.albums == null) {
            this.albums = new ArrayList<LessonBean.Album>();
        } else {
            this.albums.clear();
        }
        this.albums.addAll(albums);
        // The adapter stays null until the first getView, which creates it over this list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.head_home_recommend, null);
        }

        GridView gridView = (GridView) convertView.findViewById(R.id.mGvRecommend);
        // Created once and set on every grid view, whether newly inflated or reused.
        if (adapter == null) {
            adapter = new AlbumAdapter();
        }
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // E.g. with 3 albums ids run 1000 to 1003; id 1003 gives index 3 = count - 1, the "全部"
        // cell, while id 1001 opens album 1.
        int index = (int) (id - 1000);
        if (index >= 0 && index < adapter.getCount()) {
            Analytics.onEvent("tj_recommend_album", "第" + index + "个分类");
            if (index == adapter.getCount() - 1) {
                new ActivityHost.ActivityLauncher(view.getContext(), SentenceAct.class, 2800).
                        put("type", 0).start();
            } else if (albums != null) {
                LessonBean.Album album = albums.get(index);
                new ActivityHost.ActivityLauncher(view.getContext(), SentenceAct.class, 2800).
                        put("type", 2).put("id", album.id).put("title",
                                album.name).start();
            }
        }
    }

    private class AlbumAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With null albums only the "全部" cell remains, so the count is 1.
            return albums == null ? 1 : albums.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The 1000 offset is removed again in onItemClick.
            return position + 1000;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_gv_recommend, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.mIvRecommendIcon);
            TextView title = (TextView) convertView.findViewById(R.id.mTvRecommendTitle);
            if (position == getCount() - 1) {
                ImageLoaderHelper.display(R.drawable.icon_recommend_all, icon, imageOptions);
                title.setText("全部");
            } else {
                LessonBean.Album album = albums.get(position);
                ImageLoaderHelper.display(album.icon, icon, imageOptions);
                title.setText(album.name);
            }
            return convertView;
        }
    }
}
