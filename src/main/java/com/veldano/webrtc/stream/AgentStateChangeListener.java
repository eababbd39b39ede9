package com.veldano.webrtc.stream;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.ice4j.ice.Agent;
import org.ice4j.ice.IceProcessingState;

/**
 * Follows the ICE agent of a stream: it notes when checks start and releases the stream's ICE
 * setup latch once they complete.
 */
class AgentStateChangeListener implements PropertyChangeListener {

	final RTCStream stream;

	AgentStateChangeListener(RTCStream stream) {
		this.stream = stream;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (!Agent.PROPERTY_ICE_PROCESSING_STATE.equals(evt.getPropertyName())) {
			return;
		}
		IceProcessingState state = (IceProcessingState) evt.getNewValue();
		stream.log.debug("ICE state {} -> {} for {}", evt.getOldValue(), state, stream.getId());
		switch (state) {
			case RUNNING:
				stream.iceStartTime = System.currentTimeMillis();
				break;
			case COMPLETED:
				stream.log.debug("ICE completed in {} ms", System.currentTimeMillis() - stream.iceStartTime);
				stream.iceSetupLatch.countDown();
				break;
			case FAILED:
				stream.log.warn("ICE failed for {}", stream.getId());
				break;
			default:
				break;
		}
	}

}
