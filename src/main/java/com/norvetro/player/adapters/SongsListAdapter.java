package com.norvetro.player.adapters;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.afollestad.appthemeengine.Config;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norvetro.player.App;
import com.norvetro.player.DownloadService;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.activities.MainActivity;
import com.norvetro.player.dialogs.AddPlaylistDialog;
import com.norvetro.player.models.Song;
import com.norvetro.player.utils.Helpers;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;
import com.norvetro.player.widgets.BubbleTextGetter;
import com.norvetro.player.widgets.MusicVisualizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * SongsListAdapter for Songs
 */
public class SongsListAdapter extends BaseSongAdapter<SongsListAdapter.ItemHolder> implements BubbleTextGetter {

    private boolean animate;
    private VkClickListener listener;
    /**
     * Response headers whose cookie values are joined into the cookie sent with z1 and minus
     * downloads; those branches loop over it directly, so it must be set before a download of
     * those types is picked.
     */
    private Headers headers;

    public VkClickListener getListener() {
        return listener;
    }
    private AppCompatActivity mContext;
    private int lastPosition = -1;
    /**
     * Array copy of arraylist taken in updateDataSet, passed whole to playAll by non-VK row clicks
     * so the queue holds every row.
     */
    private Song[] songs;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private boolean isPlaylist;
    /**
     * When false, onBindViewHolder sets no row click listener at all, leaving only the popup menu
     * button active for the row.
     */
    private boolean expand = true;
    private String playlistId;
    /**
     * Theme key read once in the constructor and passed to every Config color lookup in
     * onBindViewHolder.
     */
    private String ateKey;

    public void setListener(VkClickListener listener) {
        this.listener = listener;
    }

    public Headers getHeaders() {
        return headers;
    }

    public void setHeaders(Headers headers) {
        this.headers = headers;
    }

    /**
     * Callback for VK songs that cannot be played or downloaded from their stored URL; position is
     * the bound adapter position of the clicked row.
     */
    public interface VkClickListener{
        void onDownload(Song song);
        void onPlay(Song song, int position);
    }

    /**
     * Backing list for all rows; getItemCount, getSongs and the bubble text read it, and
     * updateDataSet replaces it by reference.
     */
    private List<Song> arraylist = new ArrayList<>();

    /**
     * isPlaylist decides which playlist items the popup menu shows; the theme key is fixed here
     * for the adapter's lifetime.
     */
    public SongsListAdapter(AppCompatActivity context, boolean isPlaylist) {
        this.mContext = context;
        this.isPlaylist = isPlaylist;
        ateKey = Helpers.getATEKey(context);
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same item layout whatever viewType is passed.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_song, parent, false);
        return new ItemHolder(v);
    }

    public void setExpand(boolean expand) {
        this.expand = expand;
    }

    /**
     * Binds in three steps: text and art, then highlight state from the player, then the click
     * listener chosen by expand and the song's VK and disabled flags, then the popup menu handler.
     */
    @Override
    public void onBindViewHolder(final ItemHolder cell, final int position) {
        final Song localItem = arraylist.get(position);
        imageLoader.displayImage(localItem.getImage(), cell.albumArt, Utils.getOptions(R.mipmap.music_note_white));
        cell.title.setText(localItem.title);
        cell.artist.setText(localItem.artistName);
        cell.artist.setTextColor(Config.textColorSecondary(mContext, ateKey));
        // An empty patch means the song has no local file path, so the download icon is hidden and
        // the current track is matched by URL instead of by path.
        if (TextUtils.isEmpty(localItem.getPatch())){
            cell.itemDownload.setVisibility(View.GONE);
            if (MusicPlayer.getCurrentAudioUrl().contains(localItem.getUrl())) {
                cell.title.setTextColor(Config.accentColor(mContext, ateKey));
                if (MusicPlayer.isPlaying()) {
                    cell.visualizer.setColor(Config.accentColor(mContext, ateKey));
                    cell.visualizer.setVisibility(View.VISIBLE);
                } else {
                    cell.visualizer.setVisibility(View.GONE);
                }

            } else {
                cell.visualizer.setVisibility(View.GONE);

                cell.title.setTextColor(Config.textColorPrimary(mContext, ateKey));
            }
        }else {
            // The player's track patch is checked for emptiness first so contains is only called
            // on a non-empty string; downloaded songs always show the download icon view in both
            // branches.
            if (!TextUtils.isEmpty(MusicPlayer.getTrackPatch()) && MusicPlayer.getTrackPatch().contains(localItem.getPatch())){
                cell.itemDownload.setVisibility(View.VISIBLE);
                cell.title.setTextColor(Config.accentColor(mContext, ateKey));
                if (MusicPlayer.isPlaying()) {
                    cell.visualizer.setColor(Config.accentColor(mContext, ateKey));
                    cell.visualizer.setVisibility(View.VISIBLE);
                } else {
                    cell.visualizer.setVisibility(View.GONE);
                }
            }else {
                cell.itemDownload.setVisibility(View.VISIBLE);
                cell.visualizer.setVisibility(View.GONE);
                cell.title.setTextColor(Config.textColorPrimary(mContext, ateKey));
            }
        }

        if (expand){
            // VK rows get a click listener only when enabled; the disabled check that follows then
            // clears any listener left from a recycled bind.
            if (localItem.isVk()) {
                if (!localItem.isDisable()) {
                    cell.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A song with a local path is played alone as a one-song queue
                            // starting at index 0, not as part of the list.
                            if (!TextUtils.isEmpty(localItem.getPatch())) {
                                Song[] songs = new Song[1];
                                songs[0] = localItem;
                                playAll(mContext, songs, 0, -1, PlayerUtils.IdType.NA, false, localItem, false);
                            } else {
                                // An https URL can be played directly as a one-song queue; any
                                // other URL is passed to the listener with the row position to be
                                // resolved first.
                                if (localItem.getUrl().contains("https://")) {
                                    Song[] songs = new Song[1];
                                    songs[0] = localItem;
                                    playAll(mContext, songs, 0, -1, PlayerUtils.IdType.NA, false, localItem, false);
                                }else {
                                    listener.onPlay(localItem, position);
                                }
                            }
                        }
                    });
                }
                // Disabled VK rows drop the click listener of an earlier bind and are drawn in the
                // dimmed selectable color.
                if (localItem.isDisable()){
                    cell.itemView.setOnClickListener(null);
                    cell.title.setTextColor(mContext.getResources().getColor(R.color.colorSelectableItemWhite));
                    cell.artist.setTextColor(mContext.getResources().getColor(R.color.colorSelectableItemWhite));
                }

            }else {
                cell.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Non-VK rows play the whole songs snapshot built in updateDataSet,
                        // starting at this row's position.
                        playAll(mContext, songs, position, -1, PlayerUtils.IdType.NA, false, localItem, false);
                    }
                });
            }

        }

        // The menu is built on every click, so item visibility always reflects the song's current
        // patch and URL at that moment.
        cell.popupMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                PopupMenu popup = new PopupMenu(mContext, v);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.popup_song_share:
                                PlayerUtils.shareTrack(mContext,localItem.id);
                                break;
                            case R.id.popup_song_delete:
                                // The dialog receives this adapter and the row position along with
                                // the title and file path of the song.
                                PlayerUtils.showDeleteDialog(mContext, localItem.title, localItem.patch, SongsListAdapter.this, position);
                                break;
                            case R.id.popup_name:
                                MainActivity.showSearchActivity(mContext, localItem.getTitle(), 0);
                                break;
                            case R.id.popup_artist:
                                MainActivity.showSearchActivity(mContext, localItem.getArtistName(), 1);
                                break;
                            case R.id.popup_add_playlist:
                                AddPlaylistDialog.newInstance(localItem).show(mContext.getSupportFragmentManager(), "ADD_PLAYLIST");
                                break;
                            case R.id.popup_remove_playlist:
                                // Removal uses the playlistId set through setPlaylistId, which
                                // stays null if it was never set.
                                PlayerUtils.removeFromPlaylist(mContext, localItem.getTrackId(), playlistId);
                                break;
                            case R.id.popup_edit:
                                PlayerUtils.shareTrackToEdit(mContext, localItem.patch, false);
                                break;
                            case R.id.popup_download:
                                // Each download branch fills this intent with artist and name plus
                                // a url, and for z1 and minus a cookie, before starting
                                // DownloadService.
                                Intent intent = new Intent(mContext, DownloadService.class);
                                Map<String, String> headers = new HashMap<>();
                                StringBuilder cookie = new StringBuilder();
                                // Only the types vk, z1, minus and muzofond start a download; any
                                // other type falls through and nothing happens.
                                switch (localItem.getType()) {
                                    case "vk":
                                        if (localItem.getUrl().contains("https://")) {
                                            intent.putExtra("artist", localItem.getArtistName());
                                            intent.putExtra("name", localItem.getTitle());
                                            intent.putExtra("url", localItem.getUrl());
                                            mContext.startService(intent);
                                            // The patch is set to the expected file path right
                                            // after the service starts, so on the next bind the
                                            // row counts as downloaded and the menu hides Download
                                            // and shows share, delete and edit.
                                            localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                            notifyDataSetChanged();
                                        }else {
                                            listener.onDownload(localItem);
                                        }
                                        break;
                                    case "z1":
                                        // Joins the values of every stored header whose name
                                        // contains the lowercase "set-cookie", each followed by a
                                        // space, into one cookie string for the request.
                                        for (int i = 0; i < SongsListAdapter.this.headers.size(); i++) {
                                            if (SongsListAdapter.this.headers.name(i).contains("set-cookie")) {
                                                cookie.append(SongsListAdapter.this.headers.value(i));
                                                cookie.append(" ");
                                            }
                                        }
                                        headers.put("cookie", cookie.toString());
                                        // The song URL is requested first with that cookie; the
                                        // download starts only from the response handler, using
                                        // the redirect target it returns.
                                        App.getRetrofitApi().getUrlAudio(localItem.getUrl(), headers).enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                // The real file URL comes from the response's
                                                // location header, and its set-cookie values are
                                                // passed to the service along with it. Without
                                                // one, nothing is downloaded.
                                                String url = response.headers().get("location");
                                                if (url == null) {
                                                    return;
                                                }
                                                StringBuilder cookie = new StringBuilder();
                                                for (int i = 0; i < response.headers().size(); i++) {
                                                    if (response.headers().name(i).contains("set-cookie")) {
                                                        cookie.append(response.headers().value(i));
                                                        cookie.append(" ");
                                                    }
                                                }
                                                Intent intent = new Intent(mContext, DownloadService.class);
                                                intent.putExtra("artist", localItem.getArtistName());
                                                intent.putExtra("name", localItem.getTitle());
                                                intent.putExtra("url", url);
                                                intent.putExtra("cookie", cookie.toString());
                                                mContext.startService(intent);
                                                localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                                // The request is asynchronous, so the path is set
                                                // and the list refreshed only after the response
                                                // arrives, not when the menu item is picked.
                                                notifyDataSetChanged();
                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                                            }
                                        });
                                        break;
                                    case "minus":
                                        // The title is appended as a save parameter: a URL
                                        // "…?id=5" with title "Song" becomes "…?id=5&save=Song",
                                        // with the title added as is.
                                        intent.putExtra("url", localItem.getUrl() + "&" + "save=" + localItem.getTitle());
                                        StringBuilder cookieMinus = new StringBuilder();
                                        for (int i = 0; i < SongsListAdapter.this.headers.size(); i++) {
                                            // Unlike the z1 branch, this loop matches header names
                                            // containing "Set-Cookie" with a capital S and C.
                                            if (SongsListAdapter.this.headers.name(i).contains("Set-Cookie")) {
                                                cookieMinus.append(SongsListAdapter.this.headers.value(i));
                                                cookieMinus.append(" ");
                                            }
                                        }
                                        intent.putExtra("artist", localItem.getArtistName());
                                        intent.putExtra("name", localItem.getTitle());
                                        intent.putExtra("cookie", cookieMinus.toString());
                                        mContext.startService(intent);
                                        localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                        notifyDataSetChanged();
                                        break;
                                   // muzofond songs are downloaded straight from their stored URL
                                   // with no cookie extra.
                                   case "muzofond":
                                       intent.putExtra("artist", localItem.getArtistName());
                                       intent.putExtra("name", localItem.getTitle());
                                       intent.putExtra("url", localItem.getUrl());
                                       mContext.startService(intent);
                                       localItem.setPatch(Utils.getTrackFile(mContext, localItem.getTitle()).getAbsolutePath());
                                       notifyDataSetChanged();
                                       break;
                                }
                                break;
                        }
                        // Returning false for every item, handled or not, reports the click as not
                        // consumed to PopupMenu.
                        return false;
                    }
                });

                // Items are hidden after show; the menu is the same object, so the changes apply
                // to the menu already on screen.
                popup.inflate(R.menu.popup_song);
                popup.show();

                // Inside a playlist Add to playlist is hidden and Remove is kept except for VK
                // songs; outside a playlist Remove is always hidden.
                if (isPlaylist){
                    popup.getMenu().findItem(R.id.popup_add_playlist).setVisible(false);
                    if (localItem.isVk()) popup.getMenu().findItem(R.id.popup_remove_playlist).setVisible(false);
                }else {
                    popup.getMenu().findItem(R.id.popup_remove_playlist).setVisible(false);
                }
                if (!TextUtils.isEmpty(localItem.getUrl()) && !localItem.getUrl().contains("https://")) popup.getMenu().findItem(R.id.popup_add_playlist).setVisible(false);

                // Share, delete and edit need a local file path; Download is offered only when
                // there is none.
                if (TextUtils.isEmpty(localItem.getPatch())){
                    popup.getMenu().findItem(R.id.popup_song_share).setVisible(false);
                    popup.getMenu().findItem(R.id.popup_song_delete).setVisible(false);
                    popup.getMenu().findItem(R.id.popup_edit).setVisible(false);
                }else {
                    popup.getMenu().findItem(R.id.popup_download).setVisible(false);
                }

            }
        });
    }
    public void setPlaylistId(String id) {
        this.playlistId = id;
    }
    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (null != arraylist ? arraylist.size() : 0);
    }

    /**
     * Copies the list into a new array of the same length; updateDataSet stores it as the playAll
     * queue.
     */
    public Song[] getSongs() {
        Song[] ret = new Song[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            ret[i] = arraylist.get(i);
        }
        return ret;
    }

    @Override
    public String getTextToShowInBubble(final int pos) {
        if (arraylist == null || arraylist.size() == 0)
            return "";
        else {
            // Titles starting with a digit share one bucket: "7 Rings" gives "#", while "Abba"
            // gives "A".
            Character ch = arraylist.get(pos).title.charAt(0);
            if (Character.isDigit(ch)) {
                return "#";
            }

            return Character.toString(ch);
        }
    }

    @Override
    public void updateDataSet(List<Song> arraylist) {
        this.arraylist = arraylist;
        songs = getSongs();
        notifyDataSetChanged();
    }

    @Override
    public void removeSongAt(int i) {
        // Rebinding through updateDataSet refreshes songs and every row, so later positions
        // shift down by one.
        arraylist.remove(i);
        updateDataSet(arraylist);
    }

    /**
     * Holds the row views found once at creation so each bind reuses them without new lookups.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        protected TextView title;
        protected TextView artist;
        protected ImageView albumArt;
        protected ImageView popupMenu;
        protected ImageView itemDownload;
        /**
         * Shown only on the row of the current track while the player is playing, tinted with the
         * accent color.
         */
        private MusicVisualizer visualizer;

        public ItemHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.song_title);
            this.artist = view.findViewById(R.id.song_artist);
            this.albumArt = view.findViewById(R.id.albumArt);
            this.popupMenu = view.findViewById(R.id.item_popup);
            this.itemDownload = view.findViewById(R.id.item_download);
            this.visualizer = view.findViewById(R.id.visualizer);
        }
    }
}
