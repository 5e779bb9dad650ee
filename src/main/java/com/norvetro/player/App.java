/*
 * Sets up the process-wide objects when the app starts: the image loader and one Retrofit API,
 * whose OkHttp client can route every request through a base URL taken from the "server"
 * preference. getInstance and getRetrofitApi return null until onCreate has run. Android creates
 * the Application before any activity or service, so those callers always see them set. The
 * preference is read on every request, not once, so a change takes effect on the next call without
 * rebuilding the client.
 */
package com.norvetro.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norvetro.player.rest.RetrofitApi;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class App extends Application {

    /**
     * Set in onCreate. It is static so any class can reach the Application without holding a
     * Context.
     */
    private static App instance;
    private static RetrofitApi retrofitApi;
    private boolean showAd;

    public static App getInstance() {
        return instance;
    }

    public static RetrofitApi getRetrofitApi() {
        return retrofitApi;
    }

    public void setShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so code that runs later in onCreate can already call getInstance.
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // With a "server" setting, https://HOST/PATH?Q is sent as SERVER/HOST/PATH?Q. Redirects are
        // not followed: the download code reads the location header itself.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url();
                String server = preferences.getString("server", null);
                if (server != null && !url.toString().startsWith(server)) {
                    // The encoded path and query are reused so escapes are not encoded a second
                    // time. With no query this is an empty string, so no bare "?" is left at the
                    // end.
                    String query = url.encodedQuery() == null ? "" : "?" + url.encodedQuery();
                    request = request.newBuilder().url(server + "/" + url.host() + url.encodedPath() + query).build();
                }
                return chain.proceed(request);
            }
        }).build();
        // The scalars converter is added before Gson, so String return types get the raw body.
        // Retrofit uses the first factory that accepts a type. The base URL only applies to
        // relative paths.
        retrofitApi = new Retrofit.Builder()
                .baseUrl("https://z1.fm/")
                .client(client)
                .callbackExecutor(new Executor() {
                    // Answers are handled on the main thread, as Retrofit does on a device.
                    private final Handler handler = new Handler(Looper.getMainLooper());

                    @Override
                    public void execute(Runnable command) {
                        handler.post(command);
                    }
                })
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(RetrofitApi.class);
    }
}
