/*
 * Binds rows of a past-class timetable list, one TimeTableBean per row, and recycles row views
 * through a holder stored in the view tag. Each row shows the title, the teacher, a day and a time
 * derived from the start time, a replay button, an optional make-up request button and an optional
 * make-up time line. Both buttons send clicks to the ActivityHost given to the constructor and
 * carry the row's bean as their tag, so the host can tell which class was tapped. The upper and
 * lower connector lines are hidden at the ends of the list.
 */
package com.telnevia.talk.openclass;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.bean.openclass.TimeTableBean;
import com.telnevia.talk.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.adapter.BaseListAdapter;
import app.frame.ActivityHost;
import app.frame.Closeables;

public class TimeTableAdapter extends BaseListAdapter<TimeTableBean> {
    /**
     * Receives clicks from both buttons of every row.
     */
    private ActivityHost clickListener;

    public TimeTableAdapter(ActivityHost listener) {
        clickListener = listener;
        // items starts empty, so the bounds check in bindData holds before any data is set.
        items = new ArrayList<>();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TimeTableViewHolder viewHolder;
        // A new row is inflated only when no recycled view is passed; otherwise the holder kept in
        // the tag is reused and bound again.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_over_class_list, null);
            viewHolder = new TimeTableViewHolder();
            viewHolder.bindViews(view);

            view.setTag(viewHolder);
        } else {
            viewHolder = (TimeTableViewHolder) view.getTag();
        }
        viewHolder.bindData(i);

        return view;
    }

    private class TimeTableViewHolder implements Closeables {
        private TextView dayText, timeText, titleText, teacherText, applyButton, enterButton, anotherTimeText;
        private View lineUpView, lineDownView;
        private final int orangeColor = Color.rgb(0xff, 0x82, 0);
        private final int grayColor = Color.rgb(0x99, 0x99, 0x99);
        private TimeTableBean bean;
        /**
         * Each holder keeps its own formatters: the full pattern parses the make-up times as
         * stored, and the half pattern formats them for display.
         */
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat halfDateFormat = new SimpleDateFormat("yyyy/M/d E HH:mm");

        private void bindViews(View view) {
            dayText = (TextView) view.findViewById(R.id.tv_day);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            titleText = (TextView) view.findViewById(R.id.tv_title);
            teacherText = (TextView) view.findViewById(R.id.tv_teacher);
            applyButton = (TextView) view.findViewById(R.id.tv_apply);
            enterButton = (TextView) view.findViewById(R.id.tv_enter);
            anotherTimeText = (TextView) view.findViewById(R.id.tv_another_time);
            lineUpView = view.findViewById(R.id.v_line_up);
            lineDownView = view.findViewById(R.id.v_line_down);

            applyButton.setOnClickListener(clickListener);
            enterButton.setOnClickListener(clickListener);
        }

        private void bindData(int position) {
            if (position < 0 || position >= items.size()) {
                return;
            }
            TimeTableBean bean = items.get(position);
            if (bean == null) {
                return;
            }
            this.bean = bean;
            titleText.setText(bean.nameCn);
            teacherText.setText("主讲：" + bean.teacherName);

            // Relies on formatChatTime returning at least three space-separated parts: the first,
            // with colons removed, becomes the day label and the third becomes the time, while the
            // second is unused.
            String time = DateFormatter.formatChatTime(bean.startTimeL, System.currentTimeMillis());
            String[] strArray = time.split(" ");
            String dayString = strArray[0].replace(":", "");
            String timeString = strArray[2];
            dayText.setText(dayString);
            timeText.setText(timeString);

            applyButton.setText("申请补课");
            enterButton.setText("回 看");
            // Only the styling changes: orange on a plain background when a replay exists, grey
            // with a grey outline otherwise; the button stays clickable in both cases.
            if (bean.lookBack) {
                enterButton.setTextColor(orangeColor);
                enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_solid_white);
            } else {
                enterButton.setTextColor(grayColor);
                enterButton.setBackgroundResource(R.drawable.btn_rectangle_oval_solid_white_stroke_gray);
            }
            // The make-up request button is shown only for status 4.
            if (bean.status == 4) {
                applyButton.setVisibility(View.VISIBLE);
            } else {
                applyButton.setVisibility(View.GONE);
            }

            // The make-up line appears only when a make-up start time is present; any exception
            // while parsing either time hides it again.
            if (bean.tutorLessonStartTime != null && !bean.tutorLessonStartTime.isEmpty()) {
                anotherTimeText.setVisibility(View.VISIBLE);
                try {
                    Date startDate = fullDateFormat.parse(bean.tutorLessonStartTime);
                    String startString = halfDateFormat.format(startDate);

                    Date endDate = fullDateFormat.parse(bean.tutorLessonEndTime);
                    String endString = halfDateFormat.format(endDate);
                    // Keeps the last five characters of the end string, the HH:mm part of the half
                    // pattern, so the line reads as the full start, a dash, then the end clock
                    // time.
                    endString = endString.substring(endString.length() - 5, endString.length());

                    String showString = startString + "-" + endString;
                    anotherTimeText.setText("补课时间：" + showString);
                } catch (Exception e) {
                    e.printStackTrace();
                    anotherTimeText.setVisibility(View.GONE);
                }
            } else {
                anotherTimeText.setVisibility(View.GONE);
            }

            // The upper connector is hidden on the first row and the lower one on the last row.
            if (position == 0) {
                lineUpView.setVisibility(View.INVISIBLE);
            } else {
                lineUpView.setVisibility(View.VISIBLE);
            }

            if (position == items.size() - 1) {
                lineDownView.setVisibility(View.INVISIBLE);
            } else {
                lineDownView.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lineDownView.getLayoutParams();
            // The lower connector is 64dp tall when the make-up line is visible and 42dp
            // otherwise.
            layoutParams.height = anotherTimeText.getVisibility() == View.VISIBLE ? AppHolder.dpToPx(64.0F) : AppHolder.dpToPx(42.0F);
            lineDownView.setLayoutParams(layoutParams);

            // The tags carry the bean so the host's click handler knows which class the button
            // belongs to.
            applyButton.setTag(this.bean);
            enterButton.setTag(this.bean);
        }
    }
}
