/*
 * Shows a search field above TopFragment's song list. getFragment builds the search URL from the
 * query, adding the "artist/" segment when artist is 1. It keeps the raw query in the arguments to
 * prefill the field. Submitting non-blank text calls MainActivity.showSearch with artist 0 rather
 * than reloading this fragment. load skips the fetch while the query is empty.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvetro.player.activities.MainActivity;

/**
 * Songs found by name, or by artist, under a search field.
 */
public class SearchFragment extends TopFragment {

    public static SearchFragment getFragment(int artist, String query) {
        // For example, artist 1 and query "abc" give a path ending in "search/artist/abc". The
        // query is not URL-encoded here.
        String url = "https://muzofond.fm/search/" + (artist == 1 ? "artist/" : "") + query;
        SearchFragment fragment = withArgument(new SearchFragment(), url);
        // Added after withArgument, which replaces the arguments bundle, so "query" sits beside
        // "argument".
        fragment.getArguments().putString("query", query);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText searchField = new EditText(getActivity());
        searchField.setHint("Поиск");
        searchField.setSingleLine();
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setText(getArguments().getString("query"));
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = searchField.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    ((MainActivity) getActivity()).showSearch(text, 0);
                }
                // Returns true for every action, so the field consumes the event even when the
                // text is blank.
                return true;
            }
        });
        layout.addView(searchField);
        // super builds the song list, which is added below the field, and super also calls load.
        layout.addView(super.onCreateView(inflater, layout, savedInstanceState));
        return layout;
    }

    @Override
    protected void load(String url) {
        // A null or empty query leaves the list empty rather than requesting a search with no
        // terms.
        if (!TextUtils.isEmpty(getArguments().getString("query"))) {
            super.load(url);
        }
    }
}
