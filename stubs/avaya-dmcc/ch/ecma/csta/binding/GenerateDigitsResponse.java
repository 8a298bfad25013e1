// Stand-in for ch.ecma.csta.binding.GenerateDigitsResponse of Avaya's DMCC Java library: the answer to GenerateDigits.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GenerateDigitsResponse extends CastorObject {
}
