/*
 * Checks that a daily task the server already counts as finished today is no longer due on this
 * device. When its reward is requested, it must add no coins and show no toast. setUp signs in
 * first and drains the sign-in toasts, so the final assertion sees only what the reward request
 * produced.
 */
package com.telnevia.talk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnevia.talk.activity.AppTest;
import com.telnevia.talk.base.ApiUrls;
import com.telnevia.talk.cache.store.UserKeys.UserSession;
import com.telnevia.talk.net.RequestBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The coin reward of a daily task, as the practice, mission and invite screens ask for it. */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusHelperTest extends AppTest {
    @Before
    public void setUp() throws Exception {
        app.signIn("13800138000", "123456");
        app.home();
        app.newToasts();
    }

    @Test
    public void taskTheServerCountsDoneIsDoneHereWithoutCoins() throws Exception {
        // finished today on another device
        new RequestBuilder().setUrl(ApiUrls.finishMissionTaskUrl).send(null);
        // Gives the finish request half a second to reach the backend before the balance is read.
        app.run(500);
        int coins = UserSession.getUser().curGold;
        // The balance is read before the reward request, so an unchanged curGold afterwards proves
        // no coins were granted.
        TaskStatusHelper.createRewardCallback(app.top(), 3).requestReward();
        assertTrue(app.runUntil(() -> !TaskStatusHelper.isTaskDue(3), 5000));
        assertEquals(coins, UserSession.getUser().curGold);
        assertEquals(Collections.emptyList(), app.newToasts());
    }
}
