package org.jitsi.impl.neomedia;

import com.veldano.io.StreamConnector;
import com.veldano.io.rtp.transform.srtp.SrtpControl;
import com.veldano.jmfext.codec.audio.opus.CauldronOpusDecoder;
import com.veldano.jmfext.device.MediaDeviceImpl;
import com.veldano.jmfext.util.BufferUtil;
import com.veldano.jmfext.util.MediaExecutor;
import com.veldano.server.stream.util.TimeStream2;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.media.Buffer;
import javax.media.PlugIn;
import javax.media.ResourceUnavailableException;
import javax.media.format.AudioFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

import org.jitsi.impl.neomedia.device.AudioMediaDeviceSession;
import org.jitsi.impl.neomedia.device.MediaDeviceSession;
import org.jitsi.service.neomedia.RTPExtension;
import org.jitsi.service.neomedia.RawPacket;
import org.jitsi.service.neomedia.device.MediaDevice;
import org.jitsi.utils.MediaType;
import org.slf4j.LoggerFactory;

/**
 * Extends <tt>MediaStreamImpl</tt> with audio specific handling.
 */
public class AudioMediaStreamImpl extends MediaStreamImpl
{
  /**
   * the minimum number of time intervals between two consecutive packets
   * before we'd consider putting a comfort noise packet. (packets represent
   * 20ms intervals in audio streams)
   */
  public static long SILENCE_FILL_THRESHOLD = 16 * 20L;

  /**
   * Property change listener listening for the deviceSession
   */
  private final PropertyChangeListener deviceSessionPropertyChangeListener;

  /**
   * The <tt>MediaDeviceSession</tt> corresponding to the <tt>MediaDevice</tt> in
   * which <tt>this</tt> <tt>MediaStream</tt> plays back and captures media.
   */
  private MediaDeviceSession deviceSession;

  /**
   *  AudioFormat for Opus in RTP
   */
  private static final AudioFormat FORMAT_OPUS_RTP = new AudioFormat("opus/rtp", 48000D, 16, 2);

  /**
   * Audio decoder for Opus
   */
  CauldronOpusDecoder opusDecoder;

  /**
   * last sequence
   */
  private int lastSequence;

  /**
   * True for muting the stream; otherwise, false.
   */
  private boolean mute;

  /**
   * True if this stream belongs to a subscriber, whose incoming frames are
   * not pushed.
   */
  private boolean subscriber;

  /**
   * the timestamp when we receive the last RTP packet.
   */
  private long wallClockLastinput;

  /**
   * Timer for analyzing RTP timestamps
   */
  private TimeStream2 timer;

  /**
   * used for de/packetizing
   */
  private long milliseconds;

  /**
   * Initializes a new <tt>AudioMediaStreamImpl</tt> which will use a specific
   * <tt>MediaDevice</tt> for both capture and playback of media exchanged via
   * the new instance and a specific <tt>StreamConnector</tt>.
   *
   * @param connector the <tt>StreamConnector</tt> the new instance is to use
   * for both sending and receiving media
   * @param device the <tt>MediaDevice</tt> which is to be used for both
   * capture and playback of media exchanged via the new instance
   * @param control controller for SRTP transport streams
   */
  public AudioMediaStreamImpl(
      StreamConnector connector,
      MediaDevice device, SrtpControl control)
  {
    super(connector, device, control);
    log = LoggerFactory.getLogger(AudioMediaStreamImpl.class);
    receiveStreams = new CopyOnWriteArraySet<>();
    // The 3 is only the initial capacity; PriorityBlockingQueue grows without bound.
    reorderingPacketQue = new PriorityBlockingQueue<>(3, SEQUENCE_ORDER);
    deviceSessionPropertyChangeListener = new PropertyChangeListener()
    {
      @Override
      public void propertyChange(PropertyChangeEvent event)
      {
        onSsrcListChange(event);
      }
    };
    // -1 and Long.MIN_VALUE mark that no packet has been received yet.
    lastSequence = -1;
    wallClockLastinput = Long.MIN_VALUE;
    // Uses a 48000 Hz clock, matching the Opus RTP format below.
    timer = new TimeStream2(48000L);
    targetQueueSize = 1;
  }

  /*
   * (non-Javadoc)
   * @see
   * org.jitsi.impl.neomedia.MediaStreamImpl#addPropertyChangeListener()
   */
  @Override
  void addPropertyChangeListener()
  {
    // Requires setDeviceSession to have been called first, since a null session throws here.
    deviceSession.addPropertyChangeListener(deviceSessionPropertyChangeListener);
  }

  /*
   * (non-Javadoc)
   * @see org.jitsi.impl.neomedia.MediaStreamImpl#removePropertyChangeListener()
   */
  @Override
  void removePropertyChangeListener()
  {
    deviceSession.removePropertyChangeListener(deviceSessionPropertyChangeListener);
  }

  /**
   * Adds a specific RTP extension to the list of possible extensions that this
   * stream may handle.
   *
   * @param id the ID assigned to <tt>extension</tt> for the lifetime of the
   * session
   * @param extension the RTP extension to be handled by this <tt>MediaStream</tt>
   */
  @Override
  public void addRTPExtension(byte id, RTPExtension extension)
  {
    // A null extension is ignored without error.
    if (extension != null)
    {
      //the inherited method does the real work.
      super.addRTPExtension(id, extension);
    }
  }

  /**
   * Closes this <tt>MediaStream</tt> and, if present, its device session.
   */
  @Override
  public void close()
  {
    log.info("closed channel {}", dropped);

    // The base stream closes before the device session.
    super.close(); /* MediaStreamImpl implementation */
    if (deviceSession != null)
      deviceSession.close();
    if (opusDecoder != null)
      opusDecoder.close();
  }

  /**
   * Notifies this <tt>MediaStream</tt> that there was a change in the list of
   * <tt>SSRC</tt> identifiers to see CSRC list of this stream and take other
   * necessary actions depending on the change.
   *
   * @param event a <tt>PropertyChangeEvent</tt> which specifies the details
   * of the change (i.e. the old and the new value of the list of
   * <tt>SSRC</tt> identifiers)
   */
  final void onSsrcListChange(PropertyChangeEvent event)
  {
    log.debug("deviceSessionSsrcListChanged: {}", event);
    int[] newValue = (int[]) event.getNewValue();

    // A null list clears any announced CSRCs.
    if (newValue == null)
    {
      localContributingSourceIDs = null;
      return;
    }

    //determine how many new SSRCs are there to announce.
    //(assumption: we include all of them in the list)

    int matched = 0;

    // Reads the field once so both loops check the same list.
    Vector remoteSourceIDs = this.remoteSourceIDs; // synchronized access
    for (int j = 0; j < newValue.length; j++)
    {
      if (remoteSourceIDs.contains(newValue[j]))
      {
        matched++;
      }
    }

    //if we've got all the SSRCs there is nothing to announce.
    if (matched >= newValue.length)
    {
      localContributingSourceIDs = null;
      return;
    }

    // Add all new SSRCs as CSRC to the list.
    int[] contributingSourceIDs = new int[Math.min(newValue.length - matched + 1, 15)];
    int k = 0;

    // Stops one short of the end so the last slot stays reserved for localSourceID. A duplicate
    // new SSRC in newValue takes a slot each time it appears.
    for (int j = 0; j < newValue.length && k < contributingSourceIDs.length - 1; j++)
    {
      int sourceID = newValue[j];
      if (!remoteSourceIDs.contains(sourceID))
      {
        contributingSourceIDs[k] = sourceID;
        k++;
      }
    }
    contributingSourceIDs[contributingSourceIDs.length - 1] = localSourceID;

    localContributingSourceIDs = contributingSourceIDs;
  }

  /*
   * (non-Javadoc)
   * @see org.jitsi.service.neomedia.MediaStream#getMediaType()
   */
  @Override
  public MediaType getMediaType()
  {
    return MediaType.AUDIO;
  }

  /*
   * (non-Javadoc)
   * @see org.jitsi.impl.neomedia.MediaStreamImpl#setDeviceSession(org.jitsi.impl.neomedia.device.MediaDeviceSession)
   */
  @Override
  void setDeviceSession(MediaDeviceSession deviceSession)
  {
    this.deviceSession = deviceSession;
  }

  /**
   * Returns the audio device session of this stream.
   *
   * @return the device session as an <tt>AudioMediaDeviceSession</tt>
   */
  @Override
  public AudioMediaDeviceSession getDeviceSession()
  {
    // Throws ClassCastException if the session is not an AudioMediaDeviceSession.
    return (AudioMediaDeviceSession) deviceSession;
  }

  /**
   * Get the level most recently reported by the specified CSRC ID.
   *
   * @param ssrc the CSRC ID whose level we are trying to obtain.
   * @return the level most recently reported by the specified CSRC ID
   */
  public int getLastMeasuredAudioLevel(long ssrc)
  {
    AudioMediaDeviceSession deviceSession = (AudioMediaDeviceSession) this.deviceSession;

    if (deviceSession == null)
    {
      // -1 signals that no device session is available.
      return -1;
    }

    if (ssrc == localSourceID)
    {
      return deviceSession.getLastMeasuredLocalUserAudioLevel();
    }

    return deviceSession.getLastMeasuredAudioLevel(ssrc);
  }

  /**
   * Returns the minimum priority that formats supported by this stream should
   * have in order to be considered acceptable.
   *
   * @return the priority of audio streams
   */
  @Override
  protected int getPriority()
  {
    return 3;
  }

  /*
   * (non-Javadoc)
   *
   * @see org.jitsi.service.neomedia.AudioMediaStream#isMute()
   */
  @Override
  public boolean isMute()
  {
    return mute;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * org.jitsi.service.neomedia.AudioMediaStream#setMute(boolean)
   */
  @Override
  public void setMute(boolean mute)
  {
    this.mute = mute;

    //forwards to sink renderer to make it mute.
    if (getDevice() instanceof MediaDeviceImpl)
      ((MediaDeviceImpl) getDevice()).mute(mute);
  }

  /**
   * FORWARD incoming RTPPacket to the renderer
   *
   * @param packet incoming packet.
   */
  @Override
  void processPacket(RawPacket packet)
  {
    log.trace("processPacket");
    String encoding = getFormat().getEncoding();

    if (packet != null)
    {
      wallClockLastinput = System.currentTimeMillis();

      byte[] buffer = packet.getBuffer();

      // Reads the big-endian RTP sequence number from header bytes 2 and 3, giving 0 to 65535. For
      // example, 0x01 and 0x02 give 258.
      int sequence = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
      long timestamp = packet.getTimestamp();

      long deltaScaled = timer.deltaScaled(timestamp);

      // Drops any packet whose scaled time is equal to or up to 65534 ms behind the last accepted
      // one. For example, last 1000 and now 980 is dropped, and a repeated timestamp is dropped
      // too. A backward jump of 0xffff or more passes through.
      if (milliseconds >= deltaScaled && (milliseconds - deltaScaled) < 0xffff)
      {
        log.debug("drop late packets");
        return;
      }

      // The first packet sets lastSequence to sequence - 1, so no loss is reported for it. A
      // backward jump of more than half the sequence space is a wrap and moves lastSequence down
      // 0x10000; a smaller one is a reordered packet, for which no loss is reported either.
      if (lastSequence == -1 || lastSequence > sequence)
      {
        if (lastSequence - sequence > 0x8000)
          lastSequence -= 0x10000;
        else
          lastSequence = sequence - 1;
      }

      // Gaps are only logged. Nothing is inserted for the missing packets.
      if (sequence - lastSequence > 1)
      {
        int droppedPackets = sequence - lastSequence - 1;
        log.debug("dropped packets: {}", droppedPackets);
      }

      lastSequence = sequence;
      // The payload excludes both the RTP header and the trailing padding.
      byte[] payload = Arrays.copyOfRange(buffer, packet.getHeaderLength(),
          packet.getLength() - packet.getPaddingSize());

      //timestamp packet with local clock
      milliseconds = deltaScaled;
      if ("opus".equalsIgnoreCase(encoding))
      {
        // The decoder is created on the first Opus packet and reused for every packet after it.
        if (opusDecoder == null)
        {
          opusDecoder = new CauldronOpusDecoder();
          opusDecoder.setInputFormat(FORMAT_OPUS_RTP);
          try
          {
            opusDecoder.open();
          }
          catch (ResourceUnavailableException re)
          {
            log.debug("Failed to open Opus decoder", re);
            // the next Opus packet tries again
            opusDecoder = null;
            return;
          }
        }

        Buffer inputBuffer = new Buffer();
        inputBuffer.setFormat(FORMAT_OPUS_RTP);
        inputBuffer.setData(payload);
        inputBuffer.setOffset(0);
        inputBuffer.setLength(payload.length);
        inputBuffer.setFlags(packet.getFlags());
        inputBuffer.setSequenceNumber(sequence);
        BufferUtil.setMilliseconds(inputBuffer, milliseconds);
        inputBuffer.setTimeStamp(milliseconds * 1000L);
        inputBuffer.setRtpTimeStamp(packet.getTimestamp());

        Buffer outputBuffer;
        int processResult, buffers = 0;
        // Keeps feeding the same input while the decoder reports it unconsumed. Each pass uses a
        // fresh Buffer, so buffers already handed to the device are not overwritten.
        do
        {
          outputBuffer = new Buffer();
          processResult = opusDecoder.doProcess(inputBuffer, outputBuffer);
          if (!outputBuffer.isDiscard() && outputBuffer.getLength() > 0)
          {
            // mute stream in case of stream is muted
            if (this.isMute())
            {
              // Muting swaps in zeros of the same length, so the device still receives correctly
              // timed frames.
              byte[] muteData = new byte[outputBuffer.getLength()];
              Arrays.fill(muteData, (byte) 0);
              outputBuffer.setData(muteData);
            }

            BufferUtil.setMilliseconds(outputBuffer, BufferUtil.getMilliseconds(inputBuffer));
            outputBuffer.setTimeStamp(milliseconds * 1000L);
            outputBuffer.setRtpTimeStamp(timestamp);
            ((MediaDeviceImpl) getDevice()).onReceive(outputBuffer);
          }
        }
        while ((processResult & PlugIn.INPUT_BUFFER_NOT_CONSUMED) == PlugIn.INPUT_BUFFER_NOT_CONSUMED);
      }
    }
    else
    {
      // A null packet only reaches this check and changes no state.
      if (wallClockLastinput > Long.MIN_VALUE)
      {
        //mostly a heads up to the dejitter buffer - packet loss
      }
    }
  }

  /**
   * Produce a silence buffer for missing packet.
   */
  private byte[] getSilence()
  {
    return new byte[960];
  }

  public void bundledStart()
  {
    log.debug("bundledStart");
    started = true;
  }

  /**
   * Stores the SRTP control and starts the queue pusher unless this stream
   * belongs to a subscriber.
   */
  void startInternal(SrtpControl srtpControl)
  {
    this.srtpControl = srtpControl;

    // Guarantees that only one pusher task is ever submitted per stream.
    if (pusherStarted.compareAndSet(false, true))
    {
      // Prints the SSRC as unsigned so that high-bit values do not show as negative.
      String pusherName = String.format("QuePush@%s:%s", getMediaType(), Integer.toUnsignedString(localSourceID));
      //Subscribers don't need their incoming frames pushed
      if (subscriber)
        return;

      queProcessorFuture = MediaExecutor.submit(new Runnable()
      {
        @Override
        public void run()
        {
          int sequence = 0;
          long timestamp = 0;
          //timer injects correct timestamp values for better accuracy of the feeding process
          final TimeStream2 timer = new TimeStream2(48000L);
          // The poll timeout is whole milliseconds per frame. A frame rate of 50 gives 20 ms, and
          // an unset rate gives 2 ms.
          final long interval = getFrameRate() > 0 ? (1000 / (int) getFrameRate()) : /*untimed*/ 2;

          long delta = 0;

          log.debug("{}: Started mixer pusher", pusherName);

          while (pusherStarted.get())
          {
            //pop and wait for timeout
            RawPacket packet;
            try
            {
              packet = reorderingPacketQue.poll(interval, TimeUnit.MILLISECONDS);

              if (packet != null)
              {
                // The key combines the sequence number with bits of the RTP timestamp, so packets
                // that share a sequence number but differ in those timestamp bits get distinct
                // keys in packetQue and processorQue.
                long sequenceLong = packet.getSequenceNumber() | (packet.getTimestamp() & 0x7F00) << 48; // convert unsigned int to long
                packetQue.add(sequenceLong);
                //queue for tag processor
                processorQue.put(sequenceLong, packet);
              }

              // in case of listen only mode
              if (subscriber)
                continue;

              if (packet != null)
              {
                queDepth.set(0);

                // The pre-increment advances the expected number before comparing. Because
                // sequence starts at 0, a first packet other than 1 is logged as a mismatch.
                if (packet.getSequenceNumber() != ++sequence)
                  log.debug("Seq# mismatch - expected: {} - received: {}", sequence, packet.getSequenceNumber());

                sequence = packet.getSequenceNumber();
                timestamp = timer.deltaScaled(packet.getTimestamp());
              }
              else
              {
                // if a return from poll is null than check amount of time since last packet
                if (delta > SILENCE_FILL_THRESHOLD && timestamp != 0)
                {
                  sequence++;
                  log.debug("silence fill {}", delta);
                }
              }

              //get the current time
              delta = System.currentTimeMillis() - wallClockLastinput;
              queDepth.set(reorderingPacketQue.size());
            }
            catch (InterruptedException e)
            {
              log.warn("Shutting down ingress/process");
              // Cancels this task's own future. The loop still runs until pusherStarted is
              // cleared.
              if (queProcessorFuture != null)
              {
                queProcessorFuture.cancel(true);
                queProcessorFuture = null;
              }
            }
          }

          log.debug("mixer loop ended for {}", pusherName);
        }
      });
    }
  }

  /**
   * Delegates dropped publisher packets to the base implementation.
   *
   * @param count the dropped count
   */
  @Override
  protected void onPublisherDropPackets(int count)
  {
    super.onPublisherDropPackets(count);

  }

  /**
   * Tells this <tt>MediaStream</tt> implementation to stop its internals and prepare
   * to be garbage collected.
   */
  @Override
  protected void stopInternal()
  {
    log.debug("stopInternal");
    super.stopInternal();
  }

  /**
   * Access to the packetized handler.
   *
   * @return the transfer handler of the first output stream of the device session
   */
  public BufferTransferHandler getAudioSink()
  {
    // Uses only the first output stream. It fails if the session is null or its output is not a
    // PushBufferDataSource.
    PushBufferStream pushStream = ((PushBufferDataSource) deviceSession.getOutputDataSource()).getStreams()[0];
    return getTransferHandler(pushStream);
  }

  /**
   * Invoked when the RTP connector encounters a socket error; only logs it.
   */
  @Override
  public void socketCatastrophe()
  {
    log.error("Socket Catastrophe");
  }

  public boolean isSubscriber()
  {
    return subscriber;
  }

  public void setSubscriber(boolean subscriber)
  {
    this.subscriber = subscriber;
  }
}// AudioMediaStreamImpl
