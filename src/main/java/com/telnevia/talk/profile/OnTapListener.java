/*
 * Forwards every tap on a PhotoView image to the owner of the given pager adapter, which toggles
 * its photo panel.
 */
package com.telnevia.talk.profile;

import android.view.View;

class OnTapListener implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {
    final TeacherInfoFragment.PhotoPagerAdapter target;

    OnTapListener(TeacherInfoFragment.PhotoPagerAdapter photoPagerAdapter) {
        this.target = photoPagerAdapter;
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        this.target.owner.togglePhotoPanel();
    }
}
