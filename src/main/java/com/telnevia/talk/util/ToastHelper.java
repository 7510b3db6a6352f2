/*
 * Shows short, centred toasts built from custom layouts: a plain message, a message with an icon,
 * a message with a drawable on a chosen side, a larger message on a special background, and a
 * countdown message. Each method inflates its layout, sets the text, and shows a new Toast; a null
 * context shows nothing. All but showDialogToast build the Toast on the application context while
 * inflating with the caller's context.
 */
package com.telnevia.talk.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dashe.tallkk.R;
import com.talk51.afast.utils.DimensionPixelUtil;
import com.talk51.afast.utils.ToastUtils;

public class ToastHelper extends ToastUtils {

    public static void showDialogToast(Context context, String msg) {
        if (context != null){
            View v = View.inflate(context, R.layout.dialog_normal_hide2, null);
            TextView tv = (TextView) v.findViewById(R.id.mTvContent);
            tv.setText(msg);
            // The Toast uses the given context itself, unlike the other methods.
            Toast tost = new Toast(context);
            tost.setGravity(Gravity.CENTER, 0, 0);
            tost.setView(v);
            tost.setDuration(Toast.LENGTH_SHORT);
            tost.show();
        }
	}
    /**
     * 自定义toast
     * @param context 上下文
     * @param content 提示内容
     * @param resId 图标资源, 0 表示不设置
     */
	public static void showIconToast(Context context, String content, int resId) {
		if (context != null){
			View v = View.inflate(context, R.layout.custom_toast, null);
			TextView tv = (TextView) v.findViewById(R.id.mTvTost);
            //toast显示图标
            if (resId != 0){
                ImageView icon = (ImageView) v.findViewById(R.id.mIvIcon);
                icon.setImageResource(resId);
            }
			tv.setText(content);
			Toast tost = new Toast(context.getApplicationContext());
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.setView(v);
			tost.setDuration(Toast.LENGTH_SHORT);
			tost.show();
		}
	}

    /**
     * 自定义toast
     * @param context 上下文
     * @param content 提示内容
     * @param resId 图片资源, 0 表示不设置
     * @param position 图片位置 0:左 1:上 2:右 3:下
     */
    public static void showDrawableToast(Context context, String content, int resId, int position) {
        if (context != null){
            View v = View.inflate(context, R.layout.dialog_normal_hide, null);
            TextView tv = (TextView) v.findViewById(R.id.mTvContent);
            /**
             * 设置图片在文字的哪一侧
             */
            if (resId != 0){
                // A position outside 0 to 3 leaves the text without a drawable.
                switch (position) {
                    case 0:
                        tv.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                        break;
                    case 1:
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
                        break;
                    case 2:
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
                        break;
                    case 3:
                        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resId);
                        break;
                    default:
                        break;
                }
            }
            tv.setText(content);
            Toast tost = new Toast(context.getApplicationContext());
            tost.setGravity(Gravity.CENTER, 0, 0);
            tost.setView(v);
            tost.setDuration(Toast.LENGTH_SHORT);
            tost.show();
        }

    }
	/**
	 * 自定义toast
	 * @param context
	 * @param content
	 */
	public static void showSpecialTimeToast(Context context, String content) {
		if (context != null){
			View v = View.inflate(context, R.layout.custom_toast, null);
			TextView tv = (TextView) v.findViewById(R.id.mTvTost);
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.mLlLayout);
			layout.setBackgroundResource(R.drawable.bg_special_time);
			tv.setText(content);
			// 170 pixels are converted to sp and then set as an sp size, so the text ends up near
			// 170 pixels on any density.
			tv.setTextSize(DimensionPixelUtil.px2sp(context, 170));
			Toast tost = new Toast(context.getApplicationContext());
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.setView(v);
			tost.setDuration(Toast.LENGTH_SHORT);
			tost.show();
		}

	}


	/**
	 * 自定义倒计时提示toast
	 * @param context
	 * @param content
	 */
	public static void showCountdownToast(Context context, String content) {
		if (context != null){
			// Uses its own countdown layout, with no icon and no background change.
			View v = View.inflate(context, R.layout.custom_toast_countdown, null);
			TextView tv = (TextView) v.findViewById(R.id.mTvTost);
			tv.setText(content);
			Toast tost = new Toast(context.getApplicationContext());
			tost.setGravity(Gravity.CENTER, 0, 0);
			tost.setView(v);
			tost.setDuration(Toast.LENGTH_SHORT);
			tost.show();
		}

	}
}
