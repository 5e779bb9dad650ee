/*
 * Lists the signed-in user's friends. names and ids are parallel lists, so index i in both refers
 * to the same friend. onCreateView clears both, shows a list backed by names at once, and asks for
 * friends.get asynchronously through getSearchAudio, whose answer is the raw body string. The
 * callback runs on the main thread through App's executor, fills both lists and notifies the
 * adapter. A tap opens VkListFragment with that friend's id.
 */
package com.norvetro.player.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norvetro.player.App;
import com.norvetro.player.fragments.vk.VkListFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The VK friends of the signed-in user; a tap shows that friend's music.
 */
public class FriendsFolderFragment extends TopFragment {

    private final List<String> names = new ArrayList<>();
    private final List<String> ids = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        names.clear();
        ids.clear();
        final ListView listView = createFolderList(names);
        // The token is empty when the user is not signed in. The request is still sent, and the
        // error answer is handled below.
        String url = "https://api.vk.com/method/friends.get?fields=first_name,last_name&access_token="
                + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vk_token", "") + "&v=5.95";
        App.getRetrofitApi().getSearchAudio(url, 0).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // String.valueOf turns a null body into "null". That fails to parse and lands
                    // in the catch, so the list stays empty instead of throwing.
                    JSONArray items = new JSONObject(String.valueOf(response.body())).getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        names.add(item.getString("first_name") + " " + item.getString("last_name"));
                        // The id is read as a string because it becomes a fragment argument.
                        // getString converts a JSON number to text.
                        ids.add(item.getString("id"));
                    }
                } catch (JSONException e) {
                    // An error answer (no token, or a bad one) leaves the list empty.
                }
                ((ArrayAdapter) listView.getAdapter()).notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
        return listView;
    }

    @Override
    protected Fragment folder(int position) {
        // The position comes from the list view over names, so it indexes the same friend in ids.
        return VkListFragment.getFragment(ids.get(position));
    }
}
