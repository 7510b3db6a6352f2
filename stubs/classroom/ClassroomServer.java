/*
 * Stand-in for the live-class server, which can't be had here (no class is run: no teacher,
 * courseware, whiteboard or questions). A plain TCP server on 127.0.0.1 that speaks the
 * classroom protocol of com.telnevia.talkcore (ProtocolPacket; AES/CBC with a zero IV and the
 * key the app's setting "ackey" gives ProtocolConfig.key). It answers the load balance with its
 * own address, then connect, login, the record interval, heartbeats, the room settings and the
 * join (with the class's members); it tells the class who enters and leaves, relays chat to the
 * others and keeps the raised hands in a queue that it sends to the class.
 *
 * Start: java -cp <class path> classroom.ClassroomServer <port below 32768> <key>
 */
package classroom;

import com.telnevia.talkcore.draw.ProtocolConstants;
import com.telnevia.talkcore.draw.ProtocolPacket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ClassroomServer extends Thread implements ProtocolConstants {
    private final ServerSocket server;
    private final SecretKeySpec key;
    private final Map<Long, List<Member>> classes = new HashMap<>();
    private final Map<Long, List<Long>> hands = new HashMap<>();

    public ClassroomServer(int port, String key) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(), "AES");
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public static void main(String[] args) throws Exception {
        ClassroomServer s = new ClassroomServer(Integer.parseInt(args[0]), args[1]);
        s.start();
        s.join();
    }

    @Override
    public void run() {
        try {
            while (true) {
                new Member(server.accept()).start();
            }
        } catch (Exception closed) {
            // stopped
        }
    }

    public void close() throws IOException {
        server.close();
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, key, new IvParameterSpec(new byte[16]));
        return c;
    }

    /** The members of a class, this one in it or not; a copy to send to. */
    private List<Member> members(long classId, Member add, Member remove) {
        synchronized (classes) {
            List<Member> list = classes.computeIfAbsent(classId, k -> new ArrayList<>());
            list.remove(remove);
            if (add != null) {
                list.add(add);
            }
            return new ArrayList<>(list);
        }
    }

    private class Member extends Thread {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final Cipher encrypt = cipher(Cipher.ENCRYPT_MODE), decrypt = cipher(Cipher.DECRYPT_MODE);
        long userId, classId;

        Member(Socket socket) throws Exception {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                byte[] head = new byte[6];
                while (true) {
                    in.readFully(head);
                    int length = ByteBuffer.wrap(head).getInt(2);
                    byte[] packet = Arrays.copyOf(head, length);
                    in.readFully(packet, head.length, length - head.length);
                    ProtocolPacket p = new ProtocolPacket(0, 0);
                    p.decode(decrypt, packet, 0, length);
                    p.wrapPayload();
                    handle(p);
                }
            } catch (Exception gone) {
                leaveClass();
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        synchronized void send(ProtocolPacket p) {
            try {
                out.write(p.encode(encrypt).payload, 0, p.length);
                out.flush();
            } catch (IOException e) {
                // the member's own thread sees the socket gone
            }
        }

        void sendOthers(ProtocolPacket p) {
            for (Member m : members(classId, null, null)) {
                if (m != this) {
                    m.send(p);
                }
            }
        }

        ProtocolPacket packet(int command) {
            return new ProtocolPacket(userId, command);
        }

        String name() {
            return String.valueOf(userId);
        }

        void handle(ProtocolPacket p) {
            byte zero = 0;
            switch (p.command) {
            case CMD_LOAD_BALANCE: {
                byte[] ip = server.getInetAddress().getAddress();
                send(packet(p.command).addInt(0).addInt(1).addByte(ip[3]).addByte(ip[2]).addByte(ip[1])
                        .addByte(ip[0]).addInt(1).addShort((short) server.getLocalPort()));
                break;
            }
            case CMD_LOGIN:
                p.readByte();
                userId = Long.parseLong(p.readString());
                // fall through: both are accepted with 0
            case CMD_CLIENT_CONNECT:
                send(packet(p.command).addInt(0));
                break;
            case CMD_QUERY_RECORD_INTERVAL:
                send(packet(p.command).addInt(20));
                break;
            case CMD_HEART_BEAT:
                send(packet(p.command));
                break;
            case CMD_COMMON_SETTING_QUERY:
                send(packet(p.command).addInt(0).addLong(classId).addInt(200).addInt(0).addInt(0).addInt(0));
                break;
            case CMD_JOIN_CLASS: {
                leaveClass();
                classId = p.readLong();
                List<Member> members = members(classId, this, this);
                ProtocolPacket r = packet(p.command).addInt(0).addLong(System.currentTimeMillis() / 1000)
                        .addLong(classId).addLong(classId).addString("").addString("").addInt(0).addByte(zero)
                        .addByte(zero).addLong(0).addLong(0).addLong(0).addByte(zero).addString("").addLong(0)
                        .addByte(zero).addString("").addInt(0).addInt(members.size());
                for (Member m : members) {
                    r.addLong(m.userId).addString(m.name()).addByte(zero).addByte(zero).addByte(zero).addByte(zero)
                            .addByte(zero);
                }
                send(r.addInt(0));
                sendOthers(packet(CMD_USER_ENTER).addLong(classId).addLong(classId).addLong(classId).addLong(userId)
                        .addString(name()).addByte(zero).addByte(zero).addLong(0).addByte(zero).addByte(zero).addInt(0));
                break;
            }
            case CMD_LEAVE_CLASS:
                leaveClass();
                break;
            case CMD_TEXT_CHAT: {
                p.readLong();
                long time = p.readLong();
                p.readString();
                sendOthers(packet(p.command).addLong(classId).addLong(time).addString(name()).addString(p.readString()));
                break;
            }
            case CMD_JUSHOU:
            case CMD_FANGSHOU:
                send(packet(p.command).addInt(0).addLong(userId));
                raiseHand(p.command == CMD_JUSHOU);
                break;
            }
        }

        /** Puts this member's hand in the class's queue or takes it out, and tells the class. */
        void raiseHand(boolean up) {
            ProtocolPacket r = packet(CMD_MIC_QUEUE_NOTIFY).addLong(classId).addByte((byte) 0).addLong(0)
                    .addShort((short) 0);
            synchronized (hands) {
                List<Long> queue = hands.computeIfAbsent(classId, k -> new ArrayList<>());
                if (queue.contains(userId) == up) {
                    return;
                }
                if (up) {
                    queue.add(userId);
                } else {
                    queue.remove(userId);
                }
                r.addInt(queue.size());
                for (long id : queue) {
                    r.addLong(id);
                }
            }
            for (Member m : members(classId, null, null)) {
                m.send(r);
            }
        }

        void leaveClass() {
            if (classId != 0) {
                raiseHand(false);
                members(classId, null, this);
                sendOthers(packet(CMD_USER_LEAVE).addLong(classId).addLong(classId).addLong(classId).addLong(userId)
                        .addString(name()).addByte((byte) 0).addLong(0));
                classId = 0;
            }
        }
    }
}
