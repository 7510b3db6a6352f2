/*
 * Keeps one ongoing notification whose custom view shows the current audio's title and cover, with
 * play, pause and close buttons. Each button, a tap on the notification and its dismissal send a
 * PendingIntent to LocalService carrying an action code. updateSong and setPlaying edit the shared
 * RemoteViews, and a cover loaded by the image loader replaces the logo only if it still matches
 * the latest URL. Every visible change goes through postUpdate, which posts at most one pending
 * main-thread message. handleMessage then either posts or cancels the notification.
 */
package com.telnevia.talk.listen;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dashe.tallkk.R;
import com.telnevia.talk.service.LocalService;
import com.telnevia.talk.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 显示到通知栏的播放信息
 */
public class PlayerNotification implements Handler.Callback, ImageLoadingListener {
    /**
     * Action codes sent as the "evt" extra so the service can tell which control was used.
     */
    public static final int ACTION_CONTENT = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_PLAY = 3;
    public static final int ACTION_CLOSE = 4;
    public static final int ACTION_PAUSE = 5;
    public static final int ACTION_RESERVED = 6;
    public static final String ACTION_EXTRA_KEY = "evt";
    private static final int NOTIFY_ID = 200;
    private static final int MSG_UPDATE = 888;
    private NotificationManager notificationManager;
    private boolean active = false;
    private RemoteViews remoteViews;
    private String coverUrl;
    /**
     * Cover size in pixels, replaced in buildNotification by 55dp for the device; e.g. density 3
     * gives 165.
     */
    private int iconSize = 10;
    private Notification notification;
    /**
     * Bound to the main looper so updates are handled on the main thread whatever thread calls in.
     */
    private Handler handler = new Handler(Looper.getMainLooper(), this);

    public PlayerNotification(Context ctx) {
        notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        buildNotification(ctx);
    }

    public static Intent buildEventIntent(Context ctx, int evt) {
        // cmdid 8 is placed next to the action code for the service to read.
        Intent intent = new Intent(ctx, LocalService.class);
        intent.putExtra("cmdid", 8);
        intent.putExtra(ACTION_EXTRA_KEY, evt);
        return intent;
    }

    private static PendingIntent buildPendingIntent(Context ctx, int evt) {
        // A distinct request code per action (901 to 906) keeps the PendingIntents apart. Intents
        // differing only in extras count as equal, so FLAG_UPDATE_CURRENT would otherwise
        // overwrite one action's extra with another's.
        return PendingIntent.getService(ctx, 900 + evt, buildEventIntent(ctx, evt),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void buildNotification(Context ctx) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
        remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.notifi_custom_play);
        // Hides the button row below API 11 and shows it otherwise.
        if (Build.VERSION.SDK_INT < 11) {
            remoteViews.setViewVisibility(R.id.ll_custom_button, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.ll_custom_button, View.VISIBLE);
        }
        // Starts in the paused look: play visible, pause hidden.
        remoteViews.setViewVisibility(R.id.btn_custom_play, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.btn_custom_pause, View.GONE);
        iconSize = (int) (55 * ctx.getResources().getDisplayMetrics().density);
        remoteViews.setImageViewResource(R.id.custom_song_icon, R.drawable.logo);
        remoteViews.setOnClickPendingIntent(R.id.btn_custom_play, buildPendingIntent(ctx, ACTION_PLAY));
        remoteViews.setOnClickPendingIntent(R.id.btn_custom_pause, buildPendingIntent(ctx, ACTION_PAUSE));
        remoteViews.setOnClickPendingIntent(R.id.btn_custom_close, buildPendingIntent(ctx, ACTION_CLOSE));
        builder .setContent(remoteViews)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(buildPendingIntent(ctx, ACTION_CONTENT))
                .setDeleteIntent(buildPendingIntent(ctx, ACTION_DELETE))
                .setSmallIcon(R.drawable.logo);
        notification = builder.build();
    }

    public void updateSong(String name, String coverUrl) {
        remoteViews.setTextViewText(R.id.tv_custom_song_singer, name);
        // 加载专辑图片
        ImageSize targetSize = new ImageSize(iconSize, iconSize);
        // Shows the logo until the new cover loads, so the previous song's cover is not left in
        // place.
        remoteViews.setImageViewResource(R.id.custom_song_icon, R.drawable.logo);
        this.coverUrl = coverUrl;
        if (!TextUtils.isEmpty(this.coverUrl)) {
            ImageLoaderHelper.imageLoader.loadImage(this.coverUrl, targetSize, this);
        } else {
            // Normalised to "" so coverUrl is non-null after any updateSong, which handleMessage
            // requires before posting.
            this.coverUrl = "";
        }
        if (active) {
            postUpdate(true);
        }
    }

    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            remoteViews.setViewVisibility(R.id.btn_custom_play, View.GONE);
            remoteViews.setViewVisibility(R.id.btn_custom_pause, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.btn_custom_play, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.btn_custom_pause, View.GONE);
        }
        if (active) {
            postUpdate(true);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Unlike setActive, which only records the flag, this posts a show or cancel, and only when
     * the flag changes.
     */
    public void updateActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            postUpdate(this.active);
        }
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // Drops covers from earlier songs that finish loading after the URL changed.
        if (coverUrl != null && coverUrl.equals(imageUri)) {
            remoteViews.setImageViewBitmap(R.id.custom_song_icon, loadedImage);
            if (active) {
                postUpdate(true);
            }
        }

    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }

    private void postUpdate(boolean active) {
        // Debounce: a call within 500 ms replaces the pending message, so bursts produce one
        // update using the last show or cancel choice.
        handler.removeMessages(MSG_UPDATE);
        handler.sendMessageDelayed(Message.obtain(handler, MSG_UPDATE, active ? 1 : 0, 0), 500);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case MSG_UPDATE:
                if (msg.arg1 == 1) {
                    // coverUrl stays null until the first updateSong, so nothing is posted before
                    // a song has been set.
                    if (coverUrl != null) {
                        try {
                            notificationManager.notify(NOTIFY_ID, notification);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        notificationManager.cancel(NOTIFY_ID);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
