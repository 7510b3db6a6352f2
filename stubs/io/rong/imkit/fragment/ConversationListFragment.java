/*
 * Stand-in for the Rong IM kit's conversation list screen, which can't be had here; no chat
 * service is rebuilt, so the list holds no conversation.
 */
package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.rong.imkit.widget.adapter.ConversationListAdapter;

public class ConversationListFragment extends Fragment {
    private final ConversationListAdapter adapter = new ConversationListAdapter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        return list;
    }

    public ConversationListAdapter getAdapter() {
        return adapter;
    }
}
