/*
 * A dialog fragment that receives its song through the arguments bundle, set in newInstance.
 * onCreateDialog loads the playlists map once, lists its names and shows a field for a new name.
 * Tapping a name or pressing the button calls addTo, which adds the song to the chosen list and
 * saves the whole map back. Because the map is read when the dialog is created, changes made
 * elsewhere before the choice is made are overwritten.
 */
package com.norvetro.player.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.norvetro.player.models.Song;
import com.norvetro.player.utils.PlayerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adds a song to a playlist picked from the list, or to a new one named in the field.
 */
public class AddPlaylistDialog extends DialogFragment {

    /**
     * Use this factory rather than the constructor, so the song stays in the arguments when the
     * fragment is re-created.
     */
    public static AddPlaylistDialog newInstance(Song song) {
        AddPlaylistDialog dialog = new AddPlaylistDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable("song", song);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Map<String, List<Song>> playlists = PlayerUtils.getPlaylists(getActivity());
        // A snapshot of the keys taken when the dialog opens. The index `which` maps into this
        // array in the same order the items were shown.
        final String[] names = playlists.keySet().toArray(new String[0]);
        final EditText editText = new EditText(getActivity());
        editText.setHint("Новый плейлист");
        return new AlertDialog.Builder(getActivity())
                .setTitle("Добавить в плейлист")
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        addTo(playlists, names[which]);
                    }
                })
                .setView(editText)
                .setPositiveButton("Создать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so " Rock " and "Rock" name the same playlist.
                        addTo(playlists, editText.getText().toString().trim());
                    }
                })
                .create();
    }

    private void addTo(Map<String, List<Song>> playlists, String name) {
        // An empty name, such as pressing the button with an empty field, does nothing.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // A new name gets an empty list first. An existing name is appended to, so the same song
        // can be added twice.
        if (!playlists.containsKey(name)) {
            playlists.put(name, new ArrayList<Song>());
        }
        playlists.get(name).add((Song) getArguments().getSerializable("song"));
        // The whole map is saved, not only the list that changed.
        PlayerUtils.savePlaylists(getActivity(), playlists);
    }
}
