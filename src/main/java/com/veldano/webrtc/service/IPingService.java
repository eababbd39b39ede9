package com.veldano.webrtc.service;

/**
 * The ping service / consumer interface.
 */
public interface IPingService {

    /**
     * Lifecycle pair: start begins the ping service and stop ends it.
     */
    void start();

    void stop();

}
