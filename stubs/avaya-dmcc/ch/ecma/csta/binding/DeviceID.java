// Stand-in for ch.ecma.csta.binding.DeviceID of Avaya's DMCC Java library: a device, written
// "extension:switch:address:instance" (an outside number may be just the number).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class DeviceID extends CastorObject {
    private String content;
    private TypeOfNumber typeOfNumber = TypeOfNumber.OTHER;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public TypeOfNumber getTypeOfNumber() { return typeOfNumber; }
    public void setTypeOfNumber(TypeOfNumber typeOfNumber) { this.typeOfNumber = typeOfNumber; }

    public String getExtension() { return part(0, content); }
    public String getAddress() { return part(2, ""); }
    public String getDeviceInstance() { return part(3, "0"); }

    private String part(int index, String missing) {
        String[] parts = content == null ? new String[0] : content.split(":", -1);
        return index < parts.length ? parts[index] : missing;
    }

    @Override
    public String toString() { return content; }

    /** The kind of number of a device; 17 is a station of the switch. */
    public static class TypeOfNumber implements java.io.Serializable {
        public static final TypeOfNumber OTHER = new TypeOfNumber(0, "other");
        public static final TypeOfNumber STATION = new TypeOfNumber(17, "station");
        private final int type;
        private final String name;

        private TypeOfNumber(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() { return type; }

        @Override
        public String toString() { return name; }
    }
}
