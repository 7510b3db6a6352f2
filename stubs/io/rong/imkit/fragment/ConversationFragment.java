/*
 * Stand-in for the Rong IM kit's conversation screen, which can't be had here; no chat service is
 * rebuilt. It shows whom the conversation of its URI is with; no message is sent or received.
 */
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.rong.imkit.RongIM;

public class ConversationFragment extends Fragment {
    private TextView view;
    private Uri uri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new TextView(inflater.getContext());
        view.setGravity(Gravity.CENTER);
        show();
        return view;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
        show();
    }

    private void show() {
        if (view == null || uri == null) {
            return;
        }
        String targetId = uri.getQueryParameter("targetId");
        String name = RongIM.getInstance() == null ? null : RongIM.getInstance().getUserName(targetId);
        view.setText(name == null ? targetId : name);
    }
}
