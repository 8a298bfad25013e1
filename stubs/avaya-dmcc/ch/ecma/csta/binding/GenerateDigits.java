// Stand-in for ch.ecma.csta.binding.GenerateDigits of Avaya's DMCC Java library: the GenerateDigits (DTMF) request.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GenerateDigits extends CastorObject {
    private ConnectionID connectionToSendDigits;
    private String charactersToSend;
    private long toneDuration;
    private long pauseDuration;

    public ConnectionID getConnectionToSendDigits() { return connectionToSendDigits; }
    public void setConnectionToSendDigits(ConnectionID connectionToSendDigits) {
        this.connectionToSendDigits = connectionToSendDigits;
    }
    public String getCharactersToSend() { return charactersToSend; }
    public void setCharactersToSend(String charactersToSend) { this.charactersToSend = charactersToSend; }
    public long getToneDuration() { return toneDuration; }
    public void setToneDuration(long toneDuration) { this.toneDuration = toneDuration; }
    public long getPauseDuration() { return pauseDuration; }
    public void setPauseDuration(long pauseDuration) { this.pauseDuration = pauseDuration; }
}
