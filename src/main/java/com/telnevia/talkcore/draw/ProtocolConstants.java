/*
 * Shared constants for the classroom packet code, which ProtocolPacket implements so it can use
 * them unqualified. They cover command codes, the 40-byte header and its tail marker, and the type
 * characters that readFields parses. Many command codes are offsets from an earlier one, so
 * changing a base value moves every code chained to it.
 */
package com.telnevia.talkcore.draw;

public interface ProtocolConstants {
    public static final int	CMD_LOAD_BALANCE	            = 0x100010;

    public static final int	CMD_HEART_BEAT	                = 0x110001;
    public static final int	CMD_HEARTBEAT_CONFIG	        = 0x11000F;
    public static final int	CMD_CLIENT_CONNECT	            = 0x110011;
    /**
     * Codes chain from the line above: CMD_LOGIN is 0x110012, CMD_FORCE_OFFLINE 0x110014 and
     * CMD_CLIENT_DELAY 0x110017.
     */
    public static final int	CMD_LOGIN	                    = CMD_CLIENT_CONNECT+1;
    public static final int	CMD_FORCE_OFFLINE	            = CMD_LOGIN+2;
    public static final int	CMD_CLIENT_DELAY	            = CMD_FORCE_OFFLINE+3;
    public static final int	CMD_USER_NOTIFICATION	        = 0x110021;

    public static final int	CMD_COMMON_SETTING_QUERY	    = 0x130001;
    public static final int	CMD_COMMON_SETTING_CHANGE	    = CMD_COMMON_SETTING_QUERY+2;
    /**
     * 0x130003 + 0xE gives 0x130011. Join, leave and user-leave follow at 0x130012 to 0x130014,
     * and CMD_TEXT_CHAT is 0x130016.
     */
    public static final int	CMD_USER_ENTER	                = CMD_COMMON_SETTING_CHANGE+0xE;
    public static final int	CMD_SUCC_JOIN_CLASS	            = CMD_USER_ENTER+1;
    public static final int	CMD_LEAVE_CLASS	                = CMD_USER_ENTER+2;
    public static final int	CMD_USER_LEAVE	                = CMD_USER_ENTER+3;
    public static final int	CMD_TEXT_CHAT	                = CMD_USER_ENTER+5;
    public static final int	CMD_WHITE_BOARD	                = CMD_TEXT_CHAT+1;
    /**
     * CMD_WHITE_BOARD, CMD_CURSOR_POSITION and CMD_PDF_PAGE_CHANGE come out as 0x130017, 0x130018
     * and 0x130019.
     */
    public static final int	CMD_CURSOR_POSITION	            = CMD_TEXT_CHAT+2;
    public static final int	CMD_PDF_PAGE_CHANGE	            = CMD_TEXT_CHAT+3;
    /**
     * 0x130016 + 11 = 0x130021, so CMD_QUE_ANSWER is 0x130022, CMD_QUERY_RECORD_INTERVAL 0x130026
     * and CMD_RECORD_RTT 0x130027.
     */
    public static final int	CMD_QUE_CTRL	                = CMD_TEXT_CHAT+11;
    public static final int	CMD_QUE_ANSWER	                = CMD_QUE_CTRL+1;
    public static final int	CMD_QUERY_RECORD_INTERVAL	    = CMD_QUE_CTRL+5;
    public static final int	CMD_RECORD_RTT	                = CMD_QUERY_RECORD_INTERVAL+1;
    /**
     * These resolve to 0x13002A and 0x13002B, and CMD_CUSTOM_DATA then lands on 0x13002F.
     */
    public static final int CMD_USER_RIGHT_MODIFY           = CMD_RECORD_RTT+3;
    public static final int CMD_USER_RIGHT_NOTIFY           = CMD_USER_RIGHT_MODIFY+1;

    public static final int CMD_CUSTOM_DATA                 = CMD_USER_RIGHT_NOTIFY+4;
    public static final int CMD_CALL_REQUEST                = 0x130080;
    /**
     * CMD_CALL_NOTICE_STUDENT is 0x130083 and CMD_CALL_HANGUP is 0x130084.
     */
    public static final int	CMD_CALL_NOTICE_STUDENT	        = CMD_CALL_REQUEST+3;
    public static final int	CMD_CALL_HANGUP	                = CMD_CALL_REQUEST+4;
    public static final int	CMD_JOIN_CLASS	                = 0x130110;
    public static final int CMD_FORCE_LEAVE_CLASSROOM       = 0x130111;
    /**
     * 0x130110 + 0x10 = 0x130120, so CMD_FANGSHOU is 0x130121 and CMD_MIC_QUEUE_NOTIFY is
     * 0x130123.
     */
    public static final int	CMD_JUSHOU	                    = CMD_JOIN_CLASS+0x10;
    public static final int	CMD_FANGSHOU	                = CMD_JUSHOU+1;
    public static final int	CMD_MIC_QUEUE_NOTIFY	        = CMD_JUSHOU+3;

    public static final int	CMD_NEW_GROUP_ADDED	            = 0x180031;
    public static final int	CMD_GROUP_REMOVED	            = CMD_NEW_GROUP_ADDED+2;
    public static final int	CMD_GROUP_MEMBER_ADDED	        = CMD_NEW_GROUP_ADDED+6;
    /**
     * 0x180031 + 0xF = 0x180040. The ack, receive, receive-ack and offline codes follow at
     * 0x180041 to 0x180044.
     */
    public static final int	CMD_GROUP_MSG_SENT	            = CMD_NEW_GROUP_ADDED+0xF;
    public static final int	CMD_GROUP_MSG_SENT_ACK	        = CMD_GROUP_MSG_SENT+1;
    public static final int	CMD_GROUP_MSG_RECEIVE	        = CMD_GROUP_MSG_SENT+2;
    public static final int	CMD_GROUP_MSG_RECEIVE_ACK	    = CMD_GROUP_MSG_SENT+3;
    public static final int	CMD_GROUP_MSG_RECEIVE_OFFLINE	= CMD_GROUP_MSG_SENT+4;
    /**
     * 0x180031 + 0x1F = 0x180050, so CMD_GROUP_LEAVE is 0x180051.
     */
    public static final int	CMD_GROUP_ENTER	                = CMD_NEW_GROUP_ADDED+0x1F;
    public static final int	CMD_GROUP_LEAVE	                = CMD_GROUP_ENTER+1;

    /**
     * Matches what encode writes before the body: 2 + 4 + 4 + 1 + 4 + 1 + 1 + 1 + 2 + 2 + 8 + 8 +
     * 2 = 40 bytes.
     */
    public static final int	HEADER_LENGTH_TAIL	            = 40;
    public static final int	TAIL_LENGTH	                    = 1;
    /**
     * Header plus tail, 40 + 1; decode asks for more data until it holds at least this many bytes.
     */
    public static final int	MIN_PACKET_LENGTH	            = 41;
    /**
     * Written as the first two bytes of every encoded packet.
     */
    public static final short                       HEADER_MAGIC		 = (short) 0xEA67;
    /**
     * Written as the last byte of every encoded packet, after the encrypted body.
     */
    public static final byte                        TAIL_MARKER        = (byte) 0xEB;
    public static final String                      SIGN_PREFIX = "YOUR_SIGN_PREFIX";

    public static final int	FLAG_ONE	                        = 1;
    public static final int	FLAG_TWO	                        = 2;
    public static final int	FLAG_FOUR	                        = 4;
    public static final int	FLAG_EIGHT	                        = 8;
    public static final int	FLAG_SIXTEEN	                    = 16;
    public static final int	FLAG_THIRTY_TWO	                    = 32;

    public static final int	MODE_ONE	                        = 1;
    public static final int	MODE_TWO	                        = 2;
    public static final int	LEVEL_ZERO	                        = 0;
    public static final int	LEVEL_ONE	                        = 1;
    public static final int	COUNT_ONE	                        = 1;
    public static final int	VERSION_ONE	                        = 1;
    public static final int	MSG_MEMBER_STATE	                        = 10003;
    public static final int	MSG_FORCED_LEAVE	                        = 10004;

    public static final int	INDEX_ZERO	                        = 0;
    public static final int	INDEX_ONE	                        = 1;
    public static final int	INDEX_TWO	                        = 2;

    public static final int	SIZE_16	                            = 16;
    public static final int	SIZE_17	                            = 17;
    public static final int	SIZE_19	                            = 19;
    public static final int	SIZE_24	                            = 24;

    public static final int	ZERO_VALUE	                        = 0;
    public static final String EMPTY_STRING	                    = "";

    /**
     * readFields reads a byte, short, int, long or length-prefixed string per character; any other
     * character yields a null value.
     */
    public static final char TYPE_CHAR_BYTE	                    = 'b';
    public static final char TYPE_CHAR_BYTE_UPPER               = 'B';
    public static final char TYPE_CHAR_SHORT	                = 's';
    public static final char TYPE_CHAR_INT	                    = 'i';
    public static final char TYPE_CHAR_LONG	                    = 'l';
    public static final char TYPE_CHAR_STRING	                = 't';

    public static final int	STATE_OFF	                        = 0;
    public static final int	STATE_ON	                        = 1;

    public static final int	MSG_VIDEO_LOGIN	                        = 18100;
    public static final int	MSG_VOICE_VOLUME	                        = 18101;
    public static final int MSG_VIDEO_SHOWN                          = 18002;

    public static final int	LIMIT_50	                        = 50;
    public static final int	LIMIT_2	                            = 2;
    public static final int	LIMIT_16	                        = 16;
    public static final int	LIMIT_256	                        = 256;
    public static final int	LIMIT_ZERO	                        = 0;

    /**
     * Interface fields without modifiers are still implicitly public, static and final.
     */
    int	iMAX_512	= 512;
    int	iZERO_3	= 0;

}
