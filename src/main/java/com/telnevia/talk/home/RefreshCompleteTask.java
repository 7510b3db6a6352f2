/*
 * Ends the owner fragment's pull-to-refresh animation when run, after HomeTopicFragment posts it
 * on a failed network check.
 */
package com.telnevia.talk.home;

class RefreshCompleteTask implements Runnable {

    final HomeTopicFragment owner;

    RefreshCompleteTask(HomeTopicFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.listView.onRefreshComplete();
    }
}
