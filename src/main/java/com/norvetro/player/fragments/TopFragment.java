/*
 * The base class of the song screens. The argument string is stored under "argument" by
 * withArgument. onCreateView creates a RecyclerView, calls createAdapter, then load(argument). By
 * default load fetches the page through getSearchAudio, hands the response headers to the adapter
 * and fills the rows with parseSongs. Subclasses override createAdapter, override load for local
 * sources, or use createFolderList together with folder to show a list of names that pushes a
 * child screen.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvetro.player.App;
import com.norvetro.player.R;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.models.Song;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The songs of a song list page, one {@code <div class="song" data-url="URL">} a row with its
 * artist and title spans. The other song screens load their rows in their own way.
 */
public class TopFragment extends Fragment {

    protected SongsListAdapter adapter;

    public static TopFragment getFragment(String url) {
        return withArgument(new TopFragment(), url);
    }

    /**
     * Generic, so callers get their own subclass back. It sets a new arguments bundle, so extra
     * keys must be added afterwards.
     */
    protected static <T extends Fragment> T withArgument(T fragment, String argument) {
        Bundle bundle = new Bundle();
        bundle.putString("argument", argument);
        fragment.setArguments(bundle);
        return fragment;
    }

    protected String getArgument() {
        // Returns null when the fragment was created without arguments, which PlaylistFragment
        // uses to pick its list mode.
        return getArguments() == null ? null : getArguments().getString("argument");
    }

    protected SongsListAdapter createAdapter() {
        return new SongsListAdapter((AppCompatActivity) getActivity(), false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created before load because load and its callback write to it.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        load(getArgument());
        return recyclerView;
    }

    protected void load(final String url) {
        App.getRetrofitApi().getSearchAudio(url, 0).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit gives a null body for non-2xx answers, so those leave the list
                // unchanged.
                if (response.body() != null) {
                    // The headers are set before the rows, so they are already present when the
                    // new rows bind.
                    adapter.setHeaders(response.headers());
                    adapter.updateDataSet(parseSongs(response.body(), url));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }

    /**
     * The rows of a song list page; each song is typed by the page's site.
     */
    static List<Song> parseSongs(String page, String url) {
        // url must be absolute. HttpUrl.parse returns null otherwise, and this line then fails.
        String host = HttpUrl.parse(url).host();
        // For example, host "x1.fm" gives "x1", while any host starting with "minus" gives
        // "minus".
        String type = host.startsWith("minus") ? "minus" : host.substring(0, host.indexOf('.'));
        List<Song> songs = new ArrayList<>();
        for (Element row : Jsoup.parse(page).select("div.song")) {
            // Each field is looked up inside its own row. A missing span gives an empty string,
            // and a missing data-url gives an empty url.
            songs.add(new Song(row.select(".artist").text(), row.select(".title").text(), row.attr("data-url"), type));
        }
        return songs;
    }

    /**
     * A list of names for the folder screens; a tap opens folder(position) on the back stack.
     */
    protected ListView createFolderList(List<String> names) {
        ListView listView = new ListView(getActivity());
        // The adapter wraps the names list itself, so later additions show after
        // notifyDataSetChanged, as FriendsFolderFragment does.
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses replace with addToBackStack, so Back returns to this list.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, folder(position))
                        .addToBackStack(null)
                        .commit();
            }
        });
        return listView;
    }

    /**
     * The default returns null. Subclasses that call createFolderList supply the fragment to open.
     */
    protected Fragment folder(int position) {
        return null;
    }
}
