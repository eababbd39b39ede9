/*
 * Checks when a ProStream makes, attaches and drops its side streams: a factory registered on the
 * class builds a recording side stream at startPublishing, lookups by the id that side stream
 * reports return that one instance, and close ends with onRemove.
 */
package com.veldano.override;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.junit.jupiter.api.Test;

public class ProStreamTest {

	/** Records the calls a broadcast stream makes on its side stream. */
	static class RecordingSideStream implements ISideStream {

		/**
		 * Kept in call order and compared as a whole, so a second attach or a missing remove fails
		 * the test.
		 */
		final List<String> calls = new ArrayList<>();

		@Override
		public String getId() {
			return "RTC_TEST_TEST";
		}

		@Override
		public boolean onAttach(ProStream stream) {
			// The name set before startPublishing must already be visible here, which gives
			// "attach cam".
			calls.add("attach " + stream.getPublishedName());
			return true;
		}

		@Override
		public void onRemove() {
			calls.add("remove");
		}

		@Override
		public void onAddSubscriber(ISideStreamSubscriber subscriber) {
		}

		@Override
		public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
		}

		@Override
		public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
		}

	}

	@Test
	public void sideStreamIsMadeAtPublishAttachedOnceAndRemovedAtClose() {
		List<RecordingSideStream> made = new ArrayList<>();
		ProStream.addSideStreamFactory((scope, name, pro) -> {
			RecordingSideStream sideStream = new RecordingSideStream();
			made.add(sideStream);
			return sideStream;
		});
		ProStream stream = new ProStream();
		stream.setPublishedName("cam");
		// Before startPublishing the factory has not run, so there is nothing to find.
		assertNull(stream.getSideStream("RTC_TEST_TEST"));
		stream.startPublishing();
		RecordingSideStream sideStream = made.get(0);
		assertSame(sideStream, stream.getSideStream("RTC_TEST_TEST"));
		assertSame(sideStream, stream.getSideStream("RTC_TEST_TEST"));
		assertNull(stream.getSideStream("RTC_OPUS_VP8"));
		stream.close();
		assertEquals(List.of("attach cam", "remove"), sideStream.calls);
	}

}
