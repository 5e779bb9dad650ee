/*
 * Holds one track for lists, playback and playlists: artist, title, a remote url, a local file
 * path in patch, an image and a source type. Gson stores playlists from these fields by name, so
 * renaming a field stops playlists already saved from reading back into it.
 */
package com.norvetro.player.models;

import android.text.TextUtils;

import java.io.Serializable;

public class Song implements Serializable {

    public long id;
    public String title;
    public String artistName;
    /**
     * The local file path, which getTrackId falls back to when url is empty.
     */
    public String patch;
    private String url;
    private String image;
    /**
     * Only the value "vk" means anything in this class, through isVk.
     */
    private String type;

    /**
     * The no-argument form leaves every field null and id at 0.
     */
    public Song() {
    }

    public Song(String artistName, String title, String url, String type) {
        this.artistName = artistName;
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getType() {
        return type;
    }

    public boolean isVk() {
        return "vk".equals(type);
    }

    /**
     * A VK song that VK gives no url for can't be played.
     */
    public boolean isDisable() {
        return isVk() && TextUtils.isEmpty(url);
    }

    /**
     * What a playlist keys the song by: its url, or its file when it has none.
     */
    public String getTrackId() {
        return TextUtils.isEmpty(url) ? patch : url;
    }
}
