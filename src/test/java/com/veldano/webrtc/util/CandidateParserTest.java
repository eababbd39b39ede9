/*
 * Parses browser candidate lines with CandidateParser into a stream of an ice4j Agent that has a
 * single component, and checks the candidates it yields. First comes one UDP host line, checked
 * field by field. Then comes a block that mixes an a= prefix, an upper-case transport, srflx and
 * relay related addresses, a TCP active line and a line for component 2, which the stream lacks
 * and which yields nothing.
 */
package com.veldano.webrtc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.ice4j.Transport;
import org.ice4j.ice.Agent;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.KeepAliveStrategy;
import org.ice4j.ice.RemoteCandidate;
import org.junit.jupiter.api.Test;

public class CandidateParserTest {

	@Test
	public void browserCandidatesOfEachTypeAndTransport() throws Exception {
		Agent agent = new Agent();
		try {
			IceMediaStream stream = agent.createMediaStream("media-0");
			agent.createComponent(stream, KeepAliveStrategy.SELECTED_ONLY, false);
			List<RemoteCandidate> host = CandidateParser.parseRemoteCandidates(stream,
					"candidate:2999745851 1 udp 2122260223 127.0.0.1 56143 typ host generation 0 ufrag 0T64 network-id 1");
			assertEquals(1, host.size());
			RemoteCandidate udp = host.get(0);
			assertEquals(CandidateType.HOST_CANDIDATE, udp.getType());
			assertEquals(Transport.UDP, udp.getTransport());
			assertEquals(56143, udp.getTransportAddress().getPort());
			assertEquals("2999745851", udp.getFoundation());
			assertEquals(2122260223L, udp.getPriority());
			assertEquals("0T64", udp.getUfrag());
			stream.getComponent(1).addRemoteCandidate(udp);
			// Firefox writes the transport in capitals; the relay's raddr names no known candidate
			List<RemoteCandidate> others = CandidateParser.parseRemoteCandidates(stream,
					"a=candidate:842163049 1 udp 1686052607 127.0.0.2 61000 typ srflx raddr 127.0.0.1 rport 56143 generation 0\r\n"
							+ "candidate:1 1 UDP 41885439 127.0.0.3 3478 typ relay raddr 127.0.0.9 rport 50000\r\n"
							+ "candidate:4 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0\r\n"
							+ "candidate:2999745851 2 udp 2122260222 127.0.0.1 56144 typ host generation 0");
			assertEquals(3, others.size());
			assertEquals(CandidateType.SERVER_REFLEXIVE_CANDIDATE, others.get(0).getType());
			assertEquals(udp.getTransportAddress(), others.get(0).getRelatedAddress());
			assertEquals(CandidateType.RELAYED_CANDIDATE, others.get(1).getType());
			assertNull(others.get(1).getRelatedAddress());
			assertEquals(Transport.TCP, others.get(2).getTransport());
			assertEquals(CandidateTcpType.ACTIVE, others.get(2).getTcpType());
		} finally {
			agent.free();
		}
	}

}
