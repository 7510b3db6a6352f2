/*
 * Adapts a list of posts to rows showing title, intro, first tag, relative reply time, reply count
 * and cover. getView reuses row views through a PostViewHolder stored as the view's tag. Each bind
 * posts the holder to hostFrag as a Runnable, so the intro is sized only after the title has been
 * laid out. Row clicks open a detail page carrying the post, and tag clicks open a post list for
 * that tag; replaceData swaps in a new backing list.
 */
package com.telnevia.talk.profile;

import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.base.FontHelper;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.topic.PostInfo;
import com.telnevia.talk.post.PostListFragment;
import com.telnevia.talk.util.DateFormatter;
import com.telnevia.talk.util.ImageLoaderHelper;
import app.frame.ActivityHost;
import app.frame.ActivityHost.ActivityLauncher;
import app.frame.Analytics;
import app.frame.Closeables;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.adapter.BaseListAdapter;
import com.talk51.afast.view.RecycleImageView;

import java.util.ArrayList;

/**
 * 老师帖子列表
 */
public class TeacherPostAdapter extends BaseListAdapter<PostInfo> implements ParamKeys,
        Closeables {

    /**
     * Analytics page id for both row and tag clicks.
     */
    private final static String PAGE_ID = "tj_teacher_info";// 统计ID
    private DisplayImageOptions coverOptions;
    private ActivityHost hostFrag;

    public TeacherPostAdapter(ActivityHost host) {
        hostFrag = host;
        // The 3dp value is converted to pixels and passed four times to buildOptions for the cover
        // images.
        int roundPixel = AppHolder.dpToPx(3.0f);
        coverOptions = ImageLoaderHelper.buildOptions(
                R.drawable.bg_lesson_normal_small, roundPixel, roundPixel, roundPixel,
                roundPixel);
        // Starts as an empty list of capacity 8 so replaceData can clear it before any data
        // arrives.
        items = new ArrayList<PostInfo>(8);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PostViewHolder holder;
        // A new row gets a fresh holder that stores itself as the view's tag; a recycled row gets
        // its holder back from that tag.
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.item_tea_post, null);
            holder = new PostViewHolder();
            holder.bindViews(convertView);
        } else {
            holder = (PostViewHolder) convertView.getTag();
        }
        holder.bindPost(position, itemAt(position));
        return convertView;
    }

    /**
     * 替换老师帖子列表
     */
    public void replaceData(ArrayList<Long> uids, ArrayList<PostInfo> posts) {
        // The old list is cleared only when a different list is passed; the adapter then keeps a
        // reference to posts itself, not a copy.
        if (items != posts) {
            items.clear();
        }
        items = posts;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position) {
        Analytics.onEvent(PAGE_ID, "帖子Item");
        // The click is counted before this check, even when no host is set.
        if (hostFrag == null) return;

        Object object = items.get(position);
        // Null entries are skipped; a post opens the detail page with code 6800, carrying the
        // post.
        if (object != null && object instanceof PostInfo) {
            PostInfo def = (PostInfo) object;
            new ActivityLauncher(hostFrag.getContext(), SentenceAct.class
                    , 6800)
                    .put("post", def).start();
        }

    }

    private class PostViewHolder implements View.OnClickListener, Runnable {
        private TextView titleView;
        private TextView readCountView;
        private TextView descView;

        private TextView timeView;
        private TextView tagView;
        private RecycleImageView coverView;

        private TextPaint titlePaint = new TextPaint();
        private PostInfo post;

        public void bindViews(View view) {
            titleView = (TextView) view.findViewById(R.id.mTvTitle);
            readCountView = (TextView) view.findViewById(R.id.mTvReadCount);
            descView = (TextView) view.findViewById(R.id.mTvDesc);
            timeView = (TextView) view.findViewById(R.id.mTvPostTime);
            tagView = (TextView) view.findViewById(R.id.mTvPostTag);
            coverView = (RecycleImageView) view.findViewById(R.id.mIvPostPic);

            titlePaint.set(titleView.getPaint());

            tagView.setOnClickListener(this);

            // getView takes the holder back from this tag when the row is reused.
            view.setTag(this);

            FontHelper.applyFont(titleView);
            FontHelper.applyFont(descView);
        }

        public void bindPost(int position, PostInfo data) {
            // A null post returns early, leaving a recycled row showing its previous content.
            if (data == null) return;
            post = data;

            // 显示标题
            titleView.setText(data.title);

            // 显示简介
            hostFrag.removeMessage(ActivityHost.MSG_RUN, this);

            // Any pending run for this holder is removed first, so a quickly recycled row sizes
            // its intro once; run reads post when it executes, so it uses the latest bound post.
            hostFrag.sendMessage(ActivityHost.MSG_RUN, 0, this, 0);

            // 显示标签
            if (data.tags == null || data.tags.size() == 0) {// 没有TAG
                tagView.setVisibility(View.GONE);
            } else {
                tagView.setVisibility(View.VISIBLE);
                // Only the first tag is shown, wrapped in # marks.
                tagView.setText("#" + data.tags.get(0).name + "#");
            }
            // 缩略时间显示
            new DateFormatter().setRelativeTime(timeView, data.lastReplyTime);

            // 显示回复数
            StringBuilder countBuilder = new StringBuilder(32);
            int replyNum = data.replyNum;
            // Counts of 9999 and up are shown in units of 10000 with one truncated decimal, e.g.
            // 12345 gives "1.2万", 30000 gives "3万" and 9999 gives "0.9万"; smaller counts are shown
            // as they are.
            if (replyNum >= 9999) {
                countBuilder.append(replyNum / 10000);
                int remainning = replyNum % 10000 / 1000;
                if (remainning > 0) {
                    countBuilder.append('.').append(remainning);
                }
                countBuilder.append("万");
            } else {
                countBuilder.append(replyNum);
            }
            readCountView.setText(countBuilder.toString() + "个回复");// 回复数

            // 封面的显示
            if (TextUtils.isEmpty(data.cover)) {
                coverView.setVisibility(View.GONE);
            } else {
                coverView.setVisibility(View.VISIBLE);
                coverView.init(data.cover, coverOptions);
            }
        }

        @Override
        public void run() {
            // Runs from the host's message after the bind, when the title's line count is known;
            // the intro gets what is left of three lines, e.g. a two-line title leaves one.
            int lines = titleView.getLineCount();
            descView.setMaxLines(3 - lines);
            // Line breaks are removed so the intro fills its lines as continuous text.
            descView.setText(post.intro.replaceAll("[\r\n]", ""));
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.mTvPostTag:
                    Analytics.onEvent(PAGE_ID, "帖子Tag");
                    // Opens a post list for the first tag, only when the bound post has tags.
                    if (post != null && post.tags != null && post.tags.size() > 0) {
                        new ActivityLauncher(hostFrag, new PostListFragment())
                                .put("data", post.tags.get(0))
                                .start();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
