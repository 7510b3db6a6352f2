/*
 * Callback that opens the owner's home screen on any state change, ignoring the old state and
 * success flag; onMainThread goes to ErrorCodes.
 */
package com.telnevia.talk.home2;

import com.telnevia.talk.core.ErrorCodes;

class SettingsStateCallback extends ErrorCodes {
    final SettingFragment owner;

    SettingsStateCallback(SettingFragment owner, boolean onMainThread) {
        super(onMainThread);
        this.owner = owner;
    }

    @Override
    public void onStateChanged(int old, boolean succeeded) {
        owner.openHome();
    }
}
