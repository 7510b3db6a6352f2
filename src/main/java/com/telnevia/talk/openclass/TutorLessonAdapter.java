/*
 * Lists selectable lesson times, one row per bean with its time text. The bean is stored on each
 * row view under key_bean, and the holder under the default tag, so a click handler can read both
 * from the view. Callers highlight a choice through the holder's public setSelected, which marks
 * the text and the dot together.
 */
package com.telnevia.talk.openclass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.TutorLessonBean;

import java.util.ArrayList;

import app.adapter.BaseListAdapter;
import app.frame.ActivityHost;

/**
 * 选择上课时间列表
 */
public class TutorLessonAdapter extends BaseListAdapter<TutorLessonBean> {

    private ActivityHost host;

    public TutorLessonAdapter(ActivityHost host) {
        this.host = host;
        items = new ArrayList<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MissedClassViewHolder holder;
        if(null == convertView) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_apply_missed_class, null);
            holder = new MissedClassViewHolder();
            holder.bindViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MissedClassViewHolder) convertView.getTag();
        }
        // The null and range guard skips binding; the keyed tag is separate from the default tag,
        // so storing the bean does not overwrite the holder.
        if(items != null && position < items.size() && items.get(position) != null) {
            holder.bindData(items.get(position));
            convertView.setTag(R.id.key_bean,items.get(position));
        }
        return convertView;
    }

    public class MissedClassViewHolder {
        //时间
        private TextView timeView;
        //圆圈
        private View dotView;

        private void bindViews(View parent) {
            timeView = (TextView) parent.findViewById(R.id.tv_time);
            dotView = parent.findViewById(R.id.iv_dot);
        }

        /**
         * Only the text is set here; selection is not reset, so a recycled row keeps its previous
         * highlight until setSelected is called.
         */
        private void bindData(TutorLessonBean bean) {
            timeView.setText(bean.time);//日期时间
        }

        /**
         * Reached by casting convertView.getTag(), and it sets the text and the dot to the same
         * state so they never disagree.
         */
        public void setSelected(boolean select) {
            timeView.setSelected(select);
            dotView.setSelected(select);
        }
    }
}
