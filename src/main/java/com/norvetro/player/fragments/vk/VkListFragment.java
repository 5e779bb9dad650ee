/*
 * Lists a VK user's audio. load first sets the adapter's VK click listener, then builds the
 * audio.get request from the stored token and the optional owner id, and fills the adapter from
 * the JSON answer. Retrofit calls back later, after load has returned. A tap plays only the tapped
 * song. Download starts DownloadService and at once records the song's future file path before the
 * adapter is told to redraw.
 */
package com.norvetro.player.fragments.vk;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.norvetro.player.App;
import com.norvetro.player.DownloadService;
import com.norvetro.player.adapters.SongsListAdapter;
import com.norvetro.player.fragments.TopFragment;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The VK music of the signed-in user, or of the friend whose id is given.
 */
public class VkListFragment extends TopFragment {

    public static VkListFragment getFragment(String ownerId) {
        return withArgument(new VkListFragment(), ownerId);
    }

    @Override
    protected void load(String ownerId) {
        adapter.setListener(new SongsListAdapter.VkClickListener() {
            @Override
            public void onDownload(Song song) {
                getActivity().startService(new Intent(getActivity(), DownloadService.class)
                        .putExtra("artist", song.getArtistName())
                        .putExtra("name", song.getTitle())
                        .putExtra("url", song.getUrl()));
                // The path is set before the download has finished, from the same title-based name
                // that Utils.getTrackFile gives, so two songs with the same title point at one
                // file.
                song.setPatch(Utils.getTrackFile(getActivity(), song.getTitle()).getAbsolutePath());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPlay(Song song, int position) {
                // Passes a one-song array starting at index 0, so the queue holds just the tapped
                // song.
                adapter.playAll(getActivity(), new Song[]{song}, 0, -1, PlayerUtils.IdType.NA, false, song, false);
            }
        });
        // With a null ownerId the owner_id parameter is left off entirely; a missing vk_token
        // preference still sends the parameter, with an empty value.
        String url = "https://api.vk.com/method/audio.get?access_token="
                + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("vk_token", "") + "&v=5.95"
                + (ownerId == null ? "" : "&owner_id=" + ownerId);
        // getSearchAudio also adds page=0 as a query parameter to this full url.
        App.getRetrofitApi().getSearchAudio(url, 0).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                List<Song> songs = new ArrayList<>();
                try {
                    // String.valueOf turns a null body, as on an error status, into the text
                    // "null". That text fails to parse and ends in the catch, the same as an
                    // answer with no response object.
                    JSONArray items = new JSONObject(String.valueOf(response.body())).getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        // artist and title are required, so an item missing either throws and
                        // stops the loop, keeping only the songs read before it. url is optional
                        // and becomes "" when absent, which makes a VK song disabled.
                        Song song = new Song(item.getString("artist"), item.getString("title"), item.optString("url"), "vk");
                        song.setId(item.getLong("id"));
                        songs.add(song);
                    }
                } catch (JSONException e) {
                    // An error answer (no token, or a bad one) leaves the list empty.
                }
                // This runs after the catch too, so the adapter is replaced even on a parse error,
                // with the partial or empty list.
                adapter.updateDataSet(songs);
            }

            // A network failure leaves the adapter's current rows in place.
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }
}
