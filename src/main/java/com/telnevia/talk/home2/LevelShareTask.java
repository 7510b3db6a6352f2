/*
 * Runnable posted to the level share card: it captures the card as a bitmap, hides the card, then
 * opens a share with the level text and the captured image.
 */
package com.telnevia.talk.home2;

import android.graphics.Bitmap;
import android.view.View;

import com.telnevia.talk.util.ScreenCapture;

class LevelShareTask implements Runnable {
    final LevelUpgradeFragment levelFragment;

    LevelShareTask(LevelUpgradeFragment levelFragment) {
        this.levelFragment = levelFragment;
    }

    @Override
    public void run() {
        final Bitmap bitmap = ScreenCapture.capture(levelFragment.shareView);
        // The card is hidden only after the capture, so it appears in the bitmap but is no longer
        // visible while the share is shown.
        levelFragment.shareView.setVisibility(View.INVISIBLE);
        levelFragment.shareBuilder(2).setText("耶~刚刚升级到了" + levelFragment.level + "级，快来和我一起练习英语吧~").setImage(bitmap).show();
    }
}
