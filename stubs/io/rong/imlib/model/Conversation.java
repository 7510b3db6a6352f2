/*
 * Stand-in for the Rong IM SDK's conversation model (io.rong.imlib.model): the kinds of
 * conversation, named in the conversation URI's last path segment.
 */
package io.rong.imlib.model;

import java.util.Locale;

public class Conversation {
    public enum ConversationType {
        PRIVATE;

        public String getName() {
            return name().toLowerCase(Locale.US);
        }
    }
}
