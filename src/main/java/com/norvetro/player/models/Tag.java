/*
 * A named tag page whose name and url are fixed at construction; the id is set afterwards and has
 * no getter here.
 */
package com.norvetro.player.models;

public class Tag {

    private final String name;
    private final String url;
    private int id;

    public Tag(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
