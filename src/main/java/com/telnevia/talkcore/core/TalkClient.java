/*
 * Runs a classroom session over one encrypted socket connection. login points mainConnection at
 * the configured host and sends command 1048592; handleBalance reads the returned server addresses
 * and re-inits the same connection to the first one. onConnectResult then sends the login packets.
 * onDataReceived decrypts incoming bytes, splits them into packets and passes each to
 * dispatchPacket, which routes by command group to the system, room or board handler. Those
 * handlers update the shared roomConfig and post messages to a main-looper Handler. handleMessage
 * runs the heartbeat, retry and record timers and forwards the remaining messages to
 * roomConfig.messageCallback; loginState gates every public send method.
 */
package com.telnevia.talkcore.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.telnevia.talkcore.core.NioSocketManager.ConnectionListener;
import com.telnevia.talkcore.core.NioSocketManager.SocketConnection;
import com.telnevia.talkcore.draw.ProtocolConfig;
import com.telnevia.talkcore.draw.ProtocolConstants;
import com.telnevia.talkcore.draw.ProtocolPacket;
import com.telnevia.talkcore.draw.DrawCache.CacheEntry;
import com.telnevia.talkcore.draw.DrawCache.DrawItem;
import com.telnevia.talkcore.draw.DrawCache.LineItem;
import com.telnevia.talkcore.draw.DrawCache.RectItem;
import com.telnevia.talkcore.draw.DrawCache.TextItem;
import com.telnevia.talkcore.draw.TreeNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handler.Callback makes this object the callback of uiHandler, so handleMessage runs each posted
 * message on the main thread. ConnectionListener receives the socket events of the connections it
 * is registered with.
 */
public class TalkClient
implements Handler.Callback, ProtocolConstants, ConnectionListener {
	/**
	 * The login states are compared by order (<, >, >=) throughout, so their values must keep
	 * rising from disconnected to in class.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LOGGING_IN = 1;
	public static final int STATE_LOGGED_IN = 2;
	public static final int STATE_JOINING = 3;
	public static final int STATE_IN_CLASS = 4;
	public static final int RIGHT_NONE = 0;
	public static final int RIGHT_SAY = 1;
	/**
	 * Private message codes are consumed inside handleMessage; public ones fall to its default
	 * branch and reach roomConfig.messageCallback.
	 */
	public static final int MSG_RECONNECT = 1001;
	public static final int MSG_LOGIN_OK = 1002;
	private static final int MSG_DO_LOGIN = 1101;
	private static final int MSG_HEARTBEAT = 1102;
	private static final int MSG_RECORD_RTT = 1103;
	private static final int MSG_HEARTBEAT_TIMEOUT = 1104;
	/**
	 * Passed as the expected session value to isHeaderMismatch for commands addressed to the class
	 * as a whole.
	 */
	private static final int SESSION_NONE = 0;
	/**
	 * Milliseconds between record packets when the server sends a negative interval.
	 */
	private static final int DEFAULT_RECORD_INTERVAL = 20000;
	public static final int STATUS_PENDING = 2;
	public static final int STATUS_WAITING = 3;
	public static final int STATUS_SYNCED = 4;
	public static final int STATUS_FAILED = 5;
	public static final int MSG_CURSOR_POSITION = 1201;
	public static final int MSG_TEACHER_ENTER = 1202;
	public static final int MSG_USER_LEAVE = 1203;
	public static final int MSG_JOIN_CLASS_DONE = 1204;
	public static final int MSG_TEXT_CHAT = 1205;
	public static final int MSG_PDF_PAGE = 1206;
	public static final int MSG_FORCE_OFFLINE = 1207;
	public static final int MSG_MIC_QUEUE = 1208;
	/**
	 * Used as arg1 of MSG_ROOM_STATE to tell events apart: NONE for join done, ONE for user enter,
	 * TWO for user or teacher leave, THREE for own right change, FOUR for another user's right
	 * change, FIVE for the mic queue, SIX for a raise-hand result.
	 */
	public static final int STATUS_NONE = 0;
	public static final int STATUS_ONE = 1;
	public static final int STATUS_TWO = 2;
	public static final int STATUS_THREE = 3;
	public static final int STATUS_FOUR = 4;
	public static final int STATUS_FIVE = 5;
	public static final int STATUS_SIX = 6;
	public static final int MSG_ROOM_STATE = 1300;
	public static final int MSG_BOARDS = 1209;
	public static final int MSG_SETTINGS = 1210;
	public static final int MSG_RIGHT_CHANGED = 1211;
	public static final int MSG_QUESTION = 1212;
	public static final int MSG_URL = 1213;
	/**
	 * Both ciphers are set by init and stay null if cipher setup throws.
	 */
	public Cipher encryptCipher;
	public Cipher decryptCipher;
	private NioSocketManager socketManager;
	public long userId = 0L;
	public long classId = 0L;
	/**
	 * Must be assigned by the caller before login or any socket callback, because nearly every
	 * path dereferences it without a null check.
	 */
	public ProtocolConfig roomConfig;
	public LogHelper logger = new LogHelper().configure(false, null, "");
	/**
	 * Bound to the main looper; all timers (heartbeat, timeout, retry, record) are delayed
	 * messages on this handler, so removeMessages on it cancels them.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper(), this);
	private String serverIp = ProtocolConfig.host;
	private short serverPort = ProtocolConfig.port;
	/**
	 * Second server from the balance reply, tried once if connecting to the first fails; nulled
	 * after that one attempt.
	 */
	private String backupIp;
	private short backupPort;
	private int loginState = STATE_NONE;
	/**
	 * Counts consecutive failed attempts to drive the retry delay in handleDisconnect; reset to 0
	 * on a successful login.
	 */
	private int reconnectCount = 0;
	/**
	 * Receive storage. recvBuffer wraps recvBytes and keeps any partial packet between reads;
	 * growing the storage replaces both together.
	 */
	private byte[] recvBytes = new byte[8*1024];
	private ByteBuffer recvBuffer;
	/**
	 * The only connection whose events are processed; callbacks from any other connection just
	 * release it.
	 */
	private SocketConnection mainConnection = new SocketConnection();
	/**
	 * Shared log scratch buffer; each block that rebuilds it locks on it first.
	 */
	private StringBuilder logBuilder = new StringBuilder(512);            
	private boolean heartbeatEnabled = false;
	/**
	 * Milliseconds to wait for a heartbeat reply before the connection is treated as lost; reset
	 * to 60000 by logout.
	 */
	private int heartbeatInterval = 60*1000;
	private int recordInterval = DEFAULT_RECORD_INTERVAL;
	
	/**
	 * Must run before any traffic. Both ciphers use ProtocolConfig.key's bytes as the AES key and
	 * a 16-byte IV. The socket manager is either created and started here or shared and acquired;
	 * destroy releases it in both cases.
	 */
	public void init(Context paramContext, NioSocketManager paramNioSocketManager) {
		byte[] arrayOfByte = new byte[16];
		IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte);
		SecretKeySpec localSecretKeySpec = new SecretKeySpec(ProtocolConfig.key.getBytes(), "AES");
		try {
			Cipher localCipher1 = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Mode 2 is Cipher.DECRYPT_MODE; the encrypt cipher below uses 1, Cipher.ENCRYPT_MODE.
			localCipher1.init(2, localSecretKeySpec, localIvParameterSpec);
			decryptCipher = localCipher1;

			Cipher localCipher2 = Cipher.getInstance("AES/CBC/PKCS5Padding");
			localCipher2.init(1, localSecretKeySpec, localIvParameterSpec);
			encryptCipher = localCipher2;
		} catch (Exception localException) {
			localException.printStackTrace();
		}

		// With no manager given, this client starts its own; a shared one is only acquired, so its
		// lifetime is counted by acquire/release.
		if (paramNioSocketManager == null) {
			socketManager = new NioSocketManager();
			socketManager.start();
		} else {
			socketManager = paramNioSocketManager;
			socketManager.acquire();
		}
	}

	@Override
	public void onConnectResult(SocketConnection paramSocketConnection, boolean paramBoolean) {
		logger.log("onConnect:" + paramBoolean + "" + paramSocketConnection);
		// A connection that was replaced by login still reports here; it is released rather than
		// processed.
		if (paramSocketConnection != mainConnection) {
			paramSocketConnection.release();
		} else if (paramSocketConnection.connectionId == 0) {
			if (!paramBoolean) {
				logger.log("load balance connect fail");
				handleDisconnect(paramSocketConnection, 4);
			} else {
				logger.log("load balance connect ok");
			}
		} else if (paramBoolean) {
			logger.log("ac server connect ok");
			userId = roomConfig.userId;

			// One packet object carries all three login packets. sendPacket encodes it in place,
			// so reset must run between sends, and the command and fields are rewritten each time.
			ProtocolPacket localProtocolPacket = new ProtocolPacket(this.userId, 0);

			localProtocolPacket.command = 1114129;
			localProtocolPacket.addInt((int) roomConfig.version).addShort((short) roomConfig.type).addString("").addByte((byte) 0);
			sendPacket(localProtocolPacket);
			localProtocolPacket.reset();
			localProtocolPacket.command = 1114130;
			localProtocolPacket.addByte((byte)0).addString(String.valueOf(userId)).addInt(0).addByte((byte) 0).addString("");
			sendPacket(localProtocolPacket);
			localProtocolPacket.reset();
			localProtocolPacket.command = 1245222;
			localProtocolPacket.addInt(0);
			sendPacket(localProtocolPacket);
			// Stays LOGGING_IN until the reply to command 1114130 moves it to LOGGED_IN in
			// handleSystemCommand.
			this.loginState = STATE_LOGGING_IN;
		} else {
			logger.log("ac server connect fail");
			
			// backupIp is nulled after its single attempt, so a second failure here goes to
			// handleDisconnect with state 4 and its delayed retry.
			if (backupIp == null) {
				handleDisconnect(paramSocketConnection, 4);
			} else {
				logger.log("ac server try next ip/port:" + backupIp + ":" + backupPort );
				paramSocketConnection.release();
				paramSocketConnection.init(backupIp, backupPort, this, 2);
				backupIp = null;
				
				// Bytes left from the previous socket are dropped so they are not parsed as the
				// start of the new stream.
				if (recvBuffer != null) {
					recvBuffer.clear();
				}
				socketManager.addConnection(paramSocketConnection);
			}
		}
	}

	@Override
	public void onDataReceived(SocketConnection paramSocketConnection) {
		if (paramSocketConnection != mainConnection) {
			paramSocketConnection.release();
		} else {
			if(recvBuffer == null){
				recvBuffer = ByteBuffer.wrap(recvBytes);
			}
		
			int i = paramSocketConnection.read(recvBuffer);
			logger.log("recv:len=" + i);
			if (i >= 0) {
				if (i != 0) {	
					// recvBuffer is never flipped, so its position after the read is the count of
					// valid bytes in recvBytes.
					int j = recvBuffer.position();
					// One packet object is reused for every decode. decode returns the bytes
					// consumed when a whole packet was found in recvBytes[k, j); any non-positive
					// result ends the loop and leaves those bytes buffered.
					ProtocolPacket packet = new ProtocolPacket(-1L, -1);
					
					int k = 0;
					while(true) {
						int l = packet.decode(decryptCipher, recvBytes, k, j - k);
						if (l > 0) {
							k += l;
							
							// cursor packets are too frequent to be logged
							if(packet.command != 1245208) {
								packet.clientId = classId;
								logger.log(packet.describe(logBuilder, "recv["));
							}
							
							// A handler exception is logged and the loop goes on, so one bad
							// packet does not block the packets behind it.
							try {
								dispatchPacket(paramSocketConnection, packet);
							} catch (Exception localException2) {
								logger.log("handlePacket Exception:", localException2);
							}

							// the connection was dropped, discard everything still buffered
							if (packet.command == 1245457 || packet.command == 1114132) {
								// With k and j both zero, the code after the loop takes the
								// nothing-consumed branch, finds the buffer not full and leaves it
								// empty.
								recvBuffer.clear();
								k = j = 0;
								break;
							}
						} else
							break;
					} 
					// Nothing consumed means the first packet is still incomplete. Only a
					// completely full buffer is grown, by 4 KiB at a time, keeping position j so
					// the next read appends. For example, a 10000-byte packet fills 8192 bytes,
					// the buffer grows to 12288, and it is parsed after later reads.
					if (k == 0) {
						if (j == this.recvBytes.length) {
							logger.log("enlarge buffer:" + j);

							int l = j + 4*1024;
							byte[] arrayOfByte = new byte[l];
							System.arraycopy(recvBytes, 0, arrayOfByte, 0, j);
							recvBytes = arrayOfByte;
							recvBuffer = ByteBuffer.wrap(recvBytes);
							recvBuffer.position(j);
						}
					} else {
						// Moves the unparsed bytes [k, j) to the front and leaves position at j -
						// k. For example, j=300 and k=200 moves 100 bytes to index 0 with position
						// 100.
						recvBuffer.limit(j);
						recvBuffer.position(k);
						recvBuffer.compact();
					}
				} else if (!recvBuffer.hasRemaining()) {
				}
			}
		}
	}

	/**
	 * Encodes the packet in place with encryptCipher and hands payload[0, length) to
	 * mainConnection. The result is true whenever mainConnection is set; it reports handing over
	 * the bytes, not delivery.
	 */
	public boolean sendPacket(ProtocolPacket paramProtocolPacket) {
		boolean bool = false;

		paramProtocolPacket.encode(encryptCipher);

		paramProtocolPacket.clientId = classId;
		logger.log(paramProtocolPacket.describe(logBuilder, "send["));

		if (mainConnection != null) {
			mainConnection.append(paramProtocolPacket.payload, 0, paramProtocolPacket.length);
			bool = true;
		}

		return bool;
	}

	/**
	 * Handles command group 19. Most cases first check isCidMismatch(classId) so packets for
	 * another class are ignored, then read fields in the exact order they were written; reading
	 * fewer or more shifts every later field.
	 */
	private void handleRoomCommand(SocketConnection paramSocketConnection, ProtocolPacket packet){		
		switch(packet.command) {		
			case 1245185:
			if(!packet.isHeaderMismatch(SESSION_NONE, classId)) {
				ProtocolConfig config = roomConfig;
				config.maxItems = packet.readInt();
				config.minItems = packet.readInt();
				config.resetCount = packet.readInt();
				// canAllSay is true when bit 0x10 of resetCount is clear. For example, 0x12 has
				// the bit set and gives false, while 0x02 gives true.
				config.canAllSay = (config.resetCount & 0x10) == 0;
				uiHandler.sendEmptyMessage(MSG_SETTINGS);		
				
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_COMMON_SETTING_QUERY:MsgSize=").append(config.maxItems)
					.append(",MsgRate=").append(config.minItems)
					.append(",RoomSet=").append(config.resetCount)
					.append(",CanAllSay=").append(config.canAllSay);
					logger.log(logBuilder.toString());
				}
				
				// A trailing count of ints is read and discarded here.
				for(int i=0, c=packet.readInt(); i<c; i++) {
					packet.readInt();
				}
			}
			break;
			
			case 1245187:
			if(!packet.isCidMismatch(classId)){
				ProtocolConfig config = roomConfig;
				config.maxItems = packet.readInt();
				config.minItems = packet.readInt();
				config.resetCount = packet.readInt();
				config.canAllSay = (config.resetCount & 0x10) == 0;
				logger.log("CMD_COMMON_SETTING_CHANGE:" + config.resetCount+",canAllSay="+config.canAllSay);
				uiHandler.sendEmptyMessage(MSG_SETTINGS);				

				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_COMMON_SETTING_CHANGE:MsgSize=").append(config.maxItems)
					.append(",MsgRate=").append(config.minItems)
					.append(",RoomSet=").append(config.resetCount)
					.append(",CanAllSay=").append(config.canAllSay);
					logger.log(logBuilder.toString());
				}
			}
			break;
			
			case 1245201: {
				// The second long must equal classId for the entry to be applied; the first and
				// third are skipped.
				packet.readLong();
				long totalCount = packet.readLong();
				packet.readLong();
				if (totalCount == classId){
					long entryId = packet.readLong();
					// The map lookup happens outside the entries lock; creation and field updates
					// happen inside it, so the list and map gain the entry together.
					CacheEntry entry = roomConfig.entryById.get(entryId);
					synchronized(roomConfig.entries){
						if(entry == null){
							entry = new CacheEntry();
							entry.id = entryId;
							roomConfig.entries.add(entry);
							roomConfig.entryById.put(entryId, entry);
						}
						entry.key =  packet.readString();
						entry.kind = packet.readByte();
						entry.state = packet.readByte();
						entry.done = packet.readLong() == 1;
						entry.level = packet.readByte();
					}		
					
					synchronized(logBuilder) {
						logBuilder.setLength(0);
						logBuilder.append("CMD_USER_ENTER:id=").append(entryId);
						logBuilder.append(",").append(entry.key).append(",").append(entry.kind).append(",right=").append(entry.state)
						.append(",teacher=").append(entry.done) .append(",client=").append(entry.level);
						logger.log(logBuilder.toString());
					}
					
					packet.readByte();
					packet.readInt();
					// arg2 is 1 when the entering user has done set, which also raises
					// MSG_TEACHER_ENTER.
					uiHandler.obtainMessage(MSG_ROOM_STATE, STATUS_ONE, entry.done ? 1 : 0).sendToTarget();
					if(entry.done)
						uiHandler.sendEmptyMessage(MSG_TEACHER_ENTER);
				}
				break;
			}

			case 1245204: {
				// There is no class id check here. MSG_USER_LEAVE goes out whenever teacher is 1,
				// even for an unknown id, but MSG_ROOM_STATE only goes out when an entry was
				// actually removed.
				packet.readLong();
				packet.readLong();
				packet.readLong();
				long entryId = packet.readLong();
				String key = packet.readString();
				byte status = packet.readByte();
				long teacher = packet.readLong();
				
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_USER_LEAVE:id=").append(entryId);
					logBuilder.append(",").append(key).append(",").append(status).append(",").append(teacher);
					logger.log(logBuilder.toString());
				}
				
				if(teacher == 1)
					uiHandler.sendEmptyMessage(MSG_USER_LEAVE);
				
				CacheEntry entry = roomConfig.entryById.remove(entryId);
				if(entry != null){
					synchronized(roomConfig.entries){
						roomConfig.entries.remove(entry);
					}
					uiHandler.obtainMessage(MSG_ROOM_STATE, STATUS_TWO, teacher == 1 ? 1 : 0).sendToTarget();
				}
				break;
			}
			
			case 1245208:
			if(!packet.isCidMismatch(classId)) {
				packet.readLong();
				packet.readByte();
				short length = packet.readShort();
				short width = packet.readShort();
				short top = packet.readShort();
				short left = packet.readShort();
				
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_CURSOR_POSITION:(").append(width).append(",").append(left).append(")/(")
					.append(length).append(",").append(top).append(")");
					logger.log(logBuilder.toString());
				}
				
				// Packs two shorts into each int: arg1 is (length << 16) | width and arg2 is (top
				// << 16) | left. For example, length 3 and width 5 give 0x00030005, which is
				// 196613.
				uiHandler.obtainMessage(MSG_CURSOR_POSITION, (length << 16) | width, (top << 16) | left).sendToTarget();
			}
			break;
			
			case 1245209:
			if(!packet.isCidMismatch(classId)) {
				packet.readLong();
				packet.readByte();
				short total = packet.readShort();
				short index = packet.readShort();
				// frameCount is the current page; later board updates are stored under this key.
				roomConfig.frameCount = index;
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_PDF_PAGE_CHANGE:").append(index).append("/").append(total);
					logger.log(logBuilder.toString());
				}	
				uiHandler.obtainMessage(MSG_PDF_PAGE, index, total).sendToTarget();
			}
			break;
			
			case 1245206:
			if(!packet.isCidMismatch(classId)) {
				TreeNode node = new TreeNode();
				node.updatedAt = packet.readLong();
				node.key = packet.readString();
				node.url = packet.readString();
				
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_TEXT_CHAT:").append(packet.sessionId).append(",").append(node.key).append(",").append(node.url);
					logger.log(logBuilder.toString());
				}
				
				// Messages with an empty key or an empty text are dropped after logging.
				if(TextUtils.isEmpty(node.key) || node.url.length() == 0)
					break;
	
				// Sender name and flag come from the entry list when there is one; an id with no
				// entry gets an empty label.
				if(roomConfig.entries.size() > 0){
					CacheEntry entry = roomConfig.entryById.get(packet.sessionId);
					if(entry != null){
						node.label = entry.key;
						node.expanded = entry.done;
					}
					else{
						node.label = "";
						node.expanded = false;
					}	
					node.id = packet.sessionId;
				}
				// The node goes through handleMessage so it is added to chat history on the main
				// thread before the callback sees it.
				Message msg = Message.obtain();
				msg.what = MSG_TEXT_CHAT;
				msg.obj = node;
				uiHandler.sendMessage(msg);
			}
			break;
								
			case 1245207:
			if(!packet.isCidMismatch(classId)) {
				packet.readInt();
				packet.readStringOpt(false);
				ArrayList<DrawItem> list = null;
				// Only type bytes 0, 1, 2, 3 and 5 carry board items. Any other type leaves list
				// null, which handleMessage treats as clearing every page.
				switch(packet.readByte()) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
					list = parseBoards(packet);
					break;
				}
				 
				// Items are keyed by the page current when the packet arrives, held in arg1.
				uiHandler.obtainMessage(MSG_BOARDS, roomConfig.frameCount, 0, list).sendToTarget();
			}
			break;
			
			case 1245217:
				if(!packet.isCidMismatch(classId)) {
					long questionId = packet.readLong();
					// A question id of 0 closes the question and is reported as arg1 1; any other
					// id carries a full ConfigInfo in obj.
					if(questionId == 0){
						logger.log("close question");
						uiHandler.obtainMessage(MSG_QUESTION, 1, 0).sendToTarget();
					}
					else{
						ProtocolConfig.ConfigInfo info = new ProtocolConfig.ConfigInfo();
						info.id = questionId;
						info.isMulti = packet.readByte() == 1;
						info.title = packet.readString();
						info.content = packet.readString();
						
						int count = packet.readInt();
						synchronized(logBuilder) {
							logBuilder.setLength(0);
							logBuilder.append("").append(questionId)
							.append(",isMulti=").append(info.isMulti).append(",title=").append(info.title)
							.append(",content=").append(info.content).append(",opts=").append(count);
							logger.log(logBuilder.toString());
						}	
						info.options = new String[count];
						for(int i=0; i<count; i++){
							info.options[i] = packet.readString();
							logger.log("" + info.options[i]);
						}
						info.answers = new int[packet.readInt()];
						for(int i=0, c=info.answers.length; i<c; i++){
							// Each answer index arrives as a single byte.
							info.answers[i] = packet.readByte();
							logger.log("" + info.answers[i]);
						}
						// serial is echoed back by answerCard with the chosen answers.
						info.serial = packet.readLong();
						logger.log("" + info.serial);

						uiHandler.obtainMessage(MSG_QUESTION, info).sendToTarget();
					}
				}
				break;
				
			case 1245222: {
				// The server sends seconds. For example, 30 becomes 30000 ms; a negative value
				// falls back to the default, while 0 is kept.
				int interval = packet.readInt() * 1000;		
					
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_QUERY_RECORD_INTERVAL:v=").append(interval);
					logger.log(logBuilder.toString());
				}
					
				recordInterval = interval < 0 ? DEFAULT_RECORD_INTERVAL : interval;
				break;
			}
			
			case 1245226:
			if(!packet.isHeaderMismatch(SESSION_NONE, classId)) {
				long totalCount = packet.readLong();
				byte rightKey = packet.readByte();
				packet.readByte();
	
				CacheEntry entry = roomConfig.entryById.get(totalCount);
				if(entry != null){
					entry.state = rightKey;
				}
				
				// canSay is true when bit 0 of the right byte is clear. For example, 1 gives false
				// and 2 gives true.
				if(totalCount == userId) {
					roomConfig.clearCount = rightKey;
					roomConfig.canSay = (rightKey & 1) == 0;
					uiHandler.sendEmptyMessage(MSG_RIGHT_CHANGED);	
					synchronized(logBuilder) {
						logBuilder.setLength(0);
						logBuilder.append("CMD_UserRightModify:MyRight=").append(roomConfig.clearCount)
						.append(",CanSay=").append(roomConfig.canSay);
						logger.log(logBuilder.toString());
					}		
				}
				uiHandler.obtainMessage(MSG_ROOM_STATE, totalCount == userId ? STATUS_THREE : STATUS_FOUR, 0).sendToTarget();
			}
			break;
			
			case 1245227:
			if(!packet.isCidMismatch(classId)){
				long totalCount = packet.readLong();
				byte rightKey = packet.readByte();
				CacheEntry entry = roomConfig.entryById.get(totalCount);
				if(entry != null){
					entry.state = rightKey;
				}
				if(totalCount == userId) {
					roomConfig.clearCount = rightKey;
					roomConfig.canSay = (rightKey & 1) == 0;
					uiHandler.sendEmptyMessage(MSG_RIGHT_CHANGED);
					synchronized(logBuilder) {
						logBuilder.setLength(0);
						logBuilder.append("CMD_UserRightNotify:MyRight=").append(roomConfig.clearCount)
						.append(",CanSay=").append(roomConfig.canSay);
						logger.log(logBuilder.toString());
					}		
				}
				uiHandler.obtainMessage(MSG_ROOM_STATE, totalCount == userId ? STATUS_THREE : STATUS_FOUR, 0).sendToTarget();
			}
			break;
			
			case 1245231:
			if(!packet.isCidMismatch(classId)){
				packet.readLong();
				// The subtype byte selects the action in handleRoomCustom.
				handleRoomCustom(packet.readByte(), packet);
			}
			break;
			
			case 1245472:
			case 1245473: {
				int statusResult = packet.readInt();		
				long totalCount = packet.readLong();
						 	
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_JUSHOU/FANGSHOU:cid=").append(totalCount)
					.append(",result=").append(statusResult);
					logger.log(logBuilder.toString());
				}	
				
				// Only the result 1048624 is reported, as STATUS_SIX; other results are only
				// logged.
				if(statusResult == 1048624){
					uiHandler.obtainMessage(MSG_ROOM_STATE, STATUS_SIX, 0).sendToTarget();
				}
				break;
			}

			case 1245456: {
				int errorCode = packet.readInt();
				
				// A non-zero error puts the state back to LOGGED_IN, so a later joinClassroom can
				// send the join again.
				if(errorCode != 0){
					loginState = STATE_LOGGED_IN;
				}
				else {
					loginState = STATE_IN_CLASS;
					
					// Class fields must be read in exactly this order; teacherIn is read here and
					// is also set by any listed entry with done true.
					ProtocolConfig config = roomConfig;
					config.teacherIn = false;
					config.createTime = packet.readLong();
					long cid = packet.readLong();
					config.updateTime = packet.readLong();
					config.audioUrl = packet.readString();
					config.videoUrl = packet.readString();
					config.quality = packet.readInt();
					config.state = packet.readByte();
					config.mode = packet.readByte();
					config.lastUpdateTime = packet.readLong();
					config.startTime = packet.readLong();
					config.endTime = packet.readLong();
					config.paused = packet.readByte() == 1;
					config.sessionId = packet.readString();
					config.sequence = packet.readLong();
					config.teacherIn = packet.readByte() == 1;
					config.teacherName = packet.readString();
					
					synchronized(logBuilder) {
						logBuilder.setLength(0);
						logBuilder.append("CMD_JOIN_CLASS:cid=").append(cid).append(",CourseId=").append(config.updateTime)
						.append(",SchoolName=").append(config.audioUrl).append(",ClassName=").append(config.videoUrl)
						.append(",StartTime=").append(config.quality).append(",CourseStatus=").append(config.state)
						.append(",MsgMode=").append(config.mode).append(",SwitchFlag=").append(config.lastUpdateTime)
						.append(",OperatonFlag=").append(config.startTime).append(",OwnerID=").append(config.endTime)
						.append(",OwnerIn=").append(config.paused).append(",OwnerName=").append(config.sessionId)
						.append(",TeacherID=").append(config.sequence).append(",TeacherIn=").append(config.teacherIn)
						.append(",TeacherName=").append(config.teacherName);
						logger.log(logBuilder.toString());
					}	
					
					// All three collections are cleared and rebuilt under the entries lock. The
					// first list fills pendingEntries only; the second fills both entries and
					// entryById. A user found only in the first list therefore cannot be looked up
					// by id.
					synchronized(config.entries){
						config.pendingEntries.clear();
						config.entries.clear();
						config.entryById.clear();
						
						int assistCount = packet.readInt();
						CacheEntry entry;
						ArrayList<CacheEntry> assistList = config.pendingEntries;
						for(int i=0; i<assistCount; i++){
							entry = new CacheEntry();
							entry.id = packet.readLong();
							entry.key = packet.readString();
							entry.kind = packet.readByte();
							entry.state = packet.readByte();
							entry.done = packet.readByte() == 1;
							entry.level = packet.readByte();
							packet.readByte();
							assistList.add(entry);
							
							synchronized(logBuilder) {
								logBuilder.setLength(0);
								logBuilder.append("Assist list:id=").append(entry.id).append(",").append(entry.key)
								.append(",").append(entry.kind).append(",right=").append(entry.state).append(",teacher=").append(entry.done)
								.append(",client=").append(entry.level);
								logger.log(logBuilder.toString());
							}	
						}
						
						boolean hasMe = false;
						assistCount = packet.readInt();
						int totalStudent = assistCount;
						assistList = config.entries;
						HashMap<Long, CacheEntry> entryMap = config.entryById;
						
						for(int i=0; i<assistCount; i++){
							entry = new CacheEntry();
							entry.id = packet.readLong(); 
							entry.key = packet.readString();
							entry.kind = packet.readByte();
							entry.state = packet.readByte();
							entry.done = packet.readByte() == 1;
							if(entry.done) {
								config.teacherIn = true;
							}
							entry.level = packet.readByte();
							packet.readByte();
							assistList.add(entry);
							entryMap.put(entry.id, entry);
							
							// When the own id is listed, rights and canSay are taken from its
							// state byte the same way as in the right-change commands.
							if(entry.id == userId) {
								hasMe = true;
								config.clearCount = entry.state;
								config.canSay = (entry.state & 1) == 0;
								
								uiHandler.sendEmptyMessage(MSG_RIGHT_CHANGED);	 
							}
							synchronized(logBuilder) {
								logBuilder.setLength(0);
								logBuilder.append("student list:id=").append(entry.id).append(",").append(entry.key)
								.append(",").append(entry.kind).append(",right=").append(entry.state).append(",teacher=").append(entry.done)
								.append(",client=").append(entry.level);
								logger.log(logBuilder.toString());
							}	
						}
						
						synchronized(logBuilder) {
							logBuilder.setLength(0);
							logBuilder.append("CMD_JOIN_CLASS:(").append(totalStudent).append(")hasMe=").append(hasMe)
							.append(",teacher=").append(config.teacherIn)
							.append(",right=").append(config.clearCount).append(",canSay=").append(config.canSay);
							logger.log(logBuilder.toString());
						}	
						
						int groupCount = packet.readInt();
						for(int i=0; i<groupCount; i++){
							packet.readInt();
						}
					}
					
					uiHandler.obtainMessage(MSG_JOIN_CLASS_DONE, config.teacherIn ? 1 : 0, 0).sendToTarget();	
					uiHandler.obtainMessage(MSG_ROOM_STATE, STATUS_NONE, config.teacherIn ? 1 : 0).sendToTarget();	
					
					// Starts the periodic record timer; leaveClassroom cancels it.
					uiHandler.sendEmptyMessageDelayed(MSG_RECORD_RTT, recordInterval);
					queryRoomSettings();		
				}
				break;
			}
						
			case 1245475:
			if(!packet.isCidMismatch(classId)){
				packet.readByte();
				packet.readLong();
				int allowedCount = packet.readShort();
				int totalCount = packet.readInt();
				long me = userId;
				// allowedCount is clamped so it never exceeds the listed ids.
				if(allowedCount > totalCount){
					allowedCount = totalCount;
				}
				
				ProtocolConfig c = roomConfig;
				synchronized(c.entries) {
					c.entryIds.clear();
					c.entryCount = 0;
					for(int i=0; i<totalCount; i++){
						long entryId = packet.readLong();
						c.entryIds.add(entryId);
					}
					c.entryCount = allowedCount;
				}
				
				// 0: not queued, 1: waiting, 2: allowed to speak
				int index = c.entryIds.indexOf(me);
				int status;
				if(index < 0) {
					status = STATUS_NONE;
				} else if (index < allowedCount) {
					status = STATUS_TWO;
				} else {
					status = STATUS_ONE;
				}
				
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_MIC_QUEUE_NOTIFY:me=").append(status).append(",count=").append(totalCount)
					.append(",allow=").append(allowedCount);
					for(Long value : c.entryIds){
						logBuilder.append(",").append(value);
					}
					logger.log(logBuilder.toString());
				}	
				
				if(roomConfig.serverMicState != status)	
					roomConfig.serverMicState = status;
				
				uiHandler.obtainMessage(MSG_MIC_QUEUE).sendToTarget();					
				uiHandler.obtainMessage(MSG_ROOM_STATE, STATUS_FIVE, status).sendToTarget();	
			}
			break;
				
			case 1245457:
			if(!packet.isCidMismatch(classId)){
				synchronized(logBuilder) {
					logBuilder.setLength(0);
					logBuilder.append("CMD_FORCE_LEAVE_CLASSROOM:cid=").append(classId);
					logger.log(logBuilder.toString());
				}
				
				// Disconnect state 3 posts MSG_FORCE_OFFLINE without scheduling a retry;
				// onDataReceived also drops all bytes buffered after this command.
				paramSocketConnection.release();
				handleDisconnect(paramSocketConnection, 3);
			}
			break;		
		}
	}
	
	/**
	 * Type 10 posts a URL as obj, 11 posts arg1 1 to close it, and 12 posts the same room state as
	 * a teacher leaving. Other types are only logged.
	 */
	private void handleRoomCustom(int type, ProtocolPacket packet) {
		logger.log("handleRoomCustom:type=" + type);
		switch(type) {
		case 10:{
			String url = packet.readString();
			logger.log("b2s url open:" + url);
			uiHandler.obtainMessage(MSG_URL, url).sendToTarget();
			break;
		}
		
		case 11:{			
			logger.log("b2s url close");
			uiHandler.obtainMessage(MSG_URL, 1 ,0).sendToTarget();
			break;
		}
		
		case 12:
			logger.log("b2s teacher leave");
			uiHandler.obtainMessage(MSG_ROOM_STATE, STATUS_TWO, 1).sendToTarget();
			break;
		}
	}

	/**
	 * Each item is preceded by two skipped ints and its byte length. The outer buffer is advanced
	 * past the whole item before the item is parsed, so the next iteration starts at the next item
	 * however much item.read consumed. Unknown type bytes are skipped the same way.
	 */
	private ArrayList<DrawItem> parseBoards(ProtocolPacket packet) {
		ArrayList<DrawItem> result = new ArrayList<DrawItem>();		
		ByteBuffer backup = packet.readBuffer;
		int count = packet.readInt();
		logger.log("parseBoards:count=" + count + ",page=" + roomConfig.frameCount);
		for(int i=0; i<count; i++){
			packet.readBuffer = backup;
			packet.readInt();
			packet.readInt();
			int length = packet.readInt();
			// read each board item through its own view so a bad item cannot shift the outer buffer
			ByteBuffer localBuffer = ByteBuffer.wrap(packet.payload, packet.readBuffer.position(), length);
			localBuffer.order(null);
			packet.readBuffer = localBuffer;
			backup.position(backup.position() + length);
			
			DrawItem item = null;
			switch(packet.readByte()){
				case 1:
					item = new RectItem();
					break;
					
				case 4:
					item = new LineItem();
					break;
					
				case 5:
					item = new TextItem();
					break;
			}
			
			if(item != null){
				item.read(packet);
				logger.log("parseBoards:" + i + ",ctx=" + item.toString());
				result.add(item);
			}
		}
		// The outer buffer is restored so reads after the item list continue past every item.
		packet.readBuffer = backup;
		return result;
	}
	
	private void handleBoardCommand(SocketConnection paramSocketConnection, ProtocolPacket paramProtocolPacket) {
		switch (paramProtocolPacket.command) {
		default:
			break;
		}
	}	

	/**
	 * Handles command group 17: heartbeat, login and forced-offline replies.
	 */
	private void handleSystemCommand(SocketConnection paramSocketConnection, ProtocolPacket packet) {
		switch(packet.command) {		  
			case 1114113:
			// A heartbeat reply cancels the pending timeout, which handleMessage scheduled when it
			// sent the heartbeat.
			uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
			break;
			case 1114127:
			int alive = packet.readShort();
			int enabled = packet.readByte();
			boolean heartbeat = enabled == 1;
			// The timeout is given in seconds. For example, 30 sets a 30000 ms wait for each
			// heartbeat reply. Enabling starts a heartbeat at once.
			int interval = packet.readShort();
			
			synchronized(logBuilder) {
				logBuilder.setLength(0);
				logBuilder.append("CMD_HEARTBEAT_CONFIG:").append(heartbeat).append(",interval=").append(alive)
				.append(",sec=").append(interval);
				logger.log(logBuilder.toString());
			}
			
			this.heartbeatEnabled = heartbeat;
			this.heartbeatInterval = interval * 1000;
			if(heartbeat) {
				uiHandler.sendEmptyMessage(MSG_HEARTBEAT);	
			} else {
				uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
			}
			break;					
			
			case 1114130:
			int errorCode = packet.readInt();
			logger.log("CMD_LOGIN:" + errorCode);
			// Success resets the retry count and starts heartbeats, and joins the class right away
			// if roomConfig is already initialized.
			if(errorCode == 0) {
				loginState = STATE_LOGGED_IN;
				reconnectCount = 0;
				uiHandler.sendEmptyMessage(MSG_LOGIN_OK);		
				uiHandler.sendEmptyMessage(MSG_HEARTBEAT);
				
				if(roomConfig.initialized)
					joinClassroom();
			}
			else{
				paramSocketConnection.release();
				handleDisconnect(paramSocketConnection, 4);
			}
			break;
			
			case 1114129:
			if(packet.readInt() != 0){
				paramSocketConnection.release();
				// State 5 posts MSG_RECONNECT and then falls through to the same delayed retry as
				// state 4.
				handleDisconnect(paramSocketConnection, 5);
			}
			break;
			
			case 1114145:
			if(packet.readByte() == 1){
			}
			break;
			
			case 1114132:
			// errorCode is the variable declared in the login case; all switch cases share one
			// scope, and it is assigned here before use.
			errorCode = packet.readInt();
			synchronized(logBuilder) {
				logBuilder.setLength(0);
				logBuilder.append("CMD_FORCE_OFFLINE:").append(errorCode);
				logger.log(logBuilder.toString());
			}
			
			paramSocketConnection.release();
			handleDisconnect(paramSocketConnection, 3);
			break;
		}
	}

	/**
	 * Reads the server list from the balance reply. It then reuses the same connection object,
	 * re-inited toward the first address, so it stays mainConnection.
	 */
	private void handleBalance(SocketConnection paramSocketConnection, ProtocolPacket packet) {
		int errorCode = packet.readInt();
		int count = packet.readInt();
		List<String> ips = new ArrayList<String>(count);
		List<Short> ports = new LinkedList<Short>();
		StringBuilder builder = new StringBuilder(32);
		
		for(int i=0; i<count; i++) {
			short b1 = (short)packet.readByte();
			short b2 = (short)packet.readByte();
			short b3 = (short)packet.readByte();
			short b4 = (short)packet.readByte();
			builder.setLength(0);
			
			// the address bytes arrive in reverse order
			builder.append(b4 & 0xff).append('.').append(b3 & 0xff).append('.').append(b2 & 0xff).append('.').append(b1 & 0xff);
			ips.add(builder.toString());
			// Ports from every address go into one flat list; the first address is paired with the
			// first port and the backup with the second, or with the default port.
			for(int j=0, portCount=packet.readInt(); j<portCount; j++) {
				int port = packet.readShort();
				ports.add((short)port);	
			}
		}
		
		paramSocketConnection.release();
		if (errorCode != 0) {
			handleDisconnect(paramSocketConnection, 4);
		} else {
			serverIp = ProtocolConfig.host;
			serverPort = ProtocolConfig.port;
			if (ips != null && ips.size() > 0) {
				serverIp = ips.get(0);
				if(ips.size() > 1){
					backupIp = ips.get(1);
				}
				else{
					backupIp = null;
				}
				// With addresses but no ports, the default host and port are used and no backup is
				// kept.
				if(ports != null && ports.size() > 0) {
					serverPort = ports.get(0);
					backupPort = ports.size() > 1 ? ports.get(1) : ProtocolConfig.port;
				} else {
					serverIp = ProtocolConfig.host;
					backupIp= null;
				}
			}
			
			synchronized(logBuilder) {
				logBuilder.setLength(0);
				logBuilder.append("Balance:ip=").append(serverIp).append(",port=").append(serverPort);
				if(backupIp != null){
					logBuilder.append(",next ip=").append(backupIp).append(",port=").append(backupPort);
				}
				logger.log(logBuilder.toString());
			}
			logger.log("Balance:ip=" + serverIp + ",port=" + serverPort);
			// The connection is re-inited with id 1, marking the chat server phase in
			// onConnectResult.
			paramSocketConnection.init(serverIp, serverPort, this, 1);
			if (recvBuffer != null) {
				recvBuffer.clear();
			}

			socketManager.addConnection(paramSocketConnection);
		}
	}

	private void dispatchPacket(SocketConnection paramSocketConnection, ProtocolPacket paramProtocolPacket) {
		// Prepares the packet for reading; it runs before any handler reads a field.
		paramProtocolPacket.wrapPayload();

		// the high 16 bits of a command select its group
		switch (paramProtocolPacket.command >> 16) {
			case 16:{
				if(paramProtocolPacket.command == 1048592){
					handleBalance(paramSocketConnection, paramProtocolPacket);
				}
				break;
			}
			case 17:
			handleSystemCommand(paramSocketConnection, paramProtocolPacket);
			break;
			case 19:
			handleRoomCommand(paramSocketConnection, paramProtocolPacket);
			break;
			case 24:
			handleBoardCommand(paramSocketConnection, paramProtocolPacket);
			break;
		}
	}

	/**
	 * For mainConnection this resets the session and chooses what follows: states 2 and 5 post
	 * MSG_RECONNECT and then retry, state 4 only retries, and state 3 reports a forced offline
	 * with no retry. Other connections are just closed.
	 */
	private void handleDisconnect(SocketConnection paramSocketConnection, int state) {
		logger.log("onDisconnect:" + state);
		if (paramSocketConnection != mainConnection) {
			paramSocketConnection.close();
		} else {
			// classId is zeroed before logout, so leaveClassroom skips sending the leave packet
			// over the lost connection.
			classId = 0L;
			logout();
			switch (state) {
				case 2:
				case 5:
				uiHandler.sendEmptyMessage(MSG_RECONNECT);
					
				case 4:
				reconnectCount += 1;
					
				// retry the login with a growing delay, capped at 10 seconds
				if(roomConfig.authenticated) {
					// For example, the first attempt waits 200 ms, the third 1200 ms, and from the
					// 21st on the computed 10200 is capped. No retry is scheduled unless
					// roomConfig.authenticated is set.
					int delay = 200 + (reconnectCount - 1) * 500;
					if (delay > 10*1000) {
						delay = 10*1000;
					}	
					uiHandler.sendEmptyMessageDelayed(MSG_DO_LOGIN, delay);
				}
				break;
				case 3:
				uiHandler.sendEmptyMessage(MSG_FORCE_OFFLINE);	
				break;
			}
		}
	}

	/**
	 * Does nothing until roomConfig is initialized. Before login it only calls login, and the
	 * login reply calls back here. A different class is left first. The join is sent only from
	 * LOGGED_IN, so a repeat call while joining or in class does nothing.
	 */
	public void joinClassroom(){
		logger.log("doJoinClass:" + roomConfig.initialized + ",state=" + loginState);
		if(roomConfig.initialized){
			if(loginState < STATE_LOGGED_IN){
				login();
			} else {
				if(classId != 0 && roomConfig.id != classId) {
					leaveClassroom();
				}
				
				if(loginState < STATE_JOINING && loginState > STATE_NONE) {
					try{
						roomConfig.frameCount = 0;
						roomConfig.teacherIn = false;
						roomConfig.micState = 0;
						roomConfig.serverMicState = 0;
						// classId is set before the packets are built; the join reply is checked
						// against it. The same packet object is reset and reused for command
						// 1245202.
						ProtocolPacket packet = new ProtocolPacket(userId, 1245456);
						classId = roomConfig.id;
						packet.addLong(classId).addLong(classId).addLong(classId)
						.addInt(0).addString(roomConfig.token).addInt(1).addByte((byte) 2);
						sendPacket(packet);
						packet.reset();
						
						packet.command = 1245202;
						packet.addLong(classId).addLong(classId).addLong(classId);
						sendPacket(packet);
						
						loginState = STATE_JOINING;
					}
					catch(Exception e){
						e.printStackTrace();
						logger.log("doJoinClass Exception:", e);
					}
					
				}
			}
		}
	}
	
	/**
	 * Acts only when roomConfig is authenticated. A different user id logs the current user out
	 * first. A new connection is built only from STATE_NONE, so repeated calls during a login are
	 * ignored.
	 */
	public void login() {
		logger.log("doLogin:" + roomConfig.authenticated + ",state=" + loginState);
		if(roomConfig.authenticated) {
			if(userId != 0 && roomConfig.userId != userId){
				logout();
			}
			
			if(loginState < STATE_LOGGING_IN) {
				loginState  = STATE_LOGGING_IN;
				SocketConnection connection = new SocketConnection();
				connection.init(ProtocolConfig.host, ProtocolConfig.port, this, 0);
				// The new connection becomes mainConnection before the old one is closed, so late
				// callbacks from the old one are released in onConnectResult and onDataReceived.
				SocketConnection localSocketConnection = mainConnection;
				mainConnection = connection;
				
				if(localSocketConnection != null) {
					localSocketConnection.close();
				}
				
				serverIp = ProtocolConfig.host;
				serverPort = ProtocolConfig.port;
				if(recvBuffer != null){
					recvBuffer.clear();
				}
				socketManager.addConnection(connection);
				
				// The balance request is queued through sendPacket on the new mainConnection; its
				// reply is routed to handleBalance.
				ProtocolPacket packet = new ProtocolPacket(roomConfig.userId, 1048592);
				packet.addInt(0).addIntRepeated(0, 0).addByte((byte) 0).addByte((byte) 0).addLong(0L);
				sendPacket(packet);
			}
		}
	}
	
	/**
	 * Acts only when joining or in class: stops the record timer, clears roomConfig and drops back
	 * to LOGGED_IN. The leave packet is sent only if classId is non-zero, and classId is zeroed
	 * first.
	 */
	public void leaveClassroom() {
		logger.log("doLeaveClass:state=" + loginState);
		if(loginState > STATE_LOGGED_IN) {
			uiHandler.removeMessages(MSG_RECORD_RTT);
			loginState = STATE_LOGGED_IN;
			roomConfig.clear();
			if(classId != 0) {
				ProtocolPacket packet = new ProtocolPacket(userId, 1245203);
				long cid = classId;
				classId = 0;
				packet.addLong(cid).addLong(cid).addLong(cid);
				sendPacket(packet);
			}
		}
	}
	
	/**
	 * Leaves any class and cancels both heartbeat messages. It then restores the heartbeat
	 * defaults, closes mainConnection and returns to STATE_NONE. Calling it in STATE_NONE does
	 * nothing.
	 */
	public void logout() {
		logger.log("doLogout:state=" + loginState);
		if(loginState != STATE_NONE) {
			leaveClassroom();
			uiHandler.removeMessages(MSG_HEARTBEAT);
			uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
			heartbeatEnabled = false;
			heartbeatInterval = 60 * 1000;
			userId = 0;
			mainConnection.close();
			serverIp = ProtocolConfig.host;
			serverPort = ProtocolConfig.port;
			loginState = STATE_NONE;
		}
	}
	
	/**
	 * Keeps at most 50 entries: at 50 the oldest is removed before the new one is added, so the
	 * size stays 50.
	 */
	private void addChatHistory(TreeNode node){
		if(roomConfig.chatHistory.size() >= 50){
			roomConfig.chatHistory.remove(0);
		}
		roomConfig.chatHistory.add(node);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case MSG_DO_LOGIN:
			login();
			break;
			
		case MSG_HEARTBEAT:
			uiHandler.removeMessages(MSG_HEARTBEAT);
			uiHandler.removeMessages(MSG_HEARTBEAT_TIMEOUT);
			if(loginState >= STATE_LOGGED_IN){
				sendPacket(new ProtocolPacket(userId, 1114113));
				// The ping repeats every 60 s whatever the server interval. The timeout runs
				// heartbeatInterval after each ping, and the reply to command 1114113 cancels it.
				uiHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 60 * 1000);
				if(heartbeatEnabled) {
					uiHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT_TIMEOUT, heartbeatInterval);
				}
			}
			break;
			
		case MSG_HEARTBEAT_TIMEOUT:
			if(heartbeatEnabled) {
				handleDisconnect(mainConnection, 5);
			}
			break;
			
		case MSG_RECORD_RTT:
			// Rescheduled only while in class, so the timer stops by itself after leaving.
			uiHandler.removeMessages(MSG_RECORD_RTT);
			if(loginState >= STATE_IN_CLASS) {
				uiHandler.sendEmptyMessageDelayed(MSG_RECORD_RTT, recordInterval);
				ProtocolPacket packet = new ProtocolPacket(userId, 1245223);
				packet.addLong(classId).addInt(roomConfig.dirtyCount).addInt(roomConfig.errorCount)
				.addInt(roomConfig.retryCount).addInt(0).addString("");
				sendPacket(packet);
				logger.log("CMD_RECORD_RTT:rtt=" + roomConfig.dirtyCount + "" + roomConfig.errorCount + "" + roomConfig.retryCount);
			}
			break;
			
		case MSG_TEXT_CHAT:
			addChatHistory((TreeNode)msg.obj);
			if(roomConfig.messageCallback != null){
				roomConfig.messageCallback.handleMessage(msg);
			}
			break;
			
		case MSG_BOARDS:{
			// A null list clears every page. Otherwise the items are stored under page arg1, or
			// appended to that page's existing list.
			SparseArray<ArrayList<DrawItem>> list = roomConfig.layers;
			if(msg.obj == null){
				list.clear();	
			}
			else{
				ArrayList<DrawItem> old = list.get(msg.arg1);
				if(old == null){
					list.put(msg.arg1 , (ArrayList<DrawItem>)msg.obj);
				}
				else{
					old.addAll((ArrayList<DrawItem>)msg.obj);
				}
			} 

			if(roomConfig.messageCallback != null){
				roomConfig.messageCallback.handleMessage(msg);
			}
			break;
		}
		
		default:
			if(roomConfig.messageCallback != null){
				roomConfig.messageCallback.handleMessage(msg);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Does nothing before the class is joined. The local echo is added to history and handed to
	 * the callback synchronously, with a Message recycled right after, so the callback must not
	 * keep that Message. The same seconds timestamp is sent as the packet's second long.
	 */
	public void sendTextChat(String text){
		logger.log("sendTextChat:" + text);
		if(loginState >= STATE_IN_CLASS){
			long cid = System.currentTimeMillis() / 1000;
			TreeNode node = new TreeNode();
			node.key = "";
			node.label = "";
			node.id = userId;
			node.expanded = false;
			node.url = text;
			node.updatedAt = cid;
			
			addChatHistory(node);
			
			if(roomConfig.messageCallback != null){
				Message msg = Message.obtain();
				msg.what = MSG_TEXT_CHAT;
				msg.obj = node;
				roomConfig.messageCallback.handleMessage(msg);
				msg.recycle();
			}		
	
			ProtocolPacket packet = new ProtocolPacket(userId, 1245206);
			packet.addLong(classId).addLong(cid).addString("").addString(node.url);
			sendPacket(packet);
		}
	}
	
	public void sendRaiseHand(boolean up){
		logger.log("sendJushou:" + up);
		if(loginState >= STATE_IN_CLASS){
			// The reply comes back under the same command and is handled in handleRoomCommand.
			ProtocolPacket packet = new ProtocolPacket(userId, up ? 1245472 : 1245473);
			packet.addLong(classId);
			sendPacket(packet);
		}
	}
	
	/**
	 * Releases the socket manager whether init created it or acquired a shared one.
	 */
	public void destroy(){
		logout();
		socketManager.release();
	}
	
	public void answerCard(ProtocolConfig.ConfigInfo info, int[] answers){
		logger.log("answerCard:id=" + info.id + "" + Arrays.toString(answers));
		if(loginState >= STATE_IN_CLASS){
			ProtocolPacket packet = new ProtocolPacket(userId, 1245218);
			// Each answer is truncated to a byte. For example, 300 is sent as 44.
			packet.addLong(classId).addLong(info.id).addLong(info.serial).addInt(answers.length);
			for(int i=0; i<answers.length; i++){
				packet.addByte((byte)answers[i]);
			}
			sendPacket(packet);
		}
	}
	
	/**
	 * There is no state check; the reply arrives as command 1245185 and updates the room settings.
	 */
	public void queryRoomSettings(){
		logger.log("queryRoomSettings");
		ProtocolPacket packet = new ProtocolPacket(userId, 1245185);
		packet.addLong(classId);
		sendPacket(packet);
	}

	/**
	 * Always targets this user's own id; the flag is truncated to one byte, and the server's echo
	 * is handled as command 1245226.
	 */
	public void modifyRoomRight(int flag){
		logger.log("modifyRoomRight:" + flag);
		ProtocolPacket packet = new ProtocolPacket(userId, 1245226);
		packet.addLong(classId);
		packet.addLong(userId);
		packet.addByte((byte)flag);
		packet.addByte((byte)0);
		sendPacket(packet);
	}
}
