// Stand-in for com.avaya.cmapi.ServiceProviderListener of Avaya's DMCC Java library: told when the connection or
// the session with the AES server is lost (the in-process stand-in has no connection to lose and sends none).
package com.avaya.cmapi;

import com.avaya.cmapi.evt.ServerConnectionDownEvent;
import com.avaya.cmapi.evt.ServerSessionNotActiveEvent;
import com.avaya.cmapi.evt.ServerSessionTerminatedEvent;

public interface ServiceProviderListener {
    void serverConnectionDown(ServerConnectionDownEvent event);

    void serverSessionNotActive(ServerSessionNotActiveEvent event);

    void serverSessionTerminated(ServerSessionTerminatedEvent event);
}
