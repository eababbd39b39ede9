/*
 * Hands each newly created application or room scope to the owning plugin for setup, and when an
 * application scope is removed, unregisters its session and ping service handlers and takes its
 * web socket manager out of the web socket plugin, stopping it. Scopes of other types are only
 * logged, and removed room scopes get no cleanup here.
 */
package com.veldano.webrtc.plugin;

import com.veldano.webrtc.service.IRTCSessionService;

import org.red5.net.websocket.WebSocketPlugin;
import org.red5.net.websocket.WebSocketScopeManager;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.plugin.PluginRegistry;

/**
 * Scope event handler
 */
class ScopeEventListener implements IScopeListener {

    final WebRTCPlugin plugin;

    ScopeEventListener(WebRTCPlugin plugin) {
        this.plugin = plugin;
    }

    /** {@inheritDoc} */
    @Override
    public void notifyScopeCreated(IScope scope) {
        WebRTCPlugin.log.debug("Scope created: {}", scope);
        // Application is tested before room; a scope of any other type falls through both branches
        // and is only logged.
        if (scope.getType() == ScopeType.APPLICATION) {
            WebRTCPlugin.log.debug("Adding services to application scope: {}", scope);
            plugin.configureApplicationScope(scope);
        } else if (scope.getType() == ScopeType.ROOM) {
            plugin.configureRoomScope(scope);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void notifyScopeRemoved(IScope scope) {
        WebRTCPlugin.log.trace("Scope removed: {}", scope);
        // Only application scopes are torn down; the web socket plugin is fetched from the
        // registry by name, and when removeManager gives null nothing is stopped.
        if (scope.getType() == ScopeType.APPLICATION) {
            // remove session service
            scope.unregisterServiceHandler(IRTCSessionService.SERVICE_NAME);
            // remove ping service
            scope.unregisterServiceHandler("service.pinger");
            // obtain the installed web socket plugin
            WebSocketPlugin wsPlugin = (WebSocketPlugin) PluginRegistry.getPlugin("WebSocketPlugin");
            // get the scope web socket manager
            WebSocketScopeManager mgr = wsPlugin.removeManager(scope);
            // if not null then stop it
            if (mgr != null) {
                mgr.stop();
            }
        }
    }

}
