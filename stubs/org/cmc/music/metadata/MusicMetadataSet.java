// Stand-in for the MyID3 library (not served): the tags of an mp3 file, read by mp3agic.
package org.cmc.music.metadata;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.Mp3File;

public class MusicMetadataSet {

    private final Mp3File file;

    public MusicMetadataSet(Mp3File file) {
        this.file = file;
    }

    public IMusicMetadata getSimplified() {
        final ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
        return new IMusicMetadata() {
            @Override
            public String getArtist() {
                return tag.getArtist();
            }

            @Override
            public String getSongTitle() {
                return tag.getTitle();
            }
        };
    }
}
