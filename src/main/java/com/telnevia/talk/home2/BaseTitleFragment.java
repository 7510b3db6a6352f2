/*
 * Base fragment that fills a title bar with optional left, middle and right labels and owns one
 * image-request subscription tied to the lifecycle. Each setter finds the bar through
 * getTitleBarView, which caches the RlTitle view found in rootView, then shows or hides its slot
 * through ViewHelper. The setters route left and right slot clicks to this fragment's onClick,
 * where only the left id closes the host. The subscription exists only after initSubscription is
 * called; onPause pauses it and onDestroy detaches and drops it.
 */
package com.telnevia.talk.home2;

import android.view.View;
import android.widget.ImageView;

import com.dashe.tallkk.R;
import app.frame.ActivityHost;
import app.frame.Closeables.ViewHelper;
import app.frame.LifecycleCallbacks;
import z.load.ImageRequest;
import z.load.ShareManager;

public class BaseTitleFragment extends ActivityHost implements LifecycleCallbacks {

    protected View titleBarView;
    
    protected ImageRequest subscription;

    public View getTitleBarView() {
        // Only a found view is cached, so while rootView is null this returns null and the lookup
        // is retried on the next call.
        if (titleBarView == null && rootView != null) {
            titleBarView = rootView.findViewById(R.id.RlTitle);
        }
        return titleBarView;
    }

    protected void initSubscription() {
        // Creates and attaches at most once until onDestroy clears the field, so repeated calls
        // share one request.
        if (subscription == null) {
            subscription = new ImageRequest().attach(ShareManager.getInstance());
        }
    }
    
    @Override
    public void onPause() {
        if (subscription != null) {
            subscription.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        if (subscription != null) {
	        subscription.detach();
        	// Cleared after detaching so a later initSubscription builds a fresh request instead
        	// of keeping the detached one.
        	subscription = null;
        }
        super.onDestroy();
    }

    /**
     * 设置顶部栏左中右
     * 
     * @param textLeft
     * @param textMiddle
     * @param textRight
     */
    public void setTitles(Object textLeft, Object textMiddle, Object textRight) {
        View titleBar = getTitleBarView();
        // Without a title bar nothing is changed, not even the bar's visibility.
        if (titleBar != null) {
            setLeftText(textLeft);
            setTitleText(textMiddle);
            setRightText(textRight);
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 设置左边的图标
     * 
     * @param drawableId
     */
    public View setLeftIcon(int drawableId) {
        View view = getTitleBarView();
        View result;
        if (view == null) {
            result = null;
        } else {
            ImageView icon = (ImageView) view.findViewById(R.id.mIvUp);
            if (icon == null) {
                result = null;
            } else {
                icon.setImageResource(drawableId);
                icon.setVisibility(View.VISIBLE);
                // Besides the icon, this shows the view with id right and sets its click listener;
                // that view, or null, is what the method returns.
                result = ViewHelper.setVisibility(view, R.id.right, View.VISIBLE);
                if (result != null) {
                    result.setOnClickListener(this);
                }
            }
        }
        return result;
    }

    /**
     * 设置最左添加文案
     * 
     * @param textLeft
     */
    public View setLeftText(Object textLeft) {
        View view = getTitleBarView();
        View result;
        // A null text hides the slot as INVISIBLE, which keeps its space in the layout, and the
        // method then returns the result of that visibility call instead of the text view.
        if (textLeft != null) {
            View left = ViewHelper.setVisibility(view, R.id.left, View.VISIBLE);
            if (left != null) {
                left.setOnClickListener(this);
            }
            result = ViewHelper.setText(view, R.id.tv_left, textLeft);
        } else {
            result = ViewHelper.setVisibility(view, R.id.left, View.INVISIBLE);
        }
        return result;
    }

    /**
     * 设置中间标题
     * 
     * @param textMiddle
     */
    public View setTitleText(Object textMiddle) {
        View view = getTitleBarView();
        View result;
        if (textMiddle != null) {
            ViewHelper.setVisibility(view, R.id.middle, View.VISIBLE);
            result = ViewHelper.setText(view, R.id.tv_title, textMiddle);
        } else {
            result = ViewHelper.setVisibility(view, R.id.middle, View.INVISIBLE);
        }
        return result;

    }

    /**
     * 右
     * 
     * @param textRight
     */
    public View setRightText(Object textRight) {
        View view = getTitleBarView();
        View result;
        if (textRight != null) {
            View right = ViewHelper.setVisibility(view, R.id.right, View.VISIBLE);
            if (right != null) {
                right.setOnClickListener(this);
            }
            result = ViewHelper.setText(view, R.id.tv_right, textRight);
        } else {
            result = ViewHelper.setVisibility(view, R.id.right, View.INVISIBLE);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left:
                close(true);
                break;
            // Other ids, including right, fall through with no action here.
            default:
        }
    }

}
