// Stand-in for the MyID3 library (not served).
package org.cmc.music.metadata;

public interface IMusicMetadata {

    String getArtist();

    String getSongTitle();
}
