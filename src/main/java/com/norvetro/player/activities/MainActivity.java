/*
 * Hosts the app's main screen: a navigation drawer whose selections swap the fragment shown in one
 * container, a sliding now-playing panel and an optional cast mini controller. Every drawer choice
 * goes through updatePosition, which stores one of the navigate* runnables in the shared runnable
 * field and runs it after 350 ms, or later in onStart if instance state was saved meanwhile.
 * Startup picks the first screen (after the storage permission on newer Android), fetches a page
 * whose parsed tags become extra drawer items, fills the drawer header from a user profile request
 * and plays an audio file the activity was opened with. Connectivity changes re-run an IP
 * comparison in onPrepareOptionsMenu that can log the user out.
 */
package com.norvetro.player.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.appthemeengine.ATE;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;
import com.norvetro.player.App;
import com.norvetro.player.MusicPlayer;
import com.norvetro.player.R;
import com.norvetro.player.classes.TaskParseTags;
import com.norvetro.player.fragments.FoldersFragment;
import com.norvetro.player.fragments.FriendsFolderFragment;
import com.norvetro.player.fragments.PlayListTabFragment;
import com.norvetro.player.fragments.PlaylistFragment;
import com.norvetro.player.fragments.RadioListFragment;
import com.norvetro.player.fragments.SearchFragment;
import com.norvetro.player.fragments.SongsFragment;
import com.norvetro.player.fragments.TagsFragment;
import com.norvetro.player.fragments.TopFragment;
import com.norvetro.player.fragments.TopTabsFragment;
import com.norvetro.player.fragments.minus.MinusTopFragment;
import com.norvetro.player.fragments.vk.VkListFragment;
import com.norvetro.player.models.Song;
import com.norvetro.player.models.Tag;
import com.norvetro.player.permissions.PermissionCallback;
import com.norvetro.player.permissions.PermissionsHelper;
import com.norvetro.player.rest.GetUser;
import com.norvetro.player.slidinguppanel.SlidingUpPanelLayout;
import com.norvetro.player.utils.Helpers;
import com.norvetro.player.utils.PlayerUtils;
import com.norvetro.player.utils.Utils;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okio.BufferedSink;
import okio.Okio;
import org.cmc.music.metadata.IMusicMetadata;
import org.cmc.music.metadata.MusicMetadataSet;
import org.cmc.music.myid3.MyID3;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class MainActivity extends BaseActivity {

    /**
     * Drawer toggle; its own open and close overrides reach it through this field, so it must be
     * assigned before the drawer is first opened.
     */
    private ActionBarDrawerToggle mDrawerToggle = null;

    /**
     * Drawer item checked by the last screen switch; updatePosition unchecks it before checking
     * the new one, so only one such item stays checked.
     */
    private MenuItem menuItem;

    /**
     * Each navigate* runnable sets the toolbar title from its drawer item and replaces whatever
     * sits in the fragment container, without adding to the back stack. Here a package name
     * containing "vk" gets the tabbed playlist screen instead of the plain one.
     */
    private Runnable navigatePlaylist = new Runnable() {
        public void run() {
            getSupportActionBar().
                    setTitle(navigationView.getMenu().findItem(R.id.nav_play_list).getTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment;
            if (getPackageName().contains("vk") ) {
                fragment = new PlayListTabFragment();
            } else {
                fragment = new PlaylistFragment();
            }
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    /**
     * Several entries (this one and most minus* entries) build the same VkListFragment and differ
     * only in the title they set.
     */
    private Runnable navigateMyMusic = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_my_music).getTitle());
            Fragment fragment = new VkListFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateMinus = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus).getTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new VkListFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateMinusCategory = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_category).getTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new VkListFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateMinusTop = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_top).getTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The top-list fragment is built from a fixed page address passed to its factory.
            Fragment fragment =  MinusTopFragment.getFragment("https://minus1.ru/songs/top");
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateMinusNew = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_new).getTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new VkListFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateMinusSearch = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_minus_search).getTitle());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new VkListFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateMyFriends = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_my_friends).getTitle());
            Fragment fragment = new FriendsFolderFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateRadio = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_radio).getTitle());
            Fragment fragment = RadioListFragment.getFragment("https://z1.fm/radio");
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateNew = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_new).getTitle());
            Fragment fragment = TopFragment.getFragment("https://z1.fm/new");
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateTop = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_top).getTitle());
            Fragment fragment = new TopTabsFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateVk = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(-1).getTitle());
            Fragment fragment = new VkListFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateFolder = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_folders).getTitle());
            Fragment fragment = new FoldersFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateSongs = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_songs).getTitle());
            Fragment fragment = new SongsFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateSearch = new Runnable() {
        public void run() {
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(R.id.nav_search).getTitle());
            // Reads the query and artist fields at run time, so showSearch or loadEverything must
            // set them before this runs.
            Fragment fragment = SearchFragment.getFragment(artist, query);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    private Runnable navigateTag = new Runnable() {
        public void run() {
            // selectId is both the drawer item id and the index into tags, because the tag parse
            // callback gave each added item its list index as id; e.g. the third tag gets id 2 and
            // loads tags.get(2).
            getSupportActionBar().setTitle(navigationView.getMenu().findItem(selectId).getTitle());
            navigationView.getMenu().findItem(selectId).setChecked(true);
            Fragment fragment = TagsFragment.getFragment(tags.get(selectId).getUrl());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
        }
    };

    /**
     * Screen swap waiting to run; null means none is pending. Whoever runs it sets it back to null
     * so it runs once.
     */
    private Runnable runnable;

    private DrawerLayout mDrawerLayout;
    private NavigationView navigationView;
    private SlidingUpPanelLayout panelLayout;

    TextView textLastName, textFirstName;
    ImageView imageView;

    /**
     * Id of the last tag item chosen, read by navigateTag.
     */
    private int selectId;

    /**
     * Search text and type handed to SearchFragment; set by showSearch or from the launch intent's
     * extras.
     */
    private String query = "";
    private int artist;
    private String action;

    /**
     * Tags shown in the drawer; empty until the parse task finishes, then replaced by its whole
     * list.
     */
    private List<Tag> tags;
    /**
     * Connectivity listener registered at the end of onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver;

    /**
     * The "query" and "type" extras are read by loadEverything, which then opens the search screen
     * and shows an ad.
     */
    public static void showSearchActivity(Context context, String query, int type) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("query", query);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * With no extras, loadEverything opens the default screen for the build.
     */
    public static void showActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * While true, updatePosition, the delayed screen swap and the tag menu rebuild do nothing, so
     * no fragment transaction is started after state saving. Set on save and cleared on start,
     * which runs a swap that came due meanwhile.
     */
    private boolean savedState = false;

    @Override
    public void onSaveInstanceState(Bundle  savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedState = true;//save that the state was saved so flag is set
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Covers a swap whose delayed callback fired while state was saved: the callback skipped
        // it and left runnable set, so it runs here once. E.g. tap Top, leave the app within 350
        // ms, come back: Top is shown now.
        if (savedState && runnable != null) {
            runnable.run();
            runnable = null;
        }
        savedState = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedState = false;
    }

    /**
     * Called from outside to open search; the values are stored even when updatePosition ignores
     * the call because state is saved.
     */
    public void showSearch(String query, int artist) {
        this.query = query;
        this.artist = artist;
        updatePosition(navigationView.getMenu().findItem(R.id.nav_search));
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ads are only enabled from day 101 of 2019 onwards
        Calendar c = Calendar.getInstance();
        long currentTime = c.getTimeInMillis();
        Log.e("tr", "day " + c.get(Calendar.DAY_OF_YEAR));
        // currentTime is read before the calendar is moved, so the same Calendar serves as the
        // threshold, keeping the current time of day.
        c.set(Calendar.YEAR, 2019);
        c.set(Calendar.DAY_OF_YEAR, 101);
        long showTime = c.getTimeInMillis();
        if (currentTime >= showTime) {
            App.getInstance().setShowAd(true);
        } else {
            // Disabling the splash happens before StartAppSDK.init, which runs in both branches.
            StartAppAd.disableSplash();
            App.getInstance().setShowAd(false);
        }
        StartAppSDK.init(this, getString(R.string.start_app), true);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        panelLayout = findViewById(R.id.sliding_layout);
        navigationView = findViewById(R.id.nav_view);

        ATE.apply(this, "dark_theme");

        YandexMetrica.reportEvent("MainActivity");

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Header views filled by the profile request below and emptied by logOut.
        View headerView = navigationView.inflateHeaderView(R.layout.nav_header);
        textLastName = headerView.findViewById(R.id.user_last);
        textFirstName = headerView.findViewById(R.id.user_first);
        imageView = headerView.findViewById(R.id.user_image);

        // Every drawer tap goes through updatePosition; returning true marks the tap handled.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                updatePosition(menuItem);
                return true;
            }
        });

        // Starts empty so code reading tags before the parse task ends sees a list, not null.
        tags = new ArrayList<>();

        // On Marshmallow and later the first screen waits for the storage permission; earlier
        // versions get permissions at install.
        if (PlayerUtils.isMarshmallow()) {
            checkPermissionAndThenLoad();
        } else {
            loadEverything();
        }

        // Fetches a page, parses its tags off the main thread, then rebuilds the tag part of the
        // drawer. A failed request leaves the drawer as it is.
        Call<String> call = App.getRetrofitApi().getSearchAudio("https://muzofond.fm/", 0);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                String doc = response.body();
                TaskParseTags task = new TaskParseTags(MainActivity.this) {
                    @Override
                    protected void onPostExecute(List<Tag> tagsList) {
                        super.onPostExecute(tagsList);
                        // Skipped entirely while state is saved; the menu and tags then keep their
                        // previous contents.
                        if (!savedState) {
                            // Items added with group id 0 are removed before the new items are
                            // added.
                            navigationView.getMenu().removeGroup(0);
                            if (!Utils.isVk(MainActivity.this)) {
                                // Builds other than the vk one get an extra entry; its id
                                // nav_my_music maps to navigateMyMusic in updatePosition.
                                navigationView.getMenu().add(R.id.vk, R.id.nav_my_music, 0, "Музыка VK");
                            }
                            for (int i = 0; i <  tagsList.size() ; i++) {
                                Tag tag = tagsList.get(i);
                                // The tag's id matches the menu item id given on the next line,
                                // which navigateTag relies on.
                                tag.setId(i);
                                navigationView.getMenu().add(R.id.group3, i, 0, tag.getName());
                            }
                            tags = tagsList;
                        }
                    }
                };
                // The thread pool executor lets parsing run alongside initQuickControls, which
                // uses the serial default executor through execute().
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, doc);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });

        // The token comes from preferences and is whatever the login stored, or the default when
        // none is stored.
        String url = "https://api.vk.com/method/users.get?fields=photo_200_orig&access_token="
                + preferences.getString("vk_token", "") + "&v=5.95";
        Call<GetUser> callUser = App.getRetrofitApi().getUser(url);
        callUser.enqueue(new Callback<GetUser>() {
            @Override
            public void onResponse(Call<GetUser> call, Response<GetUser> response) {
                GetUser user = response.body();
                // An error response yields a null body, so nothing in the header changes.
                if (user != null && user.getResponse() != null) {
                    // Only the first profile in the response is shown.
                    GetUser.Response profile = user.getResponse().get(0);
                    if (profile != null) {
                        textFirstName.setText(profile.getFirst_name());
                        textLastName.setText(profile.getLast_name());
                        ImageLoader.getInstance().displayImage(profile.getPhoto_200_orig(), imageView);
                    }
                }
            }

            @Override
            public void onFailure(Call<GetUser> call, Throwable t) {

            }
        });

        // The drawer icon is resynced after each open and close so it matches the drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                mDrawerToggle.syncState();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                mDrawerToggle.syncState();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // Panel slide handling and the back stack listener must be in place before fragments start
        // changing.
        setPanelSlideListeners(panelLayout);
        addBackstackListener();

        // A view intent means an audio file was opened with this app; it is played after a 350 ms
        // delay.
        action = getIntent().getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Song song = new Song();
                    try {
                        // For a file address the path names the file directly.
                        File file = new File(getIntent().getData().getPath());
                        // A content address names no file, so its bytes are copied into the cache.
                        if ("content".equals(getIntent().getScheme())) {
                            // The cache copy is named after the last path segment; Okio.sink
                            // truncates, so an earlier copy with the same name is overwritten.
                            file = new File(getCacheDir(), file.getName());
                            BufferedSink sink = Okio.buffer(Okio.sink(file));
                            sink.writeAll(Okio.source(getContentResolver().openInputStream(getIntent().getData())));
                            sink.close();
                        }
                        // Any exception from here to playback is printed and nothing is played; an
                        // IOException from copying or reading lands in the outer catch.
                        MusicMetadataSet metadataSet = new MyID3().read(file);
                        try {
                            IMusicMetadata meta = metadataSet.getSimplified();
                            song.setPatch(file.getAbsolutePath());
                            song.setArtistName(meta.getArtist());
                            song.setTitle(meta.getSongTitle());
                            // The song gets an id derived from the object's own hash code.
                            song.setId(song.hashCode());

                            Song[] songs = new Song[1];
                            songs[0] = song;

                            // Plays a one-element list starting at index 0.
                            MusicPlayer.playAll(MainActivity.this, songs, 0,
                                    -1, PlayerUtils.IdType.NA, false);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 350);
        }

        // The now-playing panel stays hidden until there is a track; onMetaChanged shows it once
        // one appears.
        if (!panelLayout.isPanelHidden() && MusicPlayer.getTrackName() == null ) {
            panelLayout.hidePanel();
        }

        // When play services are available, the cast mini controller is inflated and pinned to the
        // bottom of the content root; tapping it opens the expanded controller.
        // showCastMiniController and hideCastMiniController toggle it.
        if(playServicesAvailable) {
            LayoutInflater inflater = LayoutInflater.from(this);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;

            FrameLayout rootView = findViewById(R.id.content_root);
            View dest = inflater.inflate(R.layout.fragment_cast_mini_controller, rootView, false);
            rootView.addView(dest, lp);

            findViewById(R.id.castMiniController).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, ExpandedControllerActivity.class));
                }
            });
        }

        // A connectivity change rebuilds the options menu, which re-runs the IP check in
        // onPrepareOptionsMenu.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidateOptionsMenu();
            }
        };

        registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Any extras in the launch intent open search with them and show an ad; otherwise the vk build
     * opens My Music and others open Top. E.g. showSearchActivity(ctx, "rock", 1) gives query
     * "rock" and artist 1.
     */
    private void loadEverything() {
        if (getIntent().getExtras() != null) {
            query = getIntent().getStringExtra("query");
            artist = getIntent().getIntExtra("type", 0);
            updatePosition(navigationView.getMenu().findItem(R.id.nav_search));
            StartAppAd.showAd(this);
        } else {
            if (Utils.isVk(this)) {
                updatePosition(navigationView.getMenu().findItem(R.id.nav_my_music));
            } else {
                updatePosition(navigationView.getMenu().findItem(R.id.nav_top));
            }
        }
        // Quick controls are set up once the first screen has been chosen.
        new initQuickControls().execute("");
    }

    /**
     * Loads at once when both storage permissions are held. If the system says to explain, an
     * indefinite Snackbar asks first and its OK button requests both; otherwise both are requested
     * directly. The result arrives in permissionReadstorageCallback.
     */
    private void checkPermissionAndThenLoad() {
        if (PermissionsHelper.checkPermission(READ_EXTERNAL_STORAGE) && PermissionsHelper.checkPermission(WRITE_EXTERNAL_STORAGE)) {
            loadEverything();
        } else if (PermissionsHelper.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)) {
            Snackbar.make(panelLayout, "Приложению необходимо будет прочитать внешнее хранилище, чтобы отобразить песни на вашем устройстве.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionsHelper.askForPermission(MainActivity.this, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, permissionReadstorageCallback);
                }
            }).show();
        } else {
            PermissionsHelper.askForPermission(this, new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, permissionReadstorageCallback);
        }
    }

    /**
     * On grant, loads the first screen unless state is saved. On refusal the activity closes,
     * since its screens need storage.
     */
    private final PermissionCallback permissionReadstorageCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            if (!savedState) {
                loadEverything();
            }
        }

        @Override
        public void permissionRefused() {
            finish();
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Log.e("tr", "prepare menu");
        String ip = Utils.getIPAddress(true);
        Log.e("tr", "prepare " +  ip + " " +  preferences.getString("ip", ""));
        if (!ip.contains(preferences.getString("ip", ""))) {
            logOut();
        }
        return true;
    }

    /**
     * Removes the login flag, user, token and cookie keys, each with its own apply, and blanks the
     * drawer header. It does not rebuild the options menu; callers that need that call
     * invalidateOptionsMenu.
     */
    private void logOut() {
        preferences.edit().remove("login").apply();
        preferences.edit().remove("vk_user").apply();
        preferences.edit().remove("vk_token").apply();
        preferences.edit().remove("cookie").apply();
        textFirstName.setText(null);
        textLastName.setText(null);
        imageView.setImageDrawable(null);
    }

    /**
     * Adds one always-visible item chosen by the "login" flag: id -3 to log out or -2 to log in.
     * The minus build gets neither.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!Utils.isMinus(this)) {
            if (preferences.getBoolean("login", false)) {
                menu.add(Menu.NONE, -3, Menu.NONE, "Выход").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                menu.add(Menu.NONE, -2, Menu.NONE, "Вход").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    /**
     * Logout clears preferences and all web view cookies, rebuilds the menu so Login replaces
     * Logout, then opens the login screen. Login only opens it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case -3: {
                logOut();
                CookieManager.getInstance().removeAllCookie();
                invalidateOptionsMenu();
                LoginActivity.showActivity(MainActivity.this);
                return true;
            }
            case -2: {
                LoginActivity.showActivity(MainActivity.this);
                return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Returns true when the package manager finds the package and false when it throws
     * NameNotFoundException.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Back first collapses an expanded panel, then closes an open drawer; only when neither
     * applies does the default back run.
     */
    @Override
    public void onBackPressed() {
        if(panelLayout.isPanelExpanded()) {
            panelLayout.collapsePanel();
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Maps a drawer item to a pending screen runnable and runs it after 350 ms. About and policy
     * only show a dialog after the same delay and change neither the pending swap nor the checked
     * item.
     */
    private void updatePosition(MenuItem item) {
        // While state is saved the whole call is ignored, so the drawer also stays open.
        if (!savedState) {
            // Cleared first so that choosing About or policy leaves no earlier swap pending.
            runnable = null;
            switch (item.getItemId()) {
                case R.id.nav_play_list:
                    runnable = navigatePlaylist;
                    break;
                case R.id.nav_my_music:
                    runnable = navigateMyMusic;
                    break;
                case R.id.nav_search:
                    runnable = navigateSearch;
                    break;
                case R.id.nav_my_friends:
                    runnable = navigateMyFriends;
                    break;
                case R.id.nav_folders:
                    runnable = navigateFolder;
                    break;
                case R.id.nav_songs:
                    runnable = navigateSongs;
                    break;
                case R.id.nav_top:
                    runnable = navigateTop;
                    break;
                case R.id.nav_new:
                    runnable = navigateNew;
                    break;
                case R.id.nav_radio:
                    runnable = navigateRadio;
                    break;
                case R.id.nav_minus_top:
                    runnable = navigateMinusTop;
                    break;
                case R.id.nav_minus_new:
                    runnable = navigateMinusNew;
                    break;
                case R.id.nav_minus:
                    runnable = navigateMinus;
                    break;
                case R.id.nav_minus_category:
                    runnable = navigateMinusCategory;
                    break;
                case R.id.nav_minus_search:
                    runnable = navigateMinusSearch;
                    break;
                case R.id.nav_about:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Helpers.showAbout(MainActivity.this);
                        }
                    }, 350);
                    break;
                case R.id.nav_politic:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Helpers.showPolitic(MainActivity.this);
                        }
                    }, 350);
                    break;
                default:
                    // Tag items are added with their list index as item id
                    selectId = item.getItemId();
                    runnable = navigateTag;
                    break;
            }
            // Only screen items move the checked mark; dialog items leave it on the current
            // screen.
            if (runnable != null) {
                if (menuItem != null) {
                    menuItem.setChecked(false);
                }
                menuItem = item;
                menuItem.setChecked(true);
                // The callback reads savedState and runnable when it fires, not when posted.
                // Tapping A then B within 350 ms leaves runnable = B; the first callback runs B
                // and clears it, the second finds null and does nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!savedState && runnable != null) {
                            runnable.run();
                            runnable = null;
                        }
                    }
                }, 350);
            }

            // The drawer closes after each accepted selection, including the dialog items.
            mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public void onMetaChanged() {
        super.onMetaChanged();
        // Brings the panel back once a track exists, undoing the hide done in onCreate.
        if ( panelLayout.isPanelHidden() && MusicPlayer.getTrackName() != null) {
            panelLayout.showPanel();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PermissionsHelper matches the result to the pending request and calls its callback.
        PermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * When the back stack changes, the fragment now in the container gets onResume called directly
     * so it can refresh.
     */
    private void addBackstackListener() {
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        Fragment fragment = getSupportFragmentManager()
                                .findFragmentById(R.id.fragment_container);
                        fragment.onResume();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Activity results go on to whichever fragment is currently in the container.
        Fragment fragment = getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        fragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void showCastMiniController() {
        // While casting, the cast controller replaces the local quick controls and the panel is
        // hidden.
        findViewById(R.id.castMiniController).setVisibility(View.VISIBLE);
        findViewById(R.id.quickcontrols_container).setVisibility(View.GONE);
        panelLayout.hidePanel();
    }

    @Override
    public void hideCastMiniController() {
        // Restores local quick controls and the panel when casting stops.
        findViewById(R.id.castMiniController).setVisibility(View.GONE);
        findViewById(R.id.quickcontrols_container).setVisibility(View.VISIBLE);
        panelLayout.showPanel();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the connectivity receiver from onCreate before the superclass tears down.
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
