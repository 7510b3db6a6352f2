/*
 * Same delayed finishRefresh task; requestPage posts it when a refresh or next-page pull happens
 * with no network connection.
 */
package com.telnevia.talk.profile;

class DelayedCompleteRefreshAlt implements Runnable {

    final MyRecordFragment owner;
    final MyRecordFragment.RecordListAdapter adapter;

    DelayedCompleteRefreshAlt(MyRecordFragment owner, MyRecordFragment.RecordListAdapter adapter) {
        this.owner = owner;
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.finishRefresh();
    }

}
