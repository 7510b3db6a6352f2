package app.frame;

/**
 * Receives a list's refresh and paging states (see ActivityHost.setupRefreshList).
 */
public interface PagingListener {
	void onLoadMore(int state);
}
