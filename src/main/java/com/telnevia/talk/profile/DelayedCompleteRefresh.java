/*
 * Delayed task that runs finishRefresh on one list adapter; requestPage posts it when a refresh
 * arrives while that tab's request is running.
 */
package com.telnevia.talk.profile;

class DelayedCompleteRefresh implements Runnable {

    final MyRecordFragment owner;
    final MyRecordFragment.RecordListAdapter adapter;

    DelayedCompleteRefresh(MyRecordFragment owner, MyRecordFragment.RecordListAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.finishRefresh();
    }

}
