/*
 * Walks a compound RTCP datagram one header at a time, slicing each packet's body to its declared
 * length. Each body goes to parsePacket, which dispatches on the type to report reading (with
 * parseReports for the blocks) or to parseFeedback, which tells REMB apart from the other
 * feedback. Listeners hear of each sender report as soon as it is parsed. So an error in a later
 * packet of the same datagram still leaves the earlier reports delivered.
 */
package com.veldano.io.rtcp;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.fmj.media.rtp.util.BadFormatException;

/**
 * Parses compound RTCP: sender and receiver reports, REMB and the other feedback messages. Each
 * sender report is also handed to the listeners.
 */
public class RTCPPacketParser {

	/**
	 * A copy-on-write list lets listeners be added while parse is iterating it.
	 */
	private final List<RTCPPacketParserListener> listeners = new CopyOnWriteArrayList<>();

	public void addRTCPPacketParserListener(RTCPPacketParserListener listener) {
		// The contains check keeps a listener from being called twice for one report.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Parses the packets of a compound RTCP datagram.
	 *
	 * @param buf the datagram
	 * @param off where it starts
	 * @param len its length
	 * @return the compound packet holding each packet in order
	 * @throws BadFormatException when a header or a length does not fit
	 */
	public RTCPPacket parse(byte[] buf, int off, int len) throws BadFormatException {
		// Checking bounds first turns what ByteBuffer.wrap would throw as
		// IndexOutOfBoundsException into BadFormatException.
		if (off < 0 || len < 0 || off + len > buf.length) {
			throw new BadFormatException("bounds");
		}
		List<RTCPPacket> packets = new ArrayList<>();
		ByteBuffer in = ByteBuffer.wrap(buf, off, len);
		// An empty range gives a compound packet with no packets.
		while (in.remaining() > 0) {
			if (in.remaining() < 4) {
				throw new BadFormatException("short header");
			}
			int first = in.get() & 0xff;
			// The version sits in the top two bits and must be 2, so the first byte must be 0x80
			// to 0xBF.
			if ((first >> 6) != 2) {
				throw new BadFormatException("version");
			}
			// The low five bits are the report count for SR and RR, and the format for feedback
			// packets.
			int count = first & 0x1f;
			int type = in.get() & 0xff;
			// The length field counts the 32-bit words after the header, so 7 means 28 bytes of
			// body.
			int length = 4 * (in.getShort() & 0xffff);
			if (length > in.remaining()) {
				throw new BadFormatException("length");
			}
			// The limit keeps a body parser from reading into the next packet. Moving the position
			// past the whole body skips whatever parsePacket left unread.
			ByteBuffer body = in.slice();
			body.limit(length);
			in.position(in.position() + length);
			RTCPPacket packet;
			try {
				packet = parsePacket(body, type, count);
			} catch (BufferUnderflowException e) {
				throw new BadFormatException("short packet of type " + type);
			}
			packets.add(packet);
			if (packet instanceof RTCPSRPacket) {
				for (RTCPPacketParserListener listener : listeners) {
					listener.senderReportReceived((RTCPSRPacket) packet);
				}
			}
		}
		return new RTCPCompoundPacket(packets.toArray(new RTCPPacket[0]));
	}

	private static RTCPPacket parsePacket(ByteBuffer body, int type, int count) throws BadFormatException {
		RTCPPacket packet;
		switch (type) {
		case RTCPPacket.SR:
			RTCPSRPacket sr = new RTCPSRPacket();
			// Masking keeps the unsigned 32-bit value in a long.
			sr.ssrc = body.getInt() & 0xffffffffL;
			sr.ntpTimestampMsw = body.getInt() & 0xffffffffL;
			sr.ntpTimestampLsw = body.getInt() & 0xffffffffL;
			sr.rtpTimestamp = body.getInt() & 0xffffffffL;
			sr.packetCount = body.getInt() & 0xffffffffL;
			sr.octetCount = body.getInt() & 0xffffffffL;
			sr.reports = parseReports(body, count);
			packet = sr;
			break;
		case RTCPPacket.RR:
			RTCPRRPacket rr = new RTCPRRPacket();
			rr.ssrc = body.getInt() & 0xffffffffL;
			rr.reports = parseReports(body, count);
			packet = rr;
			break;
		case RTCPPacket.RTPFB:
		case RTCPPacket.PSFB:
			packet = parseFeedback(body, type, count);
			break;
		default:
			packet = new RTCPPacket();
			// A body shorter than four bytes gives SSRC 0.
			packet.ssrc = body.remaining() >= 4 ? body.getInt() & 0xffffffffL : 0;
			break;
		}
		// Setting the type afterwards makes every subclass carry the type it had on the wire.
		packet.type = type;
		return packet;
	}

	private static RTCPReportBlock[] parseReports(ByteBuffer body, int count) throws BadFormatException {
		// Each block takes 24 bytes, so a count of 2 needs 48 bytes after the fields already read.
		if (body.remaining() < 24 * count) {
			throw new BadFormatException("report blocks");
		}
		RTCPReportBlock[] reports = new RTCPReportBlock[count];
		for (int i = 0; i < count; i++) {
			RTCPReportBlock rb = new RTCPReportBlock();
			rb.ssrc = body.getInt();
			int lost = body.getInt();
			// The top byte is the fraction lost, and the low 24 bits are the cumulative loss,
			// taken here as unsigned.
			rb.fractionLost = lost >>> 24;
			rb.numLost = lost & 0xffffff;
			// extended highest sequence number
			body.getInt();
			rb.jitter = body.getInt() & 0xffffffffL;
			// last SR and delay since last SR
			body.getLong();
			reports[i] = rb;
		}
		return reports;
	}

	private static RTCPFBPacket parseFeedback(ByteBuffer body, int type, int fmt) throws BadFormatException {
		if (body.remaining() < 8) {
			throw new BadFormatException("feedback");
		}
		long ssrc = body.getInt() & 0xffffffffL;
		long sourceSSRC = body.getInt() & 0xffffffffL;
		byte[] fci = new byte[body.remaining()];
		body.get(fci);
		RTCPFBPacket fb;
		// Only a PSFB packet with format 15, at least 8 FCI bytes and the identifier REMB is read
		// as REMB.
		if (type == RTCPPacket.PSFB && fmt == RTCPREMBPacket.FMT && fci.length >= 8 && fci[0] == 'R' && fci[1] == 'E' && fci[2] == 'M' && fci[3] == 'B') {
			RTCPREMBPacket remb = new RTCPREMBPacket();
			int num = fci[4] & 0xff;
			// The exponent is the top six bits of byte 5, and the mantissa is 18 bits: 0x09 0x00
			// 0x10 gives exponent 2 and mantissa 65552, which is 262208 bps.
			remb.exp = (fci[5] & 0xff) >> 2;
			remb.mantissa = ((fci[5] & 0x03) << 16) | ((fci[6] & 0xff) << 8) | (fci[7] & 0xff);
			// The count is capped by the bytes present, so a declared 3 with 8 bytes left gives 2
			// SSRCs.
			remb.dest = new long[Math.min(num, (fci.length - 8) / 4)];
			ByteBuffer dest = ByteBuffer.wrap(fci, 8, fci.length - 8);
			for (int i = 0; i < remb.dest.length; i++) {
				remb.dest[i] = dest.getInt() & 0xffffffffL;
			}
			fb = remb;
		} else {
			fb = new RTCPFBPacket();
		}
		fb.fmt = fmt;
		fb.ssrc = ssrc;
		fb.sourceSSRC = sourceSSRC;
		// The raw FCI is kept on REMB packets as well.
		fb.fci = fci;
		return fb;
	}

}
