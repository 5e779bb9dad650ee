/*
 * Retrofit calls where the caller passes the full url. One returns a String answer with a page
 * query added, one returns an answer parsed into GetUser, and one returns a raw body fetched with
 * extra headers.
 */
package com.norvetro.player.rest;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface RetrofitApi {

    @GET
    Call<String> getSearchAudio(@Url String url, @Query("page") int page);

    @GET
    Call<GetUser> getUser(@Url String url);

    @GET
    Call<ResponseBody> getUrlAudio(@Url String url, @HeaderMap Map<String, String> headers);
}
