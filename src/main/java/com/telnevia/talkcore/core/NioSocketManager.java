/*
 * Runs many non-blocking socket connections on one background HandlerThread that owns a single
 * Selector. addConnection posts a register message, and the thread opens and registers the
 * channel. The thread then loops by reposting a select message: each pass waits up to 200 ms,
 * hands connect, read and write readiness to the SocketConnection attached to each key, and lets
 * every connection apply a pending close or queued output. Outgoing bytes go in through append and
 * leave through flush, and the two share the connection lock with checkDrop. start must run before
 * addConnection. When the reference count drops below 1, a quit message cancels every key,
 * releases each connection and closes the selector.
 */
package com.telnevia.talkcore.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NioSocketManager implements Handler.Callback {
	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_CLOSING = 3;
	public static final int MSG_SELECT = 1001;
	public static final int MSG_REGISTER = 1002;
	public static final int MSG_QUIT = 1003;

	// logging is disabled
	private static void log(String content) {
	}

	public static final int BUFFER_SIZE = 1024 * 4;

	/**
	 * Starts at 1, so the creator already holds one reference. Each acquire needs a matching
	 * release.
	 */
	private int refCount = 1;
	private HandlerThread selectorThread;
	private Selector selector;
	private Handler handler;

	/**
	 * If anything here fails, the exception is only printed and the fields after the failure point
	 * stay null.
	 */
	public void start() {
		try {
			selector = Selector.open();
			selectorThread = new HandlerThread("nio-socket-thread");
			selectorThread.start();
			handler = new Handler(selectorThread.getLooper(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addConnection(SocketConnection conn) {
		try {
			// Registration runs on the selector thread. wakeup makes a select(200) in progress
			// return early, so the looper reaches this message sooner.
			handler.obtainMessage(MSG_REGISTER, conn).sendToTarget();
			selector.wakeup();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void acquire() {
		++refCount;
	}

	/**
	 * Extra releases after the count reaches 0 are ignored, so shutdown is posted at most once per
	 * count.
	 */
	public synchronized void release() {
		if (refCount < 1)
			return;
		if ((--refCount) < 1)
			this.shutdown();
	}

	/**
	 * Clearing the field first means the select and register branches stop reposting MSG_SELECT,
	 * which ends the poll loop.
	 */
	public void shutdown() {
		Handler h = handler;
		handler = null;
		if (h != null) {
			h.sendEmptyMessage(MSG_QUIT);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Reposting after each poll forms the loop and returns control to the looper between
		// passes, so register and quit messages can run in between.
		case MSG_SELECT:
			pollSelector();
			Handler h = this.handler;
			if (h != null) {
				h.sendEmptyMessage(MSG_SELECT);
			}
			break;
		case MSG_REGISTER:
			((SocketConnection) msg.obj).connect(selector);
			h = this.handler;
			if (h != null) {
				h.sendEmptyMessage(MSG_SELECT);
			}
			break;
		case MSG_QUIT: {
			// The target is taken from the message because shutdown has already cleared the field.
			// Removing all queued messages keeps later select or register work from touching the
			// closed selector.
			h = msg.getTarget();
			handler = null;
			h.removeCallbacksAndMessages(null);
			if (selector != null) {
				SelectionKey k;
				// release clears each connection's listener without calling it, so no
				// connect-result callback fires during quit.
				for (Iterator<SelectionKey> i = selector.keys().iterator(); i.hasNext();) {
					k = i.next();
					SocketConnection conn = (SocketConnection) k.attachment();
					k.cancel();
					conn.release();
				}
				try {
					selector.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				selector = null;
			}
			selectorThread.quit();
			selectorThread = null;
		}
			break;
		}
		return true;
	}

	private void pollSelector() {
		int ready = 0;
		try {
			// On an exception, ready stays 0 and only the close check below runs.
			ready = selector.select(200);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ready > 0) {
			Set<SelectionKey> evs = selector.selectedKeys();
			// The selector never empties its selected-key set on its own, so it is copied and
			// cleared to handle each event once.
			List<SelectionKey> tks = new ArrayList<SelectionKey>(evs);
			Iterator<SelectionKey> iter = tks.iterator();
			evs.clear();

			SelectionKey key;
			SocketConnection conn;
			while (iter.hasNext()) {
				key = iter.next();
				iter.remove();
				try {
					conn = (SocketConnection) key.attachment();
					// Only one readiness kind is handled per pass, checked in connect, read, write
					// order. A key that is both readable and writable is read now and flushed on a
					// later pass.
					if (key.isConnectable()) {
						conn.finishConnect();
					} else if (key.isReadable()) {
						conn.dispatchReceive();
					} else if (key.isWritable()) {
						conn.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// check close
		SelectionKey[] keys = new ArrayList<SelectionKey>(selector.keys()).toArray(new SelectionKey[0]);
		for (SelectionKey key : keys) {
			(((SocketConnection) key.attachment())).checkDrop();
		}
	}

	/**
	 * Holds one connection's state (IDLE, CONNECTING, CONNECTED, CLOSING) and its outgoing bytes.
	 * The buffer stays in write mode, so position is the count of bytes waiting to be sent.
	 */
	public static class SocketConnection {
		private int state = STATE_IDLE;
		private SelectionKey selectionKey;
		private SocketChannel channel;
		// data store
		private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

		public ConnectionListener listener;
		public int connectionId;
		public String host;
		public int port;

		@Override
		public String toString() {
			return hashCode() + ":host=" + host + ",port=" + port + ",id=" + connectionId + ",state=" + state;
		}

		/**
		 * Does not touch state, so connect only starts once the connection is back at STATE_IDLE.
		 */
		public void init(String host, int port, ConnectionListener listener, int id) {
			this.host = host;
			this.port = port;
			this.listener = listener;
			this.connectionId = id;
			buffer.clear();
		}

		/**
		 * Returns the byte count, 0 when nothing is ready, or -1 at end of stream or with no
		 * channel. On end of stream or an error it grabs the listener before release clears it,
		 * then reports onConnectResult(false).
		 */
		public int read(ByteBuffer bb) {
			int len = -1;
			if (channel != null) {
				try {
					len = channel.read(bb);
					log(hashCode() + ":recv:" + len);
					if (len < 0) {
						ConnectionListener cl = listener;
						release();
						if (cl != null)
							cl.onConnectResult(this, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ConnectionListener cl = listener;
					release();
					if (cl != null)
						cl.onConnectResult(this, false);
				}
			}
			return len;
		}

		/**
		 * When the data does not fit, capacity grows by one BUFFER_SIZE step (or to fit larger data) with existing bytes
		 * kept: 4000 of 4096 used plus 200 more gives an 8192 buffer holding 4200.
		 */
		public synchronized void append(byte[] b, int s, int l) {
			if (l > buffer.remaining()) {
				ByteBuffer x = ByteBuffer.allocate(Math.max(buffer.capacity() + BUFFER_SIZE, buffer.position() + l));
				buffer.flip();
				x.put(buffer);
				buffer = x;
			}
			buffer.put(b, s, l);
		}

		/**
		 * Only marks the connection CLOSING and wakes the selector. The channel is closed on the
		 * selector thread by checkDrop. The listener is cleared first, so nobody is notified.
		 */
		public void close() {
			listener = null;
			connectionId = 0;
			if (state != STATE_IDLE && state != STATE_CLOSING) {
				log(hashCode() + ":close!");
				state = STATE_CLOSING;
				if (selectionKey != null) {
					selectionKey.selector().wakeup();
				}
			}
		}

		/**
		 * compact moves unsent bytes to the front. With 4200 queued and 3000 written, position
		 * becomes 1200 and write interest stays on. Interest returns to read-only only once the
		 * buffer is empty.
		 */
		private synchronized void flush() {
			if (buffer.position() == 0) {
				selectionKey.interestOps(SelectionKey.OP_READ);
				return;
			}
			buffer.flip();
			try {
				int len = channel.write(buffer);
				log(hashCode() + ":send:" + len);
				buffer.compact();
				if (buffer.position() == 0) {
					selectionKey.interestOps(SelectionKey.OP_READ);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ConnectionListener cl = listener;
				release();
				if (cl != null)
					cl.onConnectResult(this, false);
			}
		}

		/**
		 * The IDLE check makes repeat calls do nothing. Callers that want to notify must read
		 * listener before calling this.
		 */
		public void release() {
			if (state != STATE_IDLE) {
				log(hashCode() + ":release!");
				state = STATE_IDLE;
				listener = null;
				connectionId = 0;
				if (selectionKey != null) {
					selectionKey.cancel();
					selectionKey = null;
				}
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					channel = null;
				}
				buffer.clear();
			}
		}

		private void dispatchReceive() {
			log(hashCode() + ":checkRecv!");
			ConnectionListener cl = listener;
			if (cl != null)
				try {
					cl.onDataReceived(this);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		/**
		 * Called for every key on each poll. It carries out a deferred close, or turns on write
		 * interest when append has queued bytes on a read-only key. This is the only path by which
		 * appended data reaches flush.
		 */
		private synchronized void checkDrop() {
			if (state == STATE_CLOSING) {
				log(hashCode() + ":Drop!");
				release();
			} else if (state == STATE_CONNECTED && selectionKey.interestOps() == SelectionKey.OP_READ) {
				if (buffer.position() > 0) {
					selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				}
			}
		}

		/**
		 * Any later connect event on a connection that is not CONNECTING just switches the key to
		 * read interest. The listener is captured before a failed finish calls release.
		 */
		private void finishConnect() {
			if (state != STATE_CONNECTING) {
				selectionKey.interestOps(SelectionKey.OP_READ);
				return;
			}

			boolean r = false;
			try {
				if (channel.isConnectionPending()) {
					log(hashCode() + ":connected!");
					r = channel.finishConnect();
					channel.socket().setSoTimeout(30 * 60 * 1000);
				} else {
					r = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			ConnectionListener cl = listener;
			if (r) {
				state = STATE_CONNECTED;
				selectionKey.interestOps(SelectionKey.OP_READ);
			} else {
				log(hashCode() + ":connect failed!");
				release();
			}
			if (cl != null)
				cl.onConnectResult(this, r);
		}

		/**
		 * Starts only from IDLE. The InetSocketAddress constructor resolves the host on the
		 * selector thread, and an unresolved host is reported as a failure. The key carries this
		 * connection as its attachment, which pollSelector and quit cast back.
		 */
		private void connect(Selector selector) {
			if (state == STATE_IDLE) {
				state = STATE_CONNECTING;
				ConnectionListener cl = listener;
				try {
					InetSocketAddress address = new InetSocketAddress(host, port);
					if (address.isUnresolved()) {
						release();
						if (cl != null)
							cl.onConnectResult(this, false);
					} else {
						channel = SocketChannel.open();
						channel.configureBlocking(false);
						selectionKey = channel.register(selector, SelectionKey.OP_CONNECT, this);

						channel.socket().setSoTimeout(3000);
						log(hashCode() + ":connect:" + address);
						channel.connect(address);
					}
				} catch (Exception e) {
					e.printStackTrace();
					release();
					if (cl != null)
						cl.onConnectResult(this, false);
				}
			}
		}
	}

	/**
	 * Both methods run on the selector thread. onDataReceived is expected to pull bytes with read.
	 */
	public static interface ConnectionListener {
		// called in selector thread.
		public void onConnectResult(SocketConnection conn, boolean success);

		public void onDataReceived(SocketConnection conn);
	}
}
