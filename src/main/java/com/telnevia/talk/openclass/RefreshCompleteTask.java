/*
 * Runnable posted 700 ms after an offline load attempt; it finishes the refresh indicator directly
 * for a reload, or through setRefreshState when an append was pending.
 */
package com.telnevia.talk.openclass;

/** 
 * 刷新完毕任务.
 */
class RefreshCompleteTask implements Runnable {
    
    final OpenClassFragment2 fragment;
    
    RefreshCompleteTask(OpenClassFragment2 fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void run() {
        if (!fragment.refreshing) {
            fragment.listView.onRefreshComplete();
        } else {
            fragment.setRefreshState(false, fragment.listView);
        }
    }

}
