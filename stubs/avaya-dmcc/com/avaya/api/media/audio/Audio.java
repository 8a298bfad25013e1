// Stand-in for com.avaya.api.media.audio.Audio of Avaya's DMCC Java library: the audio of a registered station.
package com.avaya.api.media.audio;

public interface Audio {
    void cleanup();
}
