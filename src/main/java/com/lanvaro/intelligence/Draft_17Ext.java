/*
 * Extends the Draft_17 WebSocket handshake so each client handshake request carries the Cookie
 * header given at construction.
 */
package com.lanvaro.intelligence;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ClientHandshakeBuilder;

public class Draft_17Ext extends Draft_17 {

    private String cookieStr;

    public Draft_17Ext(String cookieStr) {
        super();
        this.cookieStr = cookieStr;
    }

    @Override
    public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
        super.postProcessHandshakeRequestAsClient(request);

        // Runs after the base draft has added its standard headers, so the cookie goes on top of
        // them.
        request.put("Cookie", this.cookieStr);
        return request;
    }

    @Override
    public Draft copyInstance() {
        // The copy keeps cookieStr, so a draft copied for a new connection still sends the Cookie
        // header.
        return new Draft_17Ext(cookieStr);
    }
}
