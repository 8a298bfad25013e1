package com.evbenex.tcc.phonesystem.ipcbluewave.session;

/**
 * The logon session of the web API user that TCC signs in to Bluewave with; its session id goes with every request.
 */
public class User {

    private final String login;
    private final String clientType;
    private final String sessionId;

    public User(String login, String clientType, String sessionId) {
        this.login = login;
        this.clientType = clientType;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return "User{login='" + login + "', clientType='" + clientType + "'}";
    }
}
