/*
 * Holds per-connection classroom state on top of DrawCache: a static server host, port and key
 * shared by every instance, plus session ids, flags, chat history and callbacks. setUser marks the
 * user authenticated. setTypeAndId derives sessionKey and retryCount2 from type and id, then marks
 * the config initialized. reset returns the session fields to their defaults so the object can be
 * reused, keeping the user. Setters return this, so calls can be chained.
 */
package com.telnevia.talkcore.draw;

import android.os.Handler;

import java.util.LinkedList;

/**
 * 协议配置
 */

public class ProtocolConfig extends DrawCache{
	public static class ConfigInfo {
		public String   title;
		public String content;
		public long	id, serial;
		public int[] answers;
		public String[] options;
		public boolean isMulti;
	}
	/**
	 * Puts type in the top byte above id: type 2, id 5 gives 2<<56 | 5 = 144115188075855877. Type
	 * and id stay apart only while id fits in 56 bits.
	 */
	public static long combineTypeAndId(int type, long id) {
		return ((long) type << 56) | id;
	}
	/**
	 * The shift is done on an int before widening, so type starts at bit 27: type 2, id 5 gives
	 * 268435456 | 5 = 268435461.
	 */
	public static long combineShifted(int type, long id) {
		return (type << 27) | id;
	}

	/**
	 * Static, so changing host or port affects every config at once.
	 */
	public static String            host		     = "svc.example";
	public static short	            port	         = 6000;
	/** AES key of the classroom protocol; the caller sets it from the app's settings, as host and port. */
	public static String            key              = "";
    public byte                     version = 8;
	public int	                    type	         = -1;
	public long	                    id		         = 0;
	public String                   appName          = "duoshuo_Android";

    public long                     userId           = -1;
    public long                     sessionKey       = -1;
    public boolean	                authenticated    = false;
	public boolean	                initialized	     = false;

	public int		                retryCount2      = 0;
    public String                   token  = "";
    public String                   secret = null;
	public LinkedList<TreeNode>     chatHistory      = new LinkedList<>();
    public boolean                  canSay, canAllSay, teacherIn;
    public String                   teacherName;
    public boolean	                reconnect = true;
	public boolean	                keepAlive = true;
	public Handler.Callback	messageCallback;
	public Handler.Callback	connectCallback;


    public ProtocolConfig setVersion(byte version) {
        this.version = version;
        return this;
    }

    public ProtocolConfig() {}

    /**
     * userId, appName, authenticated, token, secret, version and the teacher fields are left as
     * they are.
     */
    public ProtocolConfig reset() {
		type =			    -1;
		id =				0;
        sessionKey =        -1;
        initialized =	    false;
		frameCount =	    0;

		micState =	        0;
		serverMicState =    0;
		retryCount2 =	    0;
		chatHistory.clear();
		reconnect =		    true;
		keepAlive =	        true;
        dirtyCount =        0;
        errorCount =        0;
        retryCount =        0;
        // clear() comes from DrawCache and runs after the counters are zeroed.
        clear();
		return this;
	}

    public ProtocolConfig setUser(long userId, String appName) {
        this.userId = userId;
        // Null becomes an empty string, so appName is never null after this call.
        this.appName = appName == null ? "" : appName;
        this.authenticated = true;
        return this;
    }

    public ProtocolConfig setTypeAndId(int type, long id) {
        this.id = id;
        this.type = type;
        // The cast to int keeps only the low 32 bits of the combined value.
        this.retryCount2 = (int) ProtocolConfig.combineShifted(this.type, this.id);
        this.sessionKey = ProtocolConfig.combineTypeAndId(this.type, this.id);
        this.initialized = true;
        return this;
    }
}
