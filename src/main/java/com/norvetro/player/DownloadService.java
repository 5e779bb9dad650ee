/*
 * Downloads run one intent at a time on the IntentService worker thread, so the blocking execute()
 * call is fine here. It builds an optional cookie header, fetches the URL, streams the body into
 * the track file and then asks the media scanner to index the file so it appears in the device's
 * music library.
 */
package com.norvetro.player;

import android.app.IntentService;
import android.content.Intent;
import android.media.MediaScannerConnection;

import com.norvetro.player.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;
import retrofit2.Response;

/**
 * Saves the song at the "url" extra (sent with the "cookie" extra when there is one) as
 * "name".mp3 in the Music folder, then has the media scanner add it.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // When there is no cookie the map stays empty, so no extra header is sent.
        Map<String, String> headers = new HashMap<>();
        if (intent.getStringExtra("cookie") != null) {
            headers.put("cookie", intent.getStringExtra("cookie"));
        }
        File file = Utils.getTrackFile(this, intent.getStringExtra("name"));
        try {
            Response<ResponseBody> response = App.getRetrofitApi().getUrlAudio(intent.getStringExtra("url"), headers).execute();
            // A non-2xx answer ends the job with nothing written. Because the shared client does
            // not follow redirects, a 3xx answer also ends it here.
            if (!response.isSuccessful()) {
                return;
            }
            // Creates the folder on the first download. The result is ignored because mkdirs also
            // returns false when the folder already exists.
            file.getParentFile().mkdirs();
            BufferedSink sink = Okio.buffer(Okio.sink(file));
            // writeAll streams the body into the file, so the whole song is never held in memory.
            sink.writeAll(response.body().source());
            sink.close();
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
