// Stand-in for cisco.cup.presence.soap.GetPresenceStatusType of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public enum GetPresenceStatusType {
    AVAILABLE("Available"),
    BUSY("Busy"),
    DND("DND"),
    AWAY("Away"),
    UNAVAILABLE("Unavailable"),
    VACATION("Vacation");

    private final String value;

    GetPresenceStatusType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static GetPresenceStatusType fromValue(String value) {
        for (GetPresenceStatusType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
