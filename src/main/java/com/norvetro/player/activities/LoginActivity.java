/*
 * A full-screen WebView runs VK's token sign-in. After each page finishes loading, the URL is
 * checked for access_token and user_id. When both are present, the token, the user id, a login
 * flag and the device's IPv4 address are saved to the default preferences. MainActivity is then
 * opened and this activity finishes.
 */
package com.norvetro.player.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norvetro.player.R;
import com.norvetro.player.utils.Utils;

/**
 * VK's sign-in page. Its last redirect carries the token and the user id, which are stored with
 * this device's address before MainActivity opens again.
 */
public class LoginActivity extends BaseActivity {

    public static void showActivity(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The token arrives in the URL fragment, so '#' is turned into '?' to let Uri read
                // it as a query. For example, "blank.html#access_token=T&user_id=5" becomes
                // "blank.html?access_token=T&user_id=5", which gives T and 5.
                Uri uri = Uri.parse(url.replace('#', '?'));
                // Pages without both keys, such as the sign-in form or an error page, are ignored
                // and the view stays open.
                if (uri.getQueryParameter("access_token") != null && uri.getQueryParameter("user_id") != null) {
                    // apply writes to disk asynchronously, but the new values are visible at once
                    // in memory to MainActivity reading the same preferences.
                    preferences.edit()
                            .putString("vk_token", uri.getQueryParameter("access_token"))
                            .putString("vk_user", uri.getQueryParameter("user_id"))
                            .putBoolean("login", true)
                            .putString("ip", Utils.getIPAddress(true))
                            .apply();
                    MainActivity.showActivity(LoginActivity.this);
                    finish();
                }
            }
        });
        // The redirect target in this URL is the page whose final address the handler above reads.
        webView.loadUrl("https://oauth.vk.com/authorize?client_id=" + getString(R.string.vk_app_id)
                + "&display=mobile&redirect_uri=https://oauth.vk.com/blank.html&scope=audio,friends,offline"
                + "&response_type=token&v=5.95");
    }
}
