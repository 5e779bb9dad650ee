/*
 * A Gson model of a users.get answer: a list of entries, each with a first name, a last name and a
 * photo url. The fields are filled by name from the JSON, so they keep the keys' underscores, and
 * a renamed field would stay null.
 */
package com.norvetro.player.rest;

import java.util.List;

/**
 * Answer of VK's users.get.
 */
public class GetUser {

    private List<Response> response;

    public List<Response> getResponse() {
        return response;
    }

    public static class Response {
        private String first_name;
        private String last_name;
        private String photo_200_orig;

        public String getFirst_name() {
            return first_name;
        }

        public String getLast_name() {
            return last_name;
        }

        public String getPhoto_200_orig() {
            return photo_200_orig;
        }
    }
}
