/*
 * Renders a list of chat messages. Each row shows a sender name, an avatar, a clock time, and a
 * body that is either plain text or a vertical stack of text and image views. getView inflates a
 * row once and keeps a MsgHolder in its tag, and bindItem fills that holder from the TreeNode at
 * the row's position in messages. Bodies with image markers are split by parseMessages into child
 * segments that are cached on the message, and buildImageUrl turns each marker id into an image
 * address.
 */
package com.telnevia.talk.chat.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.telnevia.talk.view.EllipsizeTextView;
import com.telnevia.talkcore.draw.TreeNode;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.talk51.afast.view.RecycleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.Closeables;

public class PublicMsgAdapter extends BaseAdapter implements ProtocolConstants,
        Closeables {

    private int topMargin = 0;
    /**
     * Every row shares this formatter and the Date below, and each bind resets the Date. Times
     * show as hours, minutes and seconds in the default time zone.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    private final Date date = new Date(0L);

    public class MsgHolder {
        private TextView dateText;// 时间
        private TextView contentText;// 文本内容
        private EllipsizeTextView nameText;// 用户名
        private TextView teaMarkText;

        private RecycleImageView avatar;
        public LinearLayout imageContainer;

        /**
         * Rows whose expanded flag is false pick an avatar from these eight drawables by message
         * id, so a given id always gets the same icon.
         */
        private int[] avatarIds = new int[]{
                R.drawable.icon_chat_random1, R.drawable.icon_chat_random2,
                R.drawable.icon_chat_random3, R.drawable.icon_chat_random4,
                R.drawable.icon_chat_random5, R.drawable.icon_chat_random6,
                R.drawable.icon_chat_random7, R.drawable.icon_chat_random8,};

        /**
         * The holder is stored as the row's tag so that getView can recover it from a recycled
         * view.
         */
        public void bindViews(View convertView) {
            convertView.setTag(this);
            avatar = (RecycleImageView) convertView.findViewById(R.id.mIvPhoto);
            dateText = (TextView) convertView.findViewById(R.id.mTvDate);
            contentText = (TextView) convertView.findViewById(R.id.mTvCom);
            nameText = (EllipsizeTextView) convertView.findViewById(R.id.mTvName);
            imageContainer = (LinearLayout) convertView.findViewById(R.id.mLlImgLst);
            teaMarkText = (TextView) convertView.findViewById(R.id.mTvTeaMark);
        }

        public void bindItem(int position) {
            TreeNode item = messages.get(position);
            if (item != null) {
                nameText.setText(item.label);
                teaMarkText.setVisibility(item.expanded ? View.VISIBLE : View.GONE);
                // The double modulo keeps the index in 0..7 even for negative ids: id -3 gives -3
                // % 8 = -3, then (-3 + 8) % 8 = 5.
                avatar.init(item.expanded ? R.drawable.icon_tea_online
                        : avatarIds[(int) (((item.id % 8L) + 8L) % 8L)],
                        personLoader);
                // updatedAt holds the time in seconds; -1 means "now".
                if (item.updatedAt != -1L) {
                    date.setTime(1000L * item.updatedAt);
                } else {
                    date.setTime(System.currentTimeMillis());
                }
                String time = timeFormat.format(date);
                dateText.setText(time);

                // A recycled row still holds the previous message's segment views, so they are
                // cleared before new ones are added.
                imageContainer.removeAllViews();
                // The plain text path runs only when no segments are cached and the body has no
                // marker. url must be non-null here, or contains throws.
                if (item.children == null && !item.url.contains("[Image:")) {
                    contentText.setVisibility(View.VISIBLE);
                    contentText.setText(item.url);
                    imageContainer.setVisibility(View.GONE);
                } else {
                    contentText.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.VISIBLE);
                    // Segments are parsed on first display and kept on the message, so later binds
                    // reuse them. A body that parses to no segments shows an empty container.
                    if (item.children == null) {
                        item.children = new ArrayList<TreeNode>();
                        parseMessages(item.children, item.url);
                    }
                    boolean first = true;
                    for (TreeNode component : item.children) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The spacing goes between segments only, never above the first one.
                        if (!first) {
                            params.topMargin = topMargin;
                        }
                        if (component.depth == 0) {
                            TextView newText = new TextView(dateText.getContext());
                            newText.setTextSize(18.0F);
                            newText.setLayoutParams(params);
                            // A segment's kind (0 text, 1 image) is its depth; type holds the text
                            // or the image URL.
                            newText.setText(component.type);
                            imageContainer.addView(newText);
                        } else if (component.depth == 1) {
                            RecycleImageView newImage = new RecycleImageView(dateText.getContext());
                            newImage.setLayoutParams(params);
                            imageContainer.addView(newImage);
                            newImage.init(component.type, bgLoader);
                        }
                        first = false;
                    }
                }
            }
        }
    }

    public List<TreeNode> messages = new ArrayList<TreeNode>();

    private DisplayImageOptions bgLoader = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small);

    private DisplayImageOptions personLoader;

    /**
     * 把消息拆分成文本段(0)和图片段(1)
     */
    private void parseMessages(List<TreeNode> children, String url) {
        // Walks the body from left to right. Text before each marker becomes a depth-0 segment, an
        // id of three or more characters becomes a depth-1 image segment, and a shorter id stays
        // as literal text with its braces. For "hi[Image:{abc12}] ok" the segments are "hi", the
        // image for "abc12", then " ok", because end lands at index 17, past the ']'.
        String key = "[Image:{";
        int keyLen = key.length();
        final int len = url.length();
        int start = 0;
        int end = 0;
        while ((start = url.indexOf(key, end)) != -1) {
            if (start != end) {
                children.add(new TreeNode(url.substring(end, start), 0));
            }
            end = url.indexOf('}', start + keyLen);
            if (end != -1) {
                String imageId = url.substring(start + keyLen, end);
                if (imageId.length() >= 3) {
                    children.add(new TreeNode(buildImageUrl(imageId),
                            1));
                } else {
                    children.add(new TreeNode(url.substring(start, end + 1), 0));
                }
            } else {
                // A marker with no closing brace stops parsing, and the text from that marker on
                // is not added.
                return;
            }
            // 跳过 '}' 及其后的一个字符
            end += 2;
        }
        // Adds any trailing text. When the last marker ends the string, end is past the last index
        // and nothing is added.
        if (end <= len - 1) {
            children.add(new TreeNode(url.substring(end), 0));
        }
    }

    /**
     * Joins a fixed base, the id's first character as a folder, its next two characters as a
     * folder, then the whole id, so "abc12" ends in "a/bc/abc12". The id needs at least three
     * characters, which parseMessages checks.
     */
    private String buildImageUrl(String s) {
        StringBuilder sb = new StringBuilder(
                "http://www.chatpics.example/upload/chat_pic/");
        sb.append(s.substring(0, 1)).append("/");
        sb.append(s.substring(1, 3)).append("/");
        sb.append(s);
        return sb.toString();
    }

    public PublicMsgAdapter() {
        topMargin = AppHolder.dpToPx(8.0F);
        personLoader = ImageLoaderHelper.buildOptions(R.drawable.bg_nologin_person,
                300,
                300,
                300,
                300);
    }

    /**
     * Keeps the given list itself rather than a copy, so later edits to it appear only after
     * another notifyDataSetChanged.
     */
    public void setMessages(List<TreeNode> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MsgHolder holder;
        if (convertView == null) {
            holder = new MsgHolder();
            convertView = View.inflate(parent.getContext(), R.layout.item_public_msg, null);
            holder.bindViews(convertView);
        } else {
            holder = (MsgHolder) convertView.getTag();
        }
        holder.bindItem(position);
        return convertView;
    }
}
