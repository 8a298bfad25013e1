// Stand-in for com.avaya.csta.binding.EnteredDigitsEvent of Avaya's DMCC Java library: entered digits event (the
// stand-in sends none).
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class EnteredDigitsEvent extends CastorObject {
}
