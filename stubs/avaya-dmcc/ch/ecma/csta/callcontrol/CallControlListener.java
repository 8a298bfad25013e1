// Stand-in for ch.ecma.csta.callcontrol.CallControlListener of Avaya's DMCC Java library: receives the call control
// events of a monitored station (added with MonitoringServices.addCallControlListener).
package ch.ecma.csta.callcontrol;

import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.TransferedEvent;

/**
 * Has fewer callbacks than the DMCC interface, which also has failed, diverted and queued events,
 * among others.
 */
public interface CallControlListener {
    void serviceInitiated(ServiceInitiatedEvent event);

    void originated(OriginatedEvent event);

    void delivered(DeliveredEvent event);

    void networkReached(NetworkReachedEvent event);

    void established(EstablishedEvent event);

    void held(HeldEvent event);

    void retrieved(RetrievedEvent event);

    void connectionCleared(ConnectionClearedEvent event);

    void callCleared(CallClearedEvent event);

    void transferred(TransferedEvent event);

    void conferenced(ConferencedEvent event);
}
