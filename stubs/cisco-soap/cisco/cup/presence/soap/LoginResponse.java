// Stand-in for cisco.cup.presence.soap.LoginResponse of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public class LoginResponse {
    Success success;

    public Success getSuccess() {
        return success;
    }

    public static class Success {
        String sessionKey;

        public String getSessionKey() {
            return sessionKey;
        }
    }
}
