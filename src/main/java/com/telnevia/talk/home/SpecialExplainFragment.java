/*
 * Shows a list of help texts chosen by an integer type argument from a fixed two-dimensional
 * string table, with a matching title. An optional custom text replaces the first entry of the
 * chosen group before rows are drawn. The inner adapter draws one row per entry. Entries starting
 * with a digit are split into a "N." label and the rest of the text. Clicking the container or the
 * dismiss button closes the page.
 */
package com.telnevia.talk.home;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dashe.tallkk.R;

import app.frame.Closeables.ViewHelper;
import com.telnevia.talk.home2.BaseTitleFragment;

/**
 * 特色介绍页面
 * 
 */
public class SpecialExplainFragment extends BaseTitleFragment {

    /**
     * 自定义文案
     */
    public static final String EXTRA_EXPLAIN_DESC = "k_explain_desc";
    
    // 说明文案类型
    /**
     * 默认说明文案
     */
    public static final int TYPE_DEFAULT = 0;
    
    /**
     * 每日目标文案
     */
    public static final int TYPE_DAILY_GOAL = 1;
    
    /**
     * keywords文案
     */
    public static final int TYPE_KEYWORDS = 2;
    
    /**
     * sample说明文案
     */
    public static final int TYPE_SAMPLE = 3;
    
    /**
     * 补课/回看文案
     */
    public static final int TYPE_REPLAY = 4;
    
    /**
     * 说明文案类型的key
     */
    public static final String EXTRA_EXPLAIN_TYPE = "k_explain";
    /**
     * Its adapter reads explainType and descriptions, so both fields decide what rows appear.
     */
    private ListView descList;
    
    // 说明文案类型
    private int explainType;
    
    // 说明文案，以数字开头的条目显示为带序号的条目
    private String[][] descriptions = {{"1天天和机器对话,被系统PK，分数提高了，运用能力又如何？挑战外教关卡，让外籍老师帮你验证！保证美语发音新鲜地道，绕梁三日还有余~"
        ,"2围绕课程，每个外教关卡设置一个话题，你要针对该话题发言至少30秒，多说多赢，但不要超过60秒"
        ,"3外教打分，全方位360度无死角！外教亲口点评并配文字解析，语音、语调、语法，任何小毛病都跑不了！"
        ,"4说了这么多，最最重要一点：多说多练是王道，集齐300金币，开启外教关卡大门！"
        ,"清清嗓，把你最好的声音秀给外教听~"},
        
        {"1怎么统计","注！意！啦！只有在【课程】关卡中练习和闯关所用的时间才会被计入【每日目标】！所以不要问为什么打开多说那么长时间，还没完成学习目标？原因，只有一个——没有练习没有说。"
        ,"2怎么更改每日目标","学习目标太短学霸根本不过瘾？！目标时间太长完全Hold不住？！进入设置，点击【修改身份/学习目标】，适合自己的才是最好的！"},
        {""},{""},
        {"1落下的课都可以申请补课吗？","当然可以！但请大家务必注意：每节课只有一次补课机会~~所以，如果你申请了补课，一定要按时上课哦~","2回看有时间限制吗？","Attention！系列课结束后的10天之内均可以回看视频重播","3课程直播刚结束后，个别视频不能回看","通常课程直播刚刚结束后，生成回看视频需要1-2个小时，如果出现个别视频不能回看的现象，请尝试刷新页面即可"

        },};
    /**
     * When non-null, it replaces the first entry of the chosen group and enlarges unnumbered rows
     * in the adapter.
     */
    private String explainDesc;
    
    /**
     * Inflating with a null parent means the root layout's own layout params are not applied.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_special_explain, null);
        }
        setPageName("外教帮助页面");
        
        descList = (ListView) rootView.findViewById(R.id.mLvDesc);
        descList.setAdapter(new ExplainAdapter());
        Bundle extras = getArguments();
        // A missing type key yields 0, which selects TYPE_DEFAULT and keeps the layout's own
        // title.
        explainType = extras.getInt(EXTRA_EXPLAIN_TYPE);
        explainDesc = extras.getString(EXTRA_EXPLAIN_DESC);
        
        // Titles are set only for types 1 to 4.
        if (explainType == TYPE_DAILY_GOAL) {
            ViewHelper.setText(rootView, R.id.mTvTitle, "每日目标说明");
        }
        if (explainType == TYPE_KEYWORDS) {
            ViewHelper.setText(rootView, R.id.mTvTitle, "Keywords");
        }
        if (explainType == TYPE_SAMPLE) {
            ViewHelper.setText(rootView, R.id.mTvTitle, "Sample");
        }
        if (explainType == TYPE_REPLAY) {
            ViewHelper.setText(rootView, R.id.mTvTitle, "补课及回看说明");
        }
        
        // 设置自定义说明文案
        if (explainDesc != null) {
            // This writes into this fragment's table. For TYPE_KEYWORDS, whose group is a single
            // "", the custom text becomes the only row.
            descriptions[explainType][0] = explainDesc;
        }
        
        return rootView;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the background container and the dismiss button both close the page.
            case R.id.mRlContainer:
            case R.id.mBtnDismissExplain:
                close(true);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * 说明文案适配器 
     */
    class ExplainAdapter extends BaseAdapter {
        
        @Override
        public Object getItem(int position) {
            return null;
        }
        
        @Override
        public long getItemId(int position) {
            return 0;
        }
        
        @Override
        public int getCount() {
            // One row per entry of the chosen group, for example 4 for TYPE_DAILY_GOAL and 1 for
            // TYPE_KEYWORDS.
            return descriptions[explainType].length;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
            // A recycled row view is reused, and only its inflation is skipped.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.item_special_desc, null);
            }
            
            String desc = descriptions[explainType][position];
            if (desc != null && desc.length() > 0) {
                char idx = desc.charAt(0);
                // Only the first character is treated as the index: "2怎么更改…" shows "2." and the
                // text after it.
                if (idx >= '0' && idx <= '9') {
                    TextView descTV = (TextView) convertView.findViewById(R.id.mTvDesc);
                    desc = desc.substring(1, desc.length());
                    
                    TextView descIndex = (TextView) convertView.findViewById(R.id.mTvDescIdx);
                    descIndex.setText(idx + ".");
                    descTV.setText(desc);
                    if (explainType == TYPE_DAILY_GOAL) {
                        // Numbered rows lose their padding only in the daily-goal group.
                        descTV.setPadding(0, 0, 0, 0);
                    }
                } else {
                    TextView descIndex = (TextView) convertView.findViewById(R.id.mTvDescIdx);
                    // Three spaces keep unnumbered text indented like the numbered rows.
                    descIndex.setText("   ");
                    TextView descTV = (TextView) convertView.findViewById(R.id.mTvDesc);
                    // When a custom text was given, every unnumbered row in the group gets 19dip
                    // text and a 1.5 line-spacing multiplier, not just the replaced one.
                    if (explainDesc != null) {
                        descTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                        descTV.setLineSpacing(1.0f, 1.5f);
                    }
                    descTV.setText(desc);
                }
            } else {
                convertView = null;
            }
            
            return convertView;
        }
    }
}
