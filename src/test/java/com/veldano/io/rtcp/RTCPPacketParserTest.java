/*
 * Builds RTCP datagrams byte by byte and checks what RTCPPacketParser makes of them: a compound of
 * SR, RR, REMB and PLI, feedback packets built by their own classes and parsed back, and malformed
 * datagrams that must raise BadFormatException. The length word given to header must match the
 * bytes written after it, or the parser reads across packet boundaries.
 */
package com.veldano.io.rtcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.sf.fmj.media.rtp.util.BadFormatException;

import org.junit.jupiter.api.Test;

class RTCPPacketParserTest {

	/**
	 * Writes the 4-byte common header: version 2 in the top two bits with the count or feedback
	 * type in the low five, then the packet type, then the length in 32-bit words minus one, so 12
	 * means 52 bytes.
	 */
	private static void header(ByteBuffer b, int count, int type, int words) {
		b.put((byte) (0x80 | count)).put((byte) type).putShort((short) words);
	}

	private static void reportBlock(ByteBuffer b, int ssrc, int fraction, int lost, int jitter) {
		// The second word packs an 8-bit fraction lost above a 24-bit cumulative count, so 70000
		// fits; extended highest sequence 1000, jitter, and zero last-SR and delay words follow.
		b.putInt(ssrc).putInt((fraction << 24) | lost).putInt(1000).putInt(jitter).putInt(0).putInt(0);
	}

	@Test
	void parsesCompoundOfSrRrRembAndPli() throws Exception {
		ByteBuffer b = ByteBuffer.allocate(200);
		// SR with one report block
		header(b, 1, 200, 12);
		// SSRC, then sender info whose NTP words have the top bit set to check they are read as
		// unsigned; 4 header + 4 SSRC + 20 sender info + one 24-byte block gives the 52 bytes of
		// length 12.
		b.putInt(0x11111111).putInt(0xE0000000).putInt(0x80000000).putInt(90000).putInt(5).putInt(500);
		reportBlock(b, 0x22222222, 12, 3, 40);
		// RR with one report block, SSRC of 2^31 and above
		header(b, 1, 201, 7);
		b.putInt(0x33333333);
		reportBlock(b, 0xF0000001, 64, 70000, 7);
		// REMB: 1000000 bps = 250000 << 2
		header(b, 15, 206, 5);
		b.putInt(0x33333333).putInt(0).put(new byte[] { 'R', 'E', 'M', 'B', 1 });
		// The exponent takes the top six bits and the 18-bit mantissa the rest: 250000 >> 16 is 3,
		// so this byte is 8 | 3 = 11, and the short keeps the low 16 bits; one destination SSRC
		// follows.
		b.put((byte) ((2 << 2) | (250000 >> 16))).putShort((short) 250000).putInt(0x44444444);
		// PLI
		header(b, 1, 206, 2);
		b.putInt(0x33333333).putInt(0x44444444);
		int len = b.position();

		RTCPPacketParser parser = new RTCPPacketParser();
		List<RTCPSRPacket> srs = new ArrayList<>();
		parser.addRTCPPacketParserListener(srs::add);
		RTCPPacket[] packets = ((RTCPCompoundPacket) parser.parse(b.array(), 0, len)).packets;
		assertEquals(4, packets.length);

		RTCPSRPacket sr = (RTCPSRPacket) packets[0];
		assertEquals(1, srs.size());
		assertEquals(0x11111111L, sr.ssrc);
		assertEquals(0xE0000000L, sr.ntpTimestampMsw);
		assertEquals(0x80000000L, sr.ntpTimestampLsw);
		assertEquals(90000, sr.rtpTimestamp);
		assertEquals(0x22222222, sr.reports[0].getSSRC());

		RTCPReportBlock rb = ((RTCPRRPacket) packets[1]).reports[0];
		assertEquals(0xF0000001, rb.getSSRC());
		assertEquals(64, rb.getFractionLost());
		assertEquals(70000, rb.getNumLost());
		assertEquals(7, rb.getJitter());

		RTCPREMBPacket remb = (RTCPREMBPacket) packets[2];
		assertEquals(2, remb.exp);
		assertEquals(250000, remb.mantissa);
		assertArrayEquals(new long[] { 0x44444444L }, remb.dest);

		RTCPFBPacket pli = (RTCPFBPacket) packets[3];
		assertTrue(!(pli instanceof RTCPREMBPacket));
		assertEquals(RTCPFBPacket.PLI, pli.fmt);
		assertEquals(0x44444444L, pli.sourceSSRC);
	}

	@Test
	void builtFeedbackParsesBack() throws Exception {
		byte[] remb = new RTCPREMBPacket(7, 3000000, new long[] { 9 }).toBytes();
		byte[] pli = new RTCPFBPacket(RTCPPacket.PSFB, RTCPFBPacket.PLI, 7, 9, null).toBytes();
		byte[] both = ByteBuffer.allocate(remb.length + pli.length).put(remb).put(pli).array();
		RTCPPacket[] packets = ((RTCPCompoundPacket) new RTCPPacketParser().parse(both, 0, both.length)).packets;
		RTCPREMBPacket parsed = (RTCPREMBPacket) packets[0];
		// 3000000 needs more than 18 bits, so it travels as mantissa and exponent; checking the
		// shifted product rather than each field accepts any exact split, such as 187500 << 4.
		assertEquals(3000000, parsed.mantissa << parsed.exp);
		assertEquals(9, parsed.dest[0]);
		assertEquals(RTCPFBPacket.PLI, ((RTCPFBPacket) packets[1]).fmt);
		assertEquals(9, ((RTCPFBPacket) packets[1]).sourceSSRC);
	}

	@Test
	void rejectsMalformedPackets() {
		RTCPPacketParser parser = new RTCPPacketParser();
		// length beyond the datagram
		byte[] overrun = { (byte) 0x80, (byte) 201, 0, 9, 0, 0, 0, 1 };
		assertThrows(BadFormatException.class, () -> parser.parse(overrun, 0, overrun.length));
		// an SR shorter than its sender info
		byte[] shortSr = { (byte) 0x80, (byte) 200, 0, 1, 0, 0, 0, 1 };
		assertThrows(BadFormatException.class, () -> parser.parse(shortSr, 0, shortSr.length));
		// a report count with no blocks behind it
		byte[] missingBlocks = { (byte) 0x81, (byte) 201, 0, 1, 0, 0, 0, 1 };
		// Count 1 promises a 24-byte report block, but length 1 makes the packet only 8 bytes
		// long.
		assertThrows(BadFormatException.class, () -> parser.parse(missingBlocks, 0, missingBlocks.length));
		// not version 2
		byte[] version = { (byte) 0x40, (byte) 201, 0, 1, 0, 0, 0, 1 };
		assertThrows(BadFormatException.class, () -> parser.parse(version, 0, version.length));
	}

}
