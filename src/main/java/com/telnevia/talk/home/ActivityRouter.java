/*
 * Fills a two-column list of recommended lessons. buildSections flattens server sections into one
 * items list, padded so that every section has an even count. It passes groupIds, in display
 * order, to the header, coordinator and divider calls. getView treats row n as items 2n and 2n+1
 * and hands that pair to a LessonPairHolder, which binds both cards and opens SentenceAct on a
 * tap. In limited sections, lessons already in doneStore are flagged with rate 1 and appear only
 * when there are too few unfinished ones to fill the section.
 */
package com.telnevia.talk.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dashe.tallkk.R;
import com.telnevia.talk.activity.SentenceAct;
import com.telnevia.talk.bean.lesson.LessonBean;
import com.telnevia.talk.bean.lesson.RecommendBean;
import com.telnevia.talk.core.LessonManager;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.DividerAdapter;
import app.adapter.BaseListAdapter;
import app.adapter.ListCoordinator;
import app.database.RemoteDb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import app.frame.ActivityHost;
import app.frame.Analytics;
import app.frame.Closeables;

import java.util.ArrayList;

public class ActivityRouter extends BaseListAdapter<LessonBean> implements Closeables {

    private ActivityHost host;
    /**
     * Record of finished lesson course ids. buildSections reads it, and reloadDoneStore swaps in a
     * fresh record so the next build sees newly finished lessons.
     */
    private RemoteDb.RemoteMapStore doneStore;
    private DisplayImageOptions imageOptions;

    public ActivityRouter(ActivityHost host) {
        this.host = host;
        // Every card shares these options, so both covers in a row load with the same placeholder
        // and the same 3 dp settings.
        this.imageOptions = ImageLoaderHelper.buildOptions(R.drawable.bg_lesson_normal_small, AppHolder.dpToPx(3.0F),
                AppHolder.dpToPx(3.0F), AppHolder.dpToPx(3.0F), AppHolder.dpToPx(3.0F));
        this.doneStore = LessonManager.newDoneLessonRecord(true);
        this.items = new ArrayList<>(8);
    }

    @Override
    public View getView(int position, View recycle, ViewGroup parent) {
        LessonPairHolder holder;
        // A new row inflates the layout and stores its holder as the view tag. A recycled row gets
        // its holder back from that tag, so bindViews runs once per row view.
        if (recycle == null) {
            recycle = View.inflate(parent.getContext(), R.layout.item_recommend_lesson, null);
            holder = new LessonPairHolder();
            holder.bindViews(recycle);
        } else {
            holder = (LessonPairHolder) recycle.getTag();
        }
        // Each row shows two lessons, so row n starts at items index 2n: row 3 binds items 6 and
        // 7. buildSections keeps items at an even size, so position + 1 exists for every row it
        // produces.
        position <<= 1;
        holder.bind(items.get(position), items.get(position + 1));
        return recycle;
    }

    public void reloadDoneStore() {
        this.doneStore = LessonManager.newDoneLessonRecord(true);
    }

    public void buildSections(ArrayList<Long> groupIds, ArrayList<RecommendBean.Section> sections, TitleSectionAdapter titleAdapter, DividerAdapter albumFragment) {
        this.items.clear();
        ArrayList<LessonBean> doneLessons = new ArrayList<>(8);
        ArrayList<LessonBean> todoLessons = new ArrayList<>(8);
        for (RecommendBean.Section section : sections) {
            // An empty or missing lesson list adds nothing, not even a header or a divider.
            if (section.lessons == null || section.lessons.size() == 0) {
                continue;
            }
            // Category -1 shows every lesson under a fixed header with action 103, without
            // splitting done from unfinished lessons.
            if (section.category == -1) {
                titleAdapter.addTitle(groupIds, "猜你喜欢", "换一批").ext(103, null, 2, R.drawable.icon_recommend_change);
                todoLessons.addAll(section.lessons);
                // 填满成双数
                if ((todoLessons.size() & 1) != 0) {
                    // The null pad becomes the empty second card of the section's last row.
                    todoLessons.add(null);
                }
                // Starts at the row the section begins at and covers half the padded count in
                // rows. With 6 items already and 4 lessons, that is row 3 for 2 rows.
                ListCoordinator.coordinate(groupIds, adapterId, items.size() / 2, todoLessons.size() / 2);
            } else {
                // Positive categories get a header whose link action 102 carries the section.
                // Category 0 gets a plain header. Any other negative value gets no header but
                // still lists its lessons.
                if (section.category > 0) {
                    titleAdapter.addTitle(groupIds, section.name, "更多").ext(102, section, 1, R.drawable.icon_enter);
                } else if (section.category == 0) {
                    titleAdapter.addTitle(groupIds, section.name, null);
                }
                // Finished lessons get rate 1, which bind uses to show the done mark, and are held
                // back as fillers.
                for (LessonBean lesson : section.lessons) {
                    if (doneStore.contains(lesson.courseId)) {
                        lesson.rate = 1;
                        doneLessons.add(lesson);
                    } else {
                        todoLessons.add(lesson);
                    }
                }
                // pairCount is showNum capped at the lesson count, then rounded up to an even
                // number. Example: showNum 5 with 3 lessons, 1 of them done, caps to 3 and rounds
                // to 4.
                int pairCount = section.showNum;
                if (pairCount > section.lessons.size()) {
                    pairCount = section.lessons.size();
                }
                // 填满成双数
                if ((pairCount & 1) != 0) {
                    ++pairCount;
                }
                // Too few unfinished lessons are topped up with done ones in order, and too many
                // are cut from the end. Continuing the example, 2 unfinished plus 1 done make 3.
                if (todoLessons.size() < pairCount) {
                    for (int i = todoLessons.size(), j = 0; i < pairCount && j < doneLessons.size(); ++i, ++j) {
                        todoLessons.add(doneLessons.get(j));
                    }
                } else if (todoLessons.size() > pairCount) {
                    for (int i = todoLessons.size() - 1; i >= pairCount; --i) {
                        todoLessons.remove(i);
                    }
                }
                // pairCount is at most the lesson count plus one, and every lesson sits in one of
                // the two lists. After topping up, at most one slot is therefore missing, and this
                // null fills it: 3 becomes 4 in the example.
                if (todoLessons.size() < pairCount) {
                    todoLessons.add(null);
                }
                // The block starts at the current row, items.size() / 2, and spans pairCount / 2
                // rows, which is 2 in the example.
                ListCoordinator.coordinate(groupIds, adapterId, items.size() / 2, pairCount / 2);
            }
            // Adding an even count keeps items even, which the row arithmetic in getView and in
            // the coordinate calls depends on.
            items.addAll(todoLessons);
            todoLessons.clear();
            doneLessons.clear();
            // Every section that is shown is followed by a divider entry from the other adapter.
            groupIds.add(ListCoordinator.makeId(albumFragment.adapterId, 0));
        }
    }

    @Override
    public void onItemClick(AdapterView adapter, View child, int indexInRecord) {
        super.onItemClick(adapter, child, indexInRecord);
    }

    /**
     * Holds the views of one two-card row and the two lessons bound to it, so a click knows which
     * lesson its card stands for.
     */
    class LessonPairHolder implements View.OnClickListener {

        private TextView titleText;
        private TextView titleText2;
        private RecycleImageView cover1;
        private RecycleImageView cover2;
        private ImageView done1;
        private ImageView done2;

        private RelativeLayout card1;
        private RelativeLayout card2;

        private TextView heat1;
        private TextView heat2;

        private LessonBean lesson1;
        private LessonBean lesson2;

        public void bindViews(View root) {
            titleText = (TextView) root.findViewById(R.id.mTvName);
            titleText2 = (TextView) root.findViewById(R.id.mTvName2);
            cover1 = (RecycleImageView) root.findViewById(R.id.mIvLesson);
            cover2 = (RecycleImageView) root.findViewById(R.id.mIvLesson2);
            card1 = (RelativeLayout) root.findViewById(R.id.mRlLesson0);
            card2 = (RelativeLayout) root.findViewById(R.id.mRlLesson1);
            heat1 = (TextView) root.findViewById(R.id.mTvLessonP);
            heat2 = (TextView) root.findViewById(R.id.mTvLessonP2);
            heat1.setVisibility(View.VISIBLE);
            heat2.setVisibility(View.VISIBLE);
            ViewHelper.setVisibility(root, R.id.mIvPersonBg, View.VISIBLE);
            ViewHelper.setVisibility(root, R.id.mIvPersonBg2, View.VISIBLE);
            done1 = (ImageView) root.findViewById(R.id.mIvDone);
            done2 = (ImageView) root.findViewById(R.id.mIvDone2);
            // getView finds this holder through the tag when the row is recycled.
            root.setTag(this);
        }

        /**
         * The first lesson is never a padding null. Pads are only appended to reach an even count,
         * and each section's items begin at an even index, so every pad lands in the second slot.
         */
        public void bind(LessonBean lesson, LessonBean lesson2) {
            this.lesson1 = lesson;
            this.lesson2 = lesson2;

            titleText.setText(lesson.courseName);
            cover1.init(lesson.coursePic, imageOptions);
            card1.setOnClickListener(this);
            card1.setTag(lesson.courseId);
            done1.setVisibility(lesson.rate == 1 ? View.VISIBLE : View.GONE);
            heat1.setText(formatHeat(lesson.lessonHeat));

            if (lesson2 == null) {
                // INVISIBLE keeps the empty card's space in the row. Removing the listener keeps a
                // tap from reaching onClick, which reads lesson2.
                card2.setVisibility(View.INVISIBLE);
                card2.setOnClickListener(null);
            } else {
                done2.setVisibility(lesson2.rate == 1 ? View.VISIBLE : View.GONE);
                card2.setVisibility(View.VISIBLE);
                card2.setOnClickListener(this);
                card2.setTag(lesson2.courseId);

                heat2.setText(formatHeat(lesson2.lessonHeat));

                titleText2.setText(lesson2.courseName);
                cover2.init(lesson2.coursePic, imageOptions);
            }
        }

        /**
         * Below 10000 the number is shown as it is, and 10000 to 10999 shows a flat 1万. From 11000
         * it shows tens of thousands with one decimal, so 12345 becomes 1.2万 and 25600 becomes
         * 2.6万.
         */
        private String formatHeat(int heat) {
            String result = "";
            if (heat < 10000) {
                result += heat;
            } else if (heat >= 10000 && heat < 11000) {
                result += "1万";
            } else if (heat >= 11000) {
                result = String.format("%.1f万", (heat * 0.0001));
            }
            return result;
        }

        @Override
        public void onClick(View v) {
            // Picks the lesson from the card that was tapped, then logs the event and opens
            // SentenceAct with that lesson's course id.
            String lessonId = null;
            switch (v.getId()) {
                case R.id.mRlLesson0:
                    lessonId = lesson1.courseId;
                    break;
                case R.id.mRlLesson1:
                    lessonId = lesson2.courseId;
                    break;
            }
            Analytics.onEvent("tj_recommend_section", "课程内容");
            new ActivityHost.ActivityLauncher(v.getContext(),
                    SentenceAct.class, 2000).put("lessonId", lessonId).start();
        }
    }
}
