/*
 * Parses the HTML string passed as the first parameter with Jsoup on the AsyncTask background
 * thread. It returns one Tag for each a.tag link, holding the link text and the href. A null page
 * gives an empty list. The constructor ignores the activity it is given.
 */
package com.norvetro.player.classes;

import android.app.Activity;
import android.os.AsyncTask;

import com.norvetro.player.models.Tag;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the genres of the tag page: each {@code <a class="tag" href="URL">Name</a>}.
 */
public class TaskParseTags extends AsyncTask<String, Void, List<Tag>> {

    public TaskParseTags(Activity activity) {
    }

    @Override
    protected List<Tag> doInBackground(String... docs) {
        List<Tag> tags = new ArrayList<>();
        if (docs[0] != null) {
            for (Element link : Jsoup.parse(docs[0]).select("a.tag")) {
                // The href is kept as written. Relative links are not resolved, because the page
                // is parsed without a base URI.
                tags.add(new Tag(link.text(), link.attr("href")));
            }
        }
        return tags;
    }
}
