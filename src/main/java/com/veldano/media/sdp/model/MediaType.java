package com.veldano.media.sdp.model;

/**
 * The media of an SDP m= line.
 */
public enum MediaType {

	audio, video, application;

}
