package com.veldano.webrtc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.CandidateType;
import org.ice4j.ice.Component;
import org.ice4j.ice.IceMediaStream;
import org.ice4j.ice.RemoteCandidate;

/**
 * Turns ICE candidate lines, as browsers signal them, into ice4j remote candidates.
 */
public final class CandidateParser {

	private CandidateParser() {
	}

	/**
	 * Parses one or more candidate lines, each of the form "[a=]candidate:&lt;foundation&gt;
	 * &lt;component&gt; &lt;udp|tcp&gt; &lt;priority&gt; &lt;address&gt; &lt;port&gt; typ
	 * &lt;host|srflx|prflx|relay&gt; [raddr &lt;address&gt; rport &lt;port&gt;] [tcptype
	 * &lt;active|passive|so&gt;] [ufrag &lt;ufrag&gt;] ...". Candidates for a component the stream
	 * does not have, and those whose address does not resolve, are left out.
	 * 
	 * @param stream the ICE media stream the candidates belong to
	 * @param candidateLines
	 * @return the candidates
	 */
	public static List<RemoteCandidate> parseRemoteCandidates(IceMediaStream stream, String candidateLines) {
		List<RemoteCandidate> candidates = new ArrayList<>();
		for (String line : candidateLines.trim().split("\\s*\r?\n\\s*")) {
			String[] parts = line.replaceFirst("^a=", "").replaceFirst("^candidate:", "").split(" +");
			Component component = stream.getComponent(Integer.parseInt(parts[1]));
			if (component == null) {
				continue;
			}
			Transport transport = Transport.parse(parts[2].toLowerCase(Locale.ROOT));
			TransportAddress address = new TransportAddress(parts[4], Integer.parseInt(parts[5]), transport);
			if (address.isUnresolved()) {
				continue;
			}
			CandidateType type = CandidateType.parse(parts[7]);
			RemoteCandidate related = null;
			String ufrag = null;
			CandidateTcpType tcpType = null;
			for (int i = 8; i + 1 < parts.length; i += 2) {
				switch (parts[i]) {
				case "raddr":
					related = component.findRemoteCandidate(new TransportAddress(parts[i + 1], Integer.parseInt(parts[i + 3]), transport));
					i += 2;
					break;
				case "tcptype":
					tcpType = CandidateTcpType.parse(parts[i + 1]);
					break;
				case "ufrag":
					ufrag = parts[i + 1];
					break;
				default:
					break;
				}
			}
			RemoteCandidate candidate = new RemoteCandidate(address, component, type, parts[0], Long.parseLong(parts[3]), related, ufrag);
			if (tcpType != null) {
				candidate.setTcpType(tcpType);
			}
			candidates.add(candidate);
		}
		return candidates;
	}

}
