/*
 * The slot list is built once, on the first onCreateView, and kept in rootView with its adapter.
 * The field selected is shared: item taps set it, the adapter's getView draws it as the
 * highlighted row, and the title's right button books it. A booking request keeps the loading
 * indicator up until onResponse or onRequestError hides it. Only a successful reply closes the
 * page, so after an error the user can pick again.
 */
package com.telnevia.talk.openclass;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dashe.tallkk.R;
import com.talk51.afast.view.pulltorefresh.PullToRefreshListView;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.bean.openclass.TutorLessonBean;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.telnevia.talk.net.RequestBuilder;
import com.telnevia.talk.net.ResponseData;

import java.util.ArrayList;

/**
 * 选择补课时间 (FID 8900): the free make-up slots of a missed lesson, handed on by
 * BuyRecordFragment ("data": the TutorLessonBean list, "id": the lessonId). A tap selects a slot;
 * "确定" books it (tutorLessonUrl) and closes the page.
 */
public class TutorLessonFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener,
        RequestBuilder.RequestListener2 {

    private TutorLessonAdapter adapter;
    private TutorLessonBean selected;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused when the view is built again, so the adapter, its rows and the
        // current selection survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_base_list, container, false);
            setTitles("返回", "选择补课时间", "确定");
            adapter = new TutorLessonAdapter(this) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A row counts as selected when its item is the same object as selected
                    // (compared with ==), so the highlight follows the bean rather than a
                    // position.
                    View row = super.getView(position, convertView, parent);
                    ((MissedClassViewHolder) row.getTag()).setSelected(items.get(position) == selected);
                    return row;
                }
            };
            // When "data" is missing the list stays empty, and pressing 确定 only shows the 请选择补课时间
            // toast.
            ArrayList<TutorLessonBean> slots = (ArrayList<TutorLessonBean>) getArguments().getSerializable("data");
            if (slots != null) {
                adapter.items.addAll(slots);
            }
            PullToRefreshListView list = (PullToRefreshListView) findView(R.id.mLv);
            list.setAdapter(adapter);
            list.setOnItemClickListener(this);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bean comes from the tapped row's tag, so a tap on a view with no TutorLessonBean tag
        // leaves the selection unchanged.
        Object bean = view.getTag(R.id.key_bean);
        if (bean instanceof TutorLessonBean) {
            selected = (TutorLessonBean) bean;
            // Redrawing every row clears the old highlight and marks the new one.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the title's right button, 确定, is handled here; every other click, such as 返回, goes
        // to the base class.
        if (v.getId() != R.id.right) {
            super.onClick(v);
        } else if (selected == null) {
            showToast("请选择补课时间");
        } else {
            showLoading(true);
            new RequestBuilder().setUrl(ApiUrls.tutorLessonUrl).addParam("lessonId", getArguments().getString("id"))
                    .addParam("time", selected.time).setListener(this).send(this);
        }
    }

    @Override
    public boolean onResponse(String msg, ResponseData data) {
        hideLoading();
        // The server's msg is shown when it is not empty, otherwise a fixed success text.
        showToast(TextUtils.isEmpty(data.getMessage()) ? "补课预约成功" : data.getMessage());
        close(true);
        return true;
    }

    @Override
    public void onRequestError(int requestId, int code, String msg, Throwable t) {
        hideLoading();
        showToast(ResponseData.errorMessage(code, msg, "预约失败，请稍后再试"));
    }
}
