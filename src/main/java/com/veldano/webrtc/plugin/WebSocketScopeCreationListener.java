package com.veldano.webrtc.plugin;

import com.veldano.webrtc.util.WebSocketUtils;

import org.red5.net.websocket.WebSocketScope;
import org.red5.net.websocket.listener.IWebSocketScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.util.ScopeUtils;

/**
 * Takes action whenever a web socket scope is created.
 * 
 */
class WebSocketScopeCreationListener implements IWebSocketScopeListener {
    final WebRTCPlugin plugin;

    WebSocketScopeCreationListener(WebRTCPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * When the web socket scope is created we take action and add services to the
     * given scope.
     *
     * {@inheritDoc}
     */
    @Override
    public void scopeCreated(WebSocketScope scope) {
        WebRTCPlugin.log.info("Websocket scope created for path: {}", scope.getPath());
        // does the scope exist?
        IScope existingScope = scope.getScope();
        // A web socket scope already bound to a server scope is configured by that scope's type.
        // Types other than application and room are left alone.
        if (existingScope != null) {
            switch (existingScope.getType()) {
                case APPLICATION:
                    plugin.configureApplicationScope(existingScope);
                    break;
                case ROOM:
                    plugin.configureRoomScope(existingScope);
                    break;
                default:
                    break;
            }
        } else {
            // get the app name from the path
            final String appName = WebSocketUtils.getAppName(scope);
            WebRTCPlugin.log.debug("Setting up websockets for app: {}", appName);
            // Without a bound scope, the application is looked up by name in the global scope. The
            // room, if any, is then found or created under it.
            final IScope app = (IScope) plugin.globalScope.getBasicScope(ScopeType.APPLICATION, appName);

            if (WebSocketUtils.isRoomPath(scope)) {
                // The room path is made relative to the application by dropping the app name.
                final String path = WebSocketUtils.removeAppName(scope);
                IScope roomScope = ScopeUtils.resolveScope(app, path);
                // if it was resolved it was not null
                if (roomScope != null) {
                    WebRTCPlugin.log.trace("Found room scope: {}", roomScope);
                    plugin.configureRoomScope(roomScope);
                } else {
                    WebRTCPlugin.log.trace("Creating room scope in: {} for: {}", app, scope);
                    // When creation returns false no lookup is made, roomScope stays null and the
                    // failure is logged below.
                    if (app.createChildScope(path)) {
                        roomScope = ScopeUtils.resolveScope(app, scope.getPath());
                        // if it was resolved it was not null
                        if (roomScope != null) {
                            WebRTCPlugin.log.trace("Created room scope: {}", roomScope);
                            plugin.configureRoomScope(roomScope);
                        } else {
                            // null out due to failure
                            roomScope = null;
                        }
                    }
                }
                // Reached with null both when creation failed and when the new scope could not be
                // resolved.
                if (roomScope == null) {
                    WebRTCPlugin.log.debug("Scope creation failed for path: {}", scope.getPath());
                }
            } else {
                // Non-room paths configure the application scope itself.
                plugin.configureApplicationScope(app);
            }
        }
    }

}
