package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

/**
 * Makes the side stream of one kind for a broadcast stream; null when none is wanted.
 */
public interface SideStreamFactory {

	ISideStream create(IScope parent, String name, ProStream pro) throws Exception;

}
