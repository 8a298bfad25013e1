// Stand-in for com.avaya.csta.binding.types.WorkMode of Avaya's DMCC Java library: the work mode of a not-ready agent
// (AUX work, with a reason code).
package com.avaya.csta.binding.types;

public enum WorkMode {
    AUXWORK
}
