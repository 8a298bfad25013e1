package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

/**
 * Put in the event queue to stop the PSEventProcessor.
 */
public class PSProcessorStopEvent extends PSEvent {
}
