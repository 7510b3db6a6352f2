package com.telnevia.talkcore.draw;

import android.text.TextUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Protocol packet: a 40-byte header, an encrypted body and a 1-byte tail marker. It also holds the
 * values to encode or the values decoded.
 */
public class ProtocolPacket implements ProtocolConstants {
	/**
	 * Names used only by describe; a command not listed here prints as "null".
	 */
	public static HashMap<Integer, String> commandNames = new HashMap<Integer, String>(32);
	static {
		commandNames.put(CMD_LOAD_BALANCE, "CMD_LOAD_BALANCE");
		commandNames.put(CMD_HEART_BEAT, "CMD_HEART_BEAT");
		commandNames.put(CMD_HEARTBEAT_CONFIG, "CMD_HEARTBEAT_CONFIG");
		commandNames.put(CMD_CLIENT_CONNECT, "CMD_CLIENT_CONNECT");
		commandNames.put(CMD_LOGIN, "CMD_LOGIN");
		commandNames.put(CMD_FORCE_OFFLINE, "CMD_FORCE_OFFLINE");
		commandNames.put(CMD_CLIENT_DELAY, "CMD_CLIENT_DELAY");
		commandNames.put(CMD_USER_NOTIFICATION, "CMD_USER_NOTIFICATION");
		commandNames.put(CMD_COMMON_SETTING_QUERY, "CMD_COMMON_SETTING_QUERY");
		commandNames.put(CMD_COMMON_SETTING_CHANGE, "CMD_COMMON_SETTING_CHANGE");
		commandNames.put(CMD_USER_ENTER, "CMD_USER_ENTER");
		commandNames.put(CMD_SUCC_JOIN_CLASS, "CMD_SUCC_JOIN_CLASS");
		commandNames.put(CMD_LEAVE_CLASS, "CMD_LEAVE_CLASS");
		commandNames.put(CMD_USER_LEAVE, "CMD_USER_LEAVE");
		commandNames.put(CMD_TEXT_CHAT, "CMD_TEXT_CHAT");
		commandNames.put(CMD_WHITE_BOARD, "CMD_WHITE_BOARD");
		commandNames.put(CMD_CURSOR_POSITION, "CMD_CURSOR_POSITION");
		commandNames.put(CMD_PDF_PAGE_CHANGE, "CMD_PDF_PAGE_CHANGE");
		commandNames.put(CMD_QUE_CTRL, "CMD_Que_Ctrl");
		commandNames.put(CMD_QUE_ANSWER, "CMD_Que_Answer");
		commandNames.put(CMD_QUERY_RECORD_INTERVAL, "CMD_QUERY_RECORD_INTERVAL");
		commandNames.put(CMD_RECORD_RTT, "CMD_RECORD_RTT");
		commandNames.put(CMD_USER_RIGHT_MODIFY, "CMD_UserRightModify");
		commandNames.put(CMD_USER_RIGHT_NOTIFY, "CMD_UserRightNotify");
		commandNames.put(CMD_CUSTOM_DATA, "CMD_CustomData");
		commandNames.put(CMD_CALL_REQUEST, "CMD_CALL_REQUEST");
		commandNames.put(CMD_CALL_NOTICE_STUDENT, "CMD_CALL_NOTICE_STUDENT");
		commandNames.put(CMD_CALL_HANGUP, "CMD_CALL_HANGUP");
		commandNames.put(CMD_JOIN_CLASS, "CMD_JOIN_CLASS");
		commandNames.put(CMD_FORCE_LEAVE_CLASSROOM, "CMD_FORCE_LEAVE_CLASSROOM");
		commandNames.put(CMD_JUSHOU, "CMD_JUSHOU");
		commandNames.put(CMD_FANGSHOU, "CMD_FANGSHOU");
		commandNames.put(CMD_MIC_QUEUE_NOTIFY, "CMD_MIC_QUEUE_NOTIFY");
		commandNames.put(CMD_NEW_GROUP_ADDED , "CMD_NEW_GROUP_ADDED");
		commandNames.put(CMD_GROUP_REMOVED , "CMD_GROUP_REMOVED");
		commandNames.put(CMD_GROUP_MEMBER_ADDED , "CMD_GROUP_MEMBER_ADDED");
		commandNames.put(CMD_GROUP_MSG_SENT , "CMD_GROUP_MSG_SENT");
		commandNames.put(CMD_GROUP_MSG_SENT_ACK , "CMD_GROUP_MSG_SENT_ACK");
		commandNames.put(CMD_GROUP_MSG_RECEIVE , "CMD_GROUP_MSG_RECEIVE");
		commandNames.put(CMD_GROUP_MSG_RECEIVE_ACK , "CMD_GROUP_MSG_RECEIVE_ACK");
		commandNames.put(CMD_GROUP_MSG_RECEIVE_OFFLINE , "CMD_GROUP_MSG_RECEIVE_OFFLINE");
		commandNames.put(CMD_GROUP_ENTER , "CMD_GROUP_ENTER");
		commandNames.put(CMD_GROUP_LEAVE , "CMD_GROUP_LEAVE");
	}

	public long	                sessionId;
	public long	                clientId;
	public int	                command;
	public int	                length;
	/*** reader over the payload */
	public ByteBuffer	        readBuffer;
	/*** values to encode, or values read by readFields */
	public ArrayList<Object>	values    = new ArrayList<Object>();

	/*** payload of package*/
	public byte[]	            payload   = null;

	/**
	 * The id passed in is stored as sessionId, not clientId.
	 */
	public ProtocolPacket(long cid, int command) {
		this.sessionId = cid;
		this.command = command;
	}

	/**
	 * add too a template, used to produce new message values
	 * @param i int
	 * @return ProtocolPacket
	 */
	public ProtocolPacket addInt(int i) {
		values.add(i);
		return this;
	}

	/**
	 * add too a template, used to produce new message values
	 * @param h long
	 * @return ProtocolPacket
	 */
	public ProtocolPacket addLong(long h) {
		values.add(h);
		return this;
	}

	/**
	 * add too a template, used to produce new message values
	 * @param b byte
	 * @return ProtocolPacket
	 */
	public ProtocolPacket addByte(byte b) {
		values.add(b);
		return this;
	}

	/**
	 * add too a template, used to produce new message values
	 * @param b short
	 * @return ProtocolPacket
	 */
	public ProtocolPacket addShort(short b) {
		values.add(b);
		return this;
	}

	/**
	 * add too a template, used to produce new message values
	 * @param s string
	 * @return ProtocolPacket
	 */
	public ProtocolPacket addString(String s) {
		values.add(s);
		return this;
	}

	/**
	 * add too a template, used to produce new message values
	 * @param l int
	 * @param times int
	 * @return ProtocolPacket
	 */
	public ProtocolPacket addIntRepeated(int l, int times) {
		for (int i = 0; i < times; i++)
			values.add((Integer) l);
		return this;
	}

	/**
	 * After reset, command reads as -1 and length as -1 until the next encode or decode.
	 */
	public void reset() {
		payload = null;
		command = 0xffffffff;
		values.clear();
		length = -1;
	}

	/**
	 * <ul>
	 * <li><b>1.</b> serialize the values added by {@link #addInt(int)}
	 * {@link #addShort(short)} {@link #addLong(long)} {@link #addByte(byte)}
	 * {@link #addString(String)} and encrypt them</li>
	 * <li><b>2.</b> put value and build header</li>
	 * </ul>
	 * @param cipher Cipher
	 */
	public ProtocolPacket encode(Cipher cipher) {
		int messageLength = 0;
		int encrypteLen = 0;

		ByteBuffer buffer;

		byte[] sendBytes = null;

		if (values.size() > 0) {
			int i;
			ArrayList<Object> list = new ArrayList<Object>(values.size());
			for (Object o : values) {
				if (o instanceof String) {
					sendBytes = ((String) o).getBytes();
					// A string takes a 4-byte length prefix, its bytes and a zero terminator. For
					// example, "ab" takes 4 + 2 + 1 = 7 bytes. getBytes uses the platform default
					// charset.
					messageLength += (5) + sendBytes.length;
					// The string is replaced by its bytes so the write pass puts exactly the bytes
					// measured here.
					o = sendBytes;
				} else if (o instanceof Integer) {
					messageLength += (4);
				} else if (o instanceof Long) {
					messageLength += (8);
				} else if (o instanceof Byte) {
					messageLength += (1);
				} else if (o instanceof Short) {
					messageLength += 2;
				}
				list.add(o);
			}
			encrypteLen += HEADER_LENGTH_TAIL;

			// The plaintext is written from offset 0 of payload. The header is written over it
			// once it has been encrypted.
			length = messageLength + encrypteLen + (1);
			// The extra 16 bytes leave room for a ciphertext up to 16 bytes longer than the
			// plaintext.
			payload = new byte[length + 16];
			buffer = ByteBuffer.wrap(payload);

			for (Object o : list) {
				if (o instanceof byte[]) {
					sendBytes = (byte[]) o;
					// The length prefix counts the zero terminator, so "ab" is sent as 3.
					buffer.putInt(sendBytes.length + 1);
					buffer.put(sendBytes);
					buffer.put((byte) 0);
				} else if (o instanceof Integer) {
					i = ((Integer) o).intValue();
					buffer.putInt(i);
				} else if (o instanceof Long) {
					long k = ((Long) o).longValue();
					buffer.putLong(k);
				} else if (o instanceof Byte) {
					i = ((Byte) o).intValue();
					buffer.put((byte) i);
				} else if (o instanceof Short) {
					i = ((Short) o).shortValue();
					buffer.putShort((short) i);
				}
			}

			try {
				// Only the plaintext bytes are encrypted. The result is a separate array, so
				// payload can be overwritten next.
				sendBytes = cipher.doFinal(payload, 0, messageLength);
			} catch (Exception e) {
				e.printStackTrace();
				sendBytes = new byte[0];
			}
			// Length counts the real ciphertext size plus header and tail. For example, a 32-byte
			// ciphertext gives 32 + 40 + 1 = 73.
			length = sendBytes.length + encrypteLen + (1);
			// Rewinds to position 0 so the header overwrites the plaintext at the front of
			// payload.
			buffer.clear();
		} else {
			// With no values, the packet is header plus tail only: 41 bytes.
			length = HEADER_LENGTH_TAIL + (1);
			payload = new byte[length];
			buffer = ByteBuffer.wrap(payload);
		}

		buffer.putShort(HEADER_MAGIC);
		// The length field covers the whole packet, including the header and the tail.
		buffer.putInt(length);
		buffer.putInt(0);
		buffer.put((byte) 2);
		buffer.putInt(command);
		buffer.put((byte) 0);
		buffer.put((byte) 0);
		buffer.put((byte) 2);
		buffer.putShort((short) 0);
		buffer.putShort((short) 15);
		buffer.putLong(sessionId);
		buffer.putLong(0);
		buffer.putShort((short) 0);

		if (sendBytes != null) {
			buffer.put(sendBytes);
		}
		// Only the first length bytes of payload form the packet; the array can be longer.
		buffer.put(TAIL_MARKER);
		return this;
	}

	/**
	 * unicode转码, 用于显示
	 */
	public static String escapeUnicode(String text) {
		if (text == null) {
			text = "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			String ts = Integer.toHexString(ch);
			if (ch >= 128 && ch <= 255) {
				sb.append("\\u00" + ts);
			} else if (ch < 256) {
				sb.append(ch);
			} else {
				sb.append(ch < 0x1000 ? "\\u0" + ts : "\\u" + ts);
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the header and decrypts the body.
	 * @param cipher Cipher
	 * @param buff byte[]
	 * @param offset int
	 * @param length int
	 * @return packet length, 0 if more data is needed, -1 if the length is invalid
	 */
	public int decode(Cipher cipher, byte[] buff, int offset, int length) {
		// Fewer than 41 bytes cannot hold a header and tail, so the caller must wait for more
		// data.
		if (length < HEADER_LENGTH_TAIL + (1)) {
			return 0;
		}
		// Reads start at offset and cannot go past offset + length.
		ByteBuffer b = ByteBuffer.wrap(buff, offset, length);
		int xh = b.getShort();
		int messageLength = b.getInt();
		// A declared length over 1 MiB or below header plus tail is rejected with -1.
		if (messageLength > 1024 * 1024 || messageLength < HEADER_LENGTH_TAIL + (1)) {
			return -1;
		} else if (length < messageLength) {
			return 0;
		}
		// The other header fields are read only to move past them; only cmd and sessionId are
		// kept.
		int type = b.getInt();
		int fmt = b.get();
		int cmd = b.getInt();
		int level = b.get();
		int campus = b.get();
		int advLabel = b.get();
		int reserved = b.getShort();
		int encrypte = b.getShort();
		long sessionId = b.getLong();
		long sessionId2 = b.getLong();
		int ext = b.getShort();

		this.sessionId = sessionId;
		this.command = cmd;

		// The body is the packet minus the 40-byte header and 1-byte tail. For example,
		// messageLength 73 gives a 32-byte encrypted body.
		this.length = messageLength - HEADER_LENGTH_TAIL - (1);
		if (this.length > 0) {
			try {

				payload = cipher.doFinal(buff, offset + HEADER_LENGTH_TAIL, this.length);
				// If decryption throws, payload is emptied and length is 0.
				this.length = payload.length;
			} catch (Exception e) {
				e.printStackTrace();
				payload = new byte[0];
				this.length = 0;
			}
		}
		// Returns the total bytes this packet takes in buff, so the caller can move to the next
		// one.
		return messageLength;
	}

	/**
	 * Only call wrapPayload once, then call this method many times
	 * @param types String
	 * @param fields Map<String, Object>
	 * @param names String...
	 */
	public void readFields(String types, Map<String, Object> fields, String... names) {
		// values is cleared on every call, so when a fields map is given, values ends up empty.
		values.clear();
		if (!TextUtils.isEmpty(types)) {
			Object val;
			int length = types.length();
			for (int i = 0; i < length; i++) {
				val = null;
				// A type letter not listed below reads no bytes and yields null.
				switch (types.charAt(i)) {
					case TYPE_CHAR_BYTE:
						val = readBuffer.get();
						break;
					case TYPE_CHAR_INT:
						val = (Integer) readBuffer.getInt();
						break;
					case TYPE_CHAR_LONG:
						val = (Long) readBuffer.getLong();
						break;
					case TYPE_CHAR_SHORT:
						val = (Short) readBuffer.getShort();
						break;
					case TYPE_CHAR_STRING: {
						// The length counts the zero terminator. It must be at least 1 and fit in
						// the remaining bytes, or BufferUnderflowException is thrown.
						int strLength = checkStringLength(readBuffer.getInt(), 1);
						// Indexes payload by readBuffer's position, so readBuffer must wrap
						// payload from offset 0, as wrapPayload does.
						val = new String(payload, readBuffer.position(), strLength - 1);
						// Moves past the text and its terminator.
						readBuffer.position(strLength + (readBuffer.position()));
						break;
					}
					default:
						break;
				}
				if (fields != null) {
					// Types beyond the number of names are still read, but their values are
					// dropped.
					if (i < names.length) {
						fields.put(names[i], val);
					}
				} else
					values.add(val);
			}
		}
	}

	/**
	 * 解析数据的二进制缓冲buff
	 * @return ByteBuffer
	 */
	public ByteBuffer wrapPayload() {
		// With no payload, the previous readBuffer is returned unchanged, which may be null.
		if (payload != null)
			return readBuffer = ByteBuffer.wrap(payload);
		return readBuffer;
	}

	/**
	 * Wraps the payload again, then reads the fields from its start
	 * @param types String
	 * @param fields Map<String, Object>
	 * @param names String...
	 */
	public void resetAndReadFields(String types, Map<String, Object> fields, String... names) {
		wrapPayload();
		readFields(types, fields, names);
	}

	public Map<String, Object> toMap(Map<String, Object> map, String... names) {
		// Returns null, leaving map untouched, when the value and name counts differ.
		if (values.size() != names.length) {
			return null;
		}
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], values.get(i));
		}
		return map;
	}

	/**
	 * @param i index of Integer
	 * @return value
	 */
	public int getIntValue(int i) {
		// Throws ClassCastException if the value at i is not an Integer; the getters below behave
		// the same for their types.
		return (Integer) values.get(i);
	}

	/**
	 * @param i index of Short
	 * @return value
	 */
	public short getShortValue(int i) {
		return (Short) values.get(i);
	}

	/**
	 * @param i index of byte
	 * @return value
	 */
	public byte getByteValue(int i) {
		return (Byte) values.get(i);
	}

	/**
	 * @param i index of String
	 * @return value
	 */
	public String getStringValue(int i) {
		return (String) values.get(i);
	}

	/**
	 * @param i index of Long
	 * @return value
	 */
	public Long getLongValue(int i) {
		return (Long) values.get(i);
	}

	public int readInt() {
		return readBuffer.getInt();
	}

	public short readShort() {
		return readBuffer.getShort();
	}

	public char readChar() {
		return readBuffer.getChar();
	}

	public byte readByte() {
		return readBuffer.get();
	}

	public String readString() {
		return readStringOpt(true);
	}

	/**
	 * With updatePos true, the length includes a terminator that is left out of the text. With
	 * false, all len bytes are text. Either way, the position moves past all len bytes.
	 */
	public String readStringOpt(boolean updatePos) {
		// A zero length is allowed here and yields EMPTY_STRING.
		int len = checkStringLength(readBuffer.getInt(), 0);
		String ret = EMPTY_STRING;
		if (updatePos)
			len--;
		if (len > 0)
			ret = new String(payload, readBuffer.position(), len);
		if (updatePos)
			len++;
		readBuffer.position(len + readBuffer.position());
		return ret;
	}

	public long readLong() {
		return readBuffer.getLong();
	}

	public int readIntAt(int index) {
		return readBuffer.getInt(index);
	}

	public short readShortAt(int index) {
		return readBuffer.getShort(index);
	}

	public byte readByteAt(int index) {
		return readBuffer.get(index);
	}

	/**
	 * 读字符串.并自动对buff进行偏移
	 * @param index
	 * @return
	 */
	public String readStringAt(int index) {
		readBuffer.position(index + 4);
		int strLength = checkStringLength(readBuffer.getInt(index), 1);
		String ret = new String(payload, readBuffer.position(), strLength - 1);
		readBuffer.position(strLength + (readBuffer.position()));
		return ret;
	}

	/**
	 * Rejects a length below min or beyond the remaining bytes before any String is built.
	 */
	private int checkStringLength(int len, int min) {
		if (len < min || len > readBuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		return len;
	}

	public long readLongAt(int index) {
		return readBuffer.getLong(index);
	}

	/**
	 * @param sb StringBuilder
	 * @param sessionIdHex String
	 * @return String
	 */
	public String describe(StringBuilder sb, String sessionIdHex) {
		// sb is cleared and reused, so it is locked for the whole build. For example, command
		// 0x110001 prints "CMD_HEART_BEAT:0x00110001".
		synchronized (sb) {
			sb.setLength(0);
			sb.append(sessionIdHex).
					append(commandNames.get(command)).
					append(':').
					append("0x").append(String.format("%08x", command)).
					append(",cid:0x").append(Long.toHexString(clientId)).
					append("]:len=").append(length);
			return sb.toString();
		}
	}

	public boolean isCidMismatch(long cid) {
		// Consumes 8 bytes from readBuffer.
		return (this.readLong() != cid);
	}

	public boolean isHeaderMismatch(int c, long s) {
		// Consumes 4 bytes, plus 8 more only if the int matches.
		return this.readInt() != c || this.readLong() != s;
	}
}
