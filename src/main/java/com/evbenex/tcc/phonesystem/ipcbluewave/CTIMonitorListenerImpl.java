package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ipcbluewave.line.LineStatusHolder;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti.CTIMonitorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to the CTI monitor events of one extension of a user: keeps the line appearance busy or free in the
 * {@link LineStatusHolder} and passes the call event on to TCC.
 */
public class CTIMonitorListenerImpl implements CTIMonitorListener {
    private static final Logger logger = LoggerFactory.getLogger(CTIMonitorListenerImpl.class);

    private final PSEventListener psEventListener;
    private final BlueWaveCTIMonitorEventConverter converter;

    public CTIMonitorListenerImpl(PSEventListener psEventListener, BlueWaveCTIMonitorEventConverter converter) {
        this.psEventListener = psEventListener;
        this.converter = converter;
    }

    @Override
    public void onCallEvent(BlueWaveCall call) {
        converter.convert(call).ifPresent(callEvent -> {
            boolean busy = callEvent.getStatus() != CallEvent.PSCallStatus.Hangup;
            LineStatusHolder.INSTANCE.setLineBusy(call.getAor(), call.getLineAppearance(), busy);
            logger.info("Call event for extension {}: {}", converter.getExtension().getNumber(), call);
            psEventListener.handleEvent(callEvent);
        });
    }
}
