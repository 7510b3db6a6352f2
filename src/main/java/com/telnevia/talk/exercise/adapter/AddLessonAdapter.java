/*
 * Lists lesson beans as rows that show the title, English name, difficulty text, cover image, a
 * "new" badge driven by newLessonSet and a "done" badge driven by doneLessonSet. Each inflated row
 * gets one AddLessonHolder, stored as the view's tag and reused when the row is recycled. The
 * holder is also the row's click listener. A click logs an analytics event chosen by mode, clears
 * the lesson's new mark locally and in the remote store, and opens LessonDetailFragment with the
 * lesson id. updateLastTime and setUpdateTime change beans in place, and only updateLastTime
 * refreshes the list.
 */
package com.telnevia.talk.exercise.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.base.AppConfig;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.cache.store.MyLessonCache;
import com.telnevia.talk.home.LessonDetailFragment;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import app.database.LocalDb;
import app.database.RemoteDb;
import app.database.RemoteDb.RemoteMapStore;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

/**
 * 所有课程列表Adapter
 */
public class AddLessonAdapter extends BaseAdapter implements Closeables {

    /**
     * Stays null until setLessons is called; getCount then reports 0 rows.
     */
    public ArrayList<LessonBean> lessons = null;
    
    /**
     * True only when the app is in debug mode and the local "isShowId" flag is set; titles are
     * then prefixed with the lesson id, e.g. "(12)Name".
     */
    private boolean showId = false;

    private DisplayImageOptions imageOptions;

    private ActivityHost context;

    /**
     * May be null, and every use checks for that; doneLessonSet has no such check in bind, so it
     * must be non-null before rows are drawn.
     */
    private RemoteMapStore newLessonSet;
    private RemoteMapStore doneLessonSet;

    public AddLessonAdapter(ActivityHost context, RemoteMapStore doneLessonSet, RemoteMapStore newLessonSet) {
        this.newLessonSet = newLessonSet;
        this.doneLessonSet = doneLessonSet;
        this.context = context;

        int corner = AppHolder.dpToPx(4.0F);
        imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, corner, corner, corner, corner);
        showId =  AppConfig.debugMode && LocalDb.LocalValues.getBoolean("isdebug", "isShowId");
    }

    public void setLessons(ArrayList<LessonBean> lessons) {
        this.lessons = lessons;
        notifyDataSetChanged();
    }

    private int mode = 0; // 0-view all ,1-search

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets lastTime to the given value plus one (5 becomes 6) on every bean whose courseId
     * matches, not just the first. It refreshes only if something matched; a null or empty list or
     * an empty courseId does nothing.
     */
    public void updateLastTime(int lastTime, String courseId) {
        if (this.lessons == null || this.lessons.size() == 0) {
            return;
        }
        if (TextUtils.isEmpty(courseId)) {
            return;
        }
        boolean yes = false;
        for (int i = 0; i < this.lessons.size(); ++i) {
            LessonBean bean = this.lessons.get(i);
            if (bean.courseId.equals(courseId)) {
                bean.lastTime = lastTime + 1;
                yes = true;
            }
        }
        if (yes) this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lessons != null ? lessons.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end yield null instead of throwing.
        return lessons != null && position < lessons.size() ? lessons.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AddLessonHolder holder;
        if (convertView == null) {
            view = View.inflate(parent.getContext(), R.layout.item_lesson_addlesson, null);
            holder = new AddLessonHolder();
            holder.bindViews(view);
        } else {
            view = convertView;
            holder = (AddLessonHolder) view.getTag();
        }
        // Reads the list directly, so lessons must be set whenever the list has rows.
        holder.bind(lessons.get(position), position);
        return view;
    }

    /**
     * Matches on id() rather than courseId and stops at the first hit. It does not notify the
     * list, so the new value shows on the next bind.
     */
    public void setUpdateTime(String courseId, int updateTime) {
        if (this.lessons == null) {
            return;
        }
        for (LessonBean bean : lessons) {
            if (courseId.equals(bean.id())) {
                bean.updateTime = updateTime;
                break;
            }
        }
    }

    private class AddLessonHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView descView;
        private TextView gradeView;
        private TextView takeView;
        private RecycleImageView coverImage;
        private ImageView newBadge;
        private ImageView doneBadge;

        /**
         * Refreshed on every bind so a click on a recycled row acts on the bean it currently
         * shows.
         */
        private int position;

        public void bindViews(View view) {
            view.setTag(this);
            view.setOnClickListener(this);
            titleView = (TextView) view.findViewById(R.id.tv_add_title);
            descView = (TextView) view.findViewById(R.id.tv_add_desc);
            gradeView = (TextView) view.findViewById(R.id.tv_add_grade);
            takeView = (TextView) view.findViewById(R.id.tv_add_take);
            coverImage = (RecycleImageView) view.findViewById(R.id.iv_lesson_img);
            newBadge = (ImageView) view.findViewById(R.id.img_lesson_add_new);
            doneBadge = (ImageView) view.findViewById(R.id.mIvLessonDone);
        }

        public void bind(LessonBean bean, int position) {
            this.position = position;
            
            // INVISIBLE rather than GONE keeps the badge's layout space.
            newBadge.setVisibility(newLessonSet != null && newLessonSet.contains(bean.id()) ? View.VISIBLE : View.INVISIBLE);
            
            titleView.setText(showId ? String.format("(%s)%s", bean.id(),bean.courseName): bean.courseName);
            descView.setText(bean.courseNameEn);
            int hardLevel = bean.hardLevel;
            // hardLevel 1 is novice, 2 is advanced, and any other value, including 0, falls to
            // challenge.
            gradeView.setText(1 == hardLevel ? "难度 : 新手级" : 2 == hardLevel ? "难度 : 提高级" : "难度 : 挑战级");
            // An empty picture URL leaves the image view untouched.
            if (!TextUtils.isEmpty(bean.coursePic)) {
                coverImage.init(bean.coursePic, imageOptions);
            }
            // A value of 0 means not yet computed. The result is cached on the bean, so later
            // binds skip the lookup: a count of 1 gives 2 and shows takeView, a count of 0 gives 1
            // and hides it.
            if (bean.updateTime==0) {
                bean.updateTime = MyLessonCache.countActive(bean.id())+1;
            }
            takeView.setVisibility(bean.updateTime == 2 ? View.VISIBLE : View.GONE);
            
            // Keyed by courseId, whereas the new badge uses id().
            doneBadge.setVisibility(!doneLessonSet.contains(bean.courseId) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            if (mode == 0) {
                Analytics.onEvent("tj_select", "全部课程");
            } else if (mode == 1) {
                Analytics.onEvent("tj_search", "搜索结果item");
            }
            LessonBean bean = lessons.get(position);
            markLessonRead(bean.id());
            new ActivityHost.ActivityLauncher(context, new LessonDetailFragment()).put("lessonId", bean.id()).start();
        }
    }

    /**
     * Acts only if the id is in the set: it drops the id from memory and from the remote
     * "newlessons" store, then refreshes so the badge disappears.
     */
    private void markLessonRead(String id) {
        if (newLessonSet != null && newLessonSet.contains(id)) {
            newLessonSet.remove(id);
            RemoteDb.RemoteValues.remove("newlessons", id);
            notifyDataSetChanged();
        }
    }

}
