// Stand-in for cisco.cup.presence.soap.Login of the Presence Web Service SOAP client of Cisco's IM and Presence server (generated from
// Cisco's WSDL, served by no registry); only the members TCC's Cisco UCM adapter calls.
package cisco.cup.presence.soap;

public class Login {
    String username;
    String password;
    Boolean force;
    String appSessionId;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setForce(Boolean force) {
        this.force = force;
    }

    public void setAppSessionId(String appSessionId) {
        this.appSessionId = appSessionId;
    }
}
