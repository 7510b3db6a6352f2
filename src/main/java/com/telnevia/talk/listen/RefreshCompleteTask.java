/*
 * Ends the pull-to-refresh animation of a ListenHomeFragment's list when run; it is posted with a
 * delay when offline.
 */
package com.telnevia.talk.listen;

class RefreshCompleteTask implements Runnable {
    final ListenHomeFragment fragment;

    RefreshCompleteTask(ListenHomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.listView.onRefreshComplete();
    }
}
