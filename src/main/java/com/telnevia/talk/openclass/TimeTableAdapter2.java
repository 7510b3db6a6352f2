/*
 * Lists timetable entries as rows that show a title, teacher, day, time and a tutor tag.
 * setSelection supplies the selected positions and a read-only flag; getView creates or recycles a
 * row, and its holder reads those shared fields when it binds. Selected rows are highlighted. When
 * not read-only, they also show an enter button whose click logs an event and opens
 * SetEnglishNameFragment with the row's class data.
 */
package com.telnevia.talk.openclass;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.frame.ActivityHost;
import app.frame.Analytics;
import com.dashe.tallkk.R;
import com.telnevia.talk.base.ParamKeys;
import com.telnevia.talk.bean.openclass.TimeTableBean;
import com.telnevia.talk.util.DateFormatter;
import app.adapter.BaseListAdapter;

import java.util.ArrayList;

public class TimeTableAdapter2 extends BaseListAdapter<TimeTableBean> {
    public static final int MAX_ITEMS = 5;

    private ActivityHost host;
    private ArrayList<Integer> selectedPositions;
    private boolean readOnly = false;
    private String pageTag;

    public TimeTableAdapter2(ActivityHost host,String pageTag) {
        this.host = host;
        items = new ArrayList<>();
        this.pageTag = pageTag;
    }

    /**
     * The list is stored by reference, so later changes to it show up on the next getView.
     * Pass null to select nothing.
     */
    public void setSelection(ArrayList<Integer> indices, boolean readOnly) {
        selectedPositions = indices;
        // readOnly only decides whether selected rows show the enter button.
        this.readOnly = readOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimeTableHolder holder;

        View retView = convertView;
        if (retView == null) {
            retView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lesson_list_time_table, null);
            holder = new TimeTableHolder();
            holder.bindViews(retView);
            retView.setTag(holder);
        } else {
            holder = (TimeTableHolder) retView.getTag();
        }
        // Positions past the end of items are left unbound.
        if (items != null && position < items.size()) {
            holder.bindItem(position);
        }
        return retView;
    }

    private class TimeTableHolder implements View.OnClickListener, ParamKeys {
        private TimeTableBean item;

        private View iconView;
        private TextView titleView;
        private TextView teacherView;
        private TextView dayView;
        private TextView timeView;
        private TextView enterButton;
        private View lineDown;
        private View tutorTag;


        private void bindViews(View rootView) {
            titleView = (TextView) rootView.findViewById(R.id.tv_title);
            teacherView = (TextView) rootView.findViewById(R.id.tv_teacher);
            dayView = (TextView) rootView.findViewById(R.id.tv_day);
            timeView = (TextView) rootView.findViewById(R.id.tv_time);
            enterButton = (TextView) rootView.findViewById(R.id.tv_enter);
            lineDown = rootView.findViewById(R.id.v_line_down);
            tutorTag = rootView.findViewById(R.id.iv_tutor_tag);
            iconView = rootView.findViewById(R.id.iv_icon);
        }

        private void bindItem(int position) {
            // The int position is boxed to Integer for contains, so the selection list is matched
            // by value.
            boolean isSelected = selectedPositions != null && selectedPositions.contains(position);
            // The last row hides its lower connector line, and INVISIBLE keeps the row's layout
            // unchanged.
            boolean hasNext = position != items.size() - 1;
            item = items.get(position);
            if (!hasNext) {
                lineDown.setVisibility(View.INVISIBLE);
            } else {
                lineDown.setVisibility(View.VISIBLE);
            }

            titleView.setText(item.nameCn);
            teacherView.setText("主讲：" + item.teacherName);
            iconView.setSelected(isSelected);
            dayView.setSelected(isSelected);
            timeView.setSelected(isSelected);

            // The formatted time is split on spaces: token 0, with its colons removed, becomes the
            // day and token 2 becomes the time. The formatter's output therefore needs at least
            // three tokens, or the index throws.
            String[] dayAndTime = DateFormatter.formatChatTime(item.startTimeL,
                    System.currentTimeMillis()).split(" ");
            String day = dayAndTime[0].replace(":", "");
            String time = dayAndTime[2];
            dayView.setText(day);
            timeView.setText(time);

            // 助教
            if(item.status != 5){
                tutorTag.setVisibility(View.GONE);
            }else{
                tutorTag.setVisibility(View.VISIBLE);
            }

            // The button is wired each time it is shown, and onClick reads the holder's item
            // field, which bindItem sets to this row's entry.
            if (isSelected && !readOnly) {
                enterButton.setVisibility(View.VISIBLE);
                enterButton.setText("进入教室");
                enterButton.setTag(item);
                enterButton.setOnClickListener(this);
            } else {
                enterButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_enter: {
                    Analytics.onEvent(pageTag, "进入教室");
                    // payClass2Msg(null) supplies the data extra for the launched fragment.
                    new ActivityHost.ActivityLauncher(host,new SetEnglishNameFragment()).put("data",item.payClass2Msg(null)).start();
                    break;
                }
            }
        }
    }
}
