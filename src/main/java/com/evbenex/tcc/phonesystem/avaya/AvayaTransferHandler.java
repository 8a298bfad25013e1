/*
 * Picks the two calls that a consultation transfer or conference needs at one station and turns
 * each into a connection ID of that station's device. processTransfer must run first: it fills
 * activeConnection and heldConnection for the getters, and both stay null until it succeeds.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.LocalDeviceID;

import com.evbenex.tcc.TccException;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;
import com.evbenex.tcc.tfcloud.Ccm.Extension;

/**
 * Finds the two connections of a station that a consultation transfer or conference joins: the held call (the
 * one the consultation was made from) and the active consultation call to the other extension.
 */
public class AvayaTransferHandler {
    private final AvayaStation station;
    private final AvayaCall callHandle;
    private final Extension extension;
    private final Extension extensionToConsult;
    private ConnectionID activeConnection;
    private ConnectionID heldConnection;

    public AvayaTransferHandler(AvayaStation station, AvayaCall callHandle, Extension extension,
            Extension extensionToConsult) {
        this.station = station;
        this.callHandle = callHandle;
        this.extension = extension;
        this.extensionToConsult = extensionToConsult;
    }

    public void processTransfer() throws TccException {
        // The consultation call is the station's first call whose called or active parties include
        // the consulted number; the held call is looked up by the call ID of the handle.
        AvayaCall consultCall = station.getCallBasedOnExtension(extensionToConsult.getNumber());
        AvayaCall heldCall = station.getCall(callHandle.getCallID());
        // When the handle's call is gone, or resolves to the consultation call itself, the parent
        // call recorded on the consultation call is used as the held call instead.
        if (consultCall != null && (heldCall == null || heldCall == consultCall)) {
            heldCall = consultCall.getParentCallToBeRemovedAfterHandover();
        }
        // If either call is still missing, this throws TENFOLD_CALL_NOT_FOUND and leaves both
        // connection fields as they were.
        if (consultCall == null || heldCall == null) {
            throw new TccException("No held call and consultation call to " + extensionToConsult.getNumber()
                    + " at extension " + extension.getNumber(), TccException.ErrorCode.TENFOLD_CALL_NOT_FOUND);
        }
        activeConnection = ownConnection(consultCall);
        heldConnection = ownConnection(heldCall);
    }

    /**
     * Pairs the call's ID with a new LocalDeviceID that carries the station device's content, so
     * each connection names this station's own leg of the call.
     */
    private ConnectionID ownConnection(AvayaCall call) {
        LocalDeviceID device = new LocalDeviceID();
        device.setContent(station.getDeviceID().getContent());
        ConnectionID connection = new ConnectionID();
        connection.setCallID(call.getCallID());
        connection.setDeviceID(device);
        return connection;
    }

    public ConnectionID getActiveConnection() {
        return activeConnection;
    }

    public ConnectionID getHeldConnection() {
        return heldConnection;
    }
}
