/*
 * Stand-in for the Rong IM kit's conversation row (io.rong.imkit.model): how many of its messages
 * are unread.
 */
package io.rong.imkit.model;

public class UIConversation {
    private int unReadMessageCount;

    public void setUnReadMessageCount(int count) {
        unReadMessageCount = count;
    }

    public int getUnReadMessageCount() {
        return unReadMessageCount;
    }
}
