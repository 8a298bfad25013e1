// Stand-in for ch.ecma.csta.CastorObject of Avaya's DMCC Java library: the base of the CSTA requests, answers and
// events (marshalled to XML by the real library; here plain serializable beans).
package ch.ecma.csta;

import java.io.Serializable;

public abstract class CastorObject implements Serializable {
}
