/*
 * Shows the one-to-one intro page as a list of 24 bundled images. An ImageListAdapter holds the
 * images and a ListCoordinator acts as the ListView adapter. "Buy now" pushes
 * TalkProductListFragment. The title's right button opens a dialog with a zoomed image.
 */
package com.telnevia.talk.openclass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dashe.tallkk.R;
import com.telnevia.talk.home2.BaseTitleFragment;
import com.talk51.afast.view.RecycleImageView;
import app.adapter.ListCoordinator;

import java.util.ArrayList;

/**
 * 1对1 简介
 */
public class TalkIntroFragment extends BaseTitleFragment implements View.OnClickListener {
    
    private ListView listView;
    private ListCoordinator adapter;
    private ImageListAdapter imageController;
    private RecycleImageView zoomImageView;
    private ArrayList<String> imageUris;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // The view is built only on the first call; later calls reuse the cached rootView and
            // its list.
            rootView = inflater.inflate(R.layout.frag_talk_intro, container, false);
            setLeftText("Tutorly1对1");
            setTitles("返回", "Tutorly1对1", "");
            setLeftIcon(R.drawable.icon_hide);
            this.listView = (ListView) findView(R.id.lv);
            this.listView.setDivider(null);
            adapter = new ListCoordinator();
            // The fixed ratio is passed to the image adapter, which is the coordinator's only
            // sub-adapter.
            imageController = new ImageListAdapter(this).setRatio(2.5945945945945945945945945945946);
            adapter.addAdapter(imageController);
            listView.setAdapter(adapter);
            loadImages();
        }
        return rootView;
    }
    
    private void loadImages() {
        // Clears the coordinator's rows and reuses the URI list, so calling this again rebuilds
        // rather than appends.
        adapter.clear();
        if (imageUris == null) {
            imageUris = new ArrayList<String>();
        } else {
            imageUris.clear();
        }
        Integer res = R.drawable.openclass_talk_intro_00;
        for (int i = 0; i < 24; i++) {
            // The URIs are built by adding i to the id of openclass_talk_intro_00, so the 24
            // images need consecutive resource ids; for example, i = 3 gives the id of _00 plus 3.
            imageUris.add("drawable://" + (res + i));
        }
        // addItems writes the new row coordinates into the coordinator's item list;
        // notifyDataSetChanged then redraws it.
        imageController.addItems(adapter.getItems(), imageUris, null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_buy_now:
            pushFragment(new TalkProductListFragment(), 2);
            break;
        case R.id.right:
            showZoomDialog();
            break;
        default:
            // Other ids, such as the title's back button, go to the base fragment.
            super.onClick(v);
            break;
        }
    }
    
    private void showZoomDialog() {
        // The zoom image view is created once and reused for every dialog.
        if (zoomImageView == null) {
            zoomImageView = new RecycleImageView(rootView.getContext());
            zoomImageView.setImageResource(R.drawable.dialog_talk_intro);
        }
        showDialog(DEFAULT_DIALOG_ID, zoomImageView, true, R.style.MyDialog);
    }
    
    private static final int DEFAULT_DIALOG_ID = 0;
    public static final int REQUEST_CODE_INTRO = 8600;
}
