package com.veldano.override;

/**
 * A subscriber that a side stream feeds.
 */
public interface ISideStreamSubscriber {

}
