/*
 * Checks ProtocolPacket's wire format against an AES/CBC cipher built from a fixed test key.
 * Values written with the add methods must come back in the same order after encode and decode.
 * The header and tail stay in clear while the body is encrypted. Decode reads one packet at a time
 * from a stream, returns 0 when the buffer holds too few bytes, and refuses an oversized length.
 */
package com.telnevia.talkcore.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ProtocolPacketTest implements ProtocolConstants {
	/**
	 * Builds an AES/CBC cipher with PKCS5 padding in the given mode; both directions use the same
	 * key and IV, so the two ends of a test agree.
	 */
	static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec("test-key-0123456".getBytes(), "AES"), new IvParameterSpec(new byte[16]));
		return c;
	}

	/**
	 * Encodes the packet, then copies only the first length bytes of payload, which are the
	 * encoded packet.
	 */
	static byte[] wire(ProtocolPacket p) throws Exception {
		p.encode(cipher(Cipher.ENCRYPT_MODE));
		return Arrays.copyOf(p.payload, p.length);
	}

	@Test
	public void valuesSurviveEncryptedEncodeAndDecode() throws Exception {
		byte[] wire = wire(new ProtocolPacket(42L, CMD_TEXT_CHAT).addInt(7).addShort((short) -3)
				.addLong(1L << 40).addByte((byte) 9).addString("hello class").addString(""));
		// The header is read in clear at fixed offsets, big-endian as ByteBuffer reads by default.
		ByteBuffer header = ByteBuffer.wrap(wire);
		assertEquals(HEADER_MAGIC, header.getShort(0));
		assertEquals(wire.length, header.getInt(2));
		assertEquals(CMD_TEXT_CHAT, header.getInt(11));
		assertEquals(42L, header.getLong(22));
		assertEquals(TAIL_MARKER, wire[wire.length - 1]);
		// the body between header and tail is ciphertext: 4+2+8+1+(4+11+1)+(4+0+1) = 36 bytes pad to 48
		assertEquals(HEADER_LENGTH_TAIL + 48 + TAIL_LENGTH, wire.length);
		// ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plain text
		// anywhere in the packet.
		assertFalse(new String(wire, "ISO-8859-1").contains("hello"));

		ProtocolPacket in = new ProtocolPacket(-1L, -1);
		// decode returns the number of bytes it consumed, here the whole packet.
		assertEquals(wire.length, in.decode(cipher(Cipher.DECRYPT_MODE), wire, 0, wire.length));
		assertEquals(CMD_TEXT_CHAT, in.command);
		assertEquals(42L, in.sessionId);
		// wrapPayload comes before the reads, which then return the values in the order they were
		// added.
		in.wrapPayload();
		assertEquals(7, in.readInt());
		assertEquals(-3, in.readShort());
		assertEquals(1L << 40, in.readLong());
		assertEquals(9, in.readByte());
		assertEquals("hello class", in.readString());
		assertEquals("", in.readString());
	}

	@Test
	public void decodeTakesOnePacketAtATimeAndWaitsForTheRest() throws Exception {
		byte[] first = wire(new ProtocolPacket(1L, CMD_HEART_BEAT));
		byte[] second = wire(new ProtocolPacket(1L, CMD_LOGIN).addInt(0));
		// A heart beat with no values encodes to the smallest packet allowed.
		assertEquals(MIN_PACKET_LENGTH, first.length);
		byte[] stream = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, stream, first.length, second.length);

		Cipher decrypt = cipher(Cipher.DECRYPT_MODE);
		ProtocolPacket p = new ProtocolPacket(-1L, -1);
		// Given a stream holding two packets, decode consumes only the first.
		assertEquals(first.length, p.decode(decrypt, stream, 0, stream.length));
		assertEquals(CMD_HEART_BEAT, p.command);
		// the second packet, one byte short, needs more data
		assertEquals(0, p.decode(decrypt, stream, first.length, second.length - 1));
		// With the full length present, the same call consumes the second packet.
		assertEquals(second.length, p.decode(decrypt, stream, first.length, second.length));
		assertEquals(CMD_LOGIN, p.command);
		p.wrapPayload();
		assertEquals(0, p.readInt());

		// a length past 1 MiB is refused
		ByteBuffer.wrap(stream).putInt(2, 2 * 1024 * 1024);
		// -1 marks a refused packet, distinct from 0, which asks for more bytes.
		assertEquals(-1, p.decode(decrypt, stream, 0, stream.length));
	}
}
