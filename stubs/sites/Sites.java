// Stand-in for the web sites the app reads (z1.fm, muzofond.fm, minus1.ru, vk.com and api.vk.com):
// a MockWebServer Dispatcher that builds every answer from a small catalogue and the request.
// The app's "server" setting sends https://HOST/PATH?Q here as /HOST/PATH?Q.
package sites;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class Sites extends Dispatcher {

    /** The only token VK's API takes here; the sign-in service that hands it out is not rebuilt. */
    public static final String TOKEN = "vk-token";

    /** site, genre (on VK the owner's id), artist, title; on VK also the url's scheme, "" for none. */
    public static final String[][] SONGS = {
            {"z1", "rock", "Кино", "Группа крови"},
            {"z1", "pop", "Artik", "7 дней"},
            {"muzofond", "rock", "Ария", "Беспечный ангел"},
            {"muzofond", "pop", "Zivert", "Life"},
            {"minus", "rock", "Кино", "Кукушка"},
            {"vk", "1", "ДДТ", "Осень", ""},
            {"vk", "1", "Би-2", "Полковник", "http"},
            {"vk", "1", "Сплин", "Выхода нет", "https"},
            {"vk", "2", "Lumen", "Гореть", "https"},
    };

    /** VK users: id, first name, last name. The first is the one signed in, the others his friends. */
    public static final String[][] USERS = {{"1", "Анна", "Иванова"}, {"2", "Пётр", "Смирнов"}};

    /** The bytes of song i's file. */
    public static byte[] audio(int i) {
        return ("ID3 " + SONGS[i][2] + " - " + SONGS[i][3]).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        String host = path.get(0);
        String site = host.startsWith("minus") ? "minus" : host.endsWith("vk.com") ? "vk" : host.substring(0, host.indexOf('.'));
        String page = String.join("/", path.subList(1, path.size()));
        String cookie = String.valueOf(request.getHeader("cookie"));
        if (host.equals("api.vk.com")) {
            return vk(page, url);
        }
        if (page.equals("file")) {
            int i = Integer.parseInt(url.queryParameter("id"));
            boolean allowed = site.equals("z1") ? cookie.contains("z1file=" + i) : !site.equals("minus") || cookie.contains("minus=1");
            return allowed ? new MockResponse().setBody(new Buffer().write(audio(i))) : new MockResponse().setResponseCode(403);
        }
        if (page.startsWith("download/")) {
            String i = path.get(2);
            return cookie.contains("z1session=1")
                    ? new MockResponse().setResponseCode(302).addHeader("location", "https://z1.fm/file?id=" + i).addHeader("set-cookie", "z1file=" + i)
                    : new MockResponse().setResponseCode(403);
        }
        StringBuilder html = new StringBuilder("<html><body>");
        Set<String> genres = new LinkedHashSet<>();
        for (int i = 0; i < SONGS.length && page.isEmpty(); i++) {
            if (SONGS[i][0].equals(site) && genres.add(SONGS[i][1])) {
                html.append("<a class=\"tag\" href=\"https://muzofond.fm/tag/").append(SONGS[i][1]).append("\">").append(SONGS[i][1]).append("</a>");
            }
        }
        for (int i = 0; i < SONGS.length; i++) {
            if (!page.isEmpty() && listed(SONGS[i], site, page)) {
                String songUrl = site.equals("z1") ? "https://z1.fm/download/" + i : "https://" + host + "/file?id=" + i;
                html.append("<div class=\"song\" data-url=\"").append(songUrl).append("\"><span class=\"artist\">").append(SONGS[i][2])
                        .append("</span><span class=\"title\">").append(SONGS[i][3]).append("</span></div>");
            }
        }
        MockResponse response = new MockResponse().setBody(html.append("</body></html>").toString());
        if (site.equals("z1")) {
            response.addHeader("set-cookie", "z1session=1");
        } else if (site.equals("minus")) {
            response.addHeader("Set-Cookie", "minus=1");
        }
        return response;
    }

    /** Whether a song list page of the site shows the song: a top, new or radio list, a genre, or a search. */
    private static boolean listed(String[] song, String site, String page) {
        String query = page.substring(page.lastIndexOf('/') + 1);
        return song[0].equals(site) && (page.startsWith("tag/") ? page.equals("tag/" + song[1])
                : page.startsWith("search/artist/") ? song[2].contains(query)
                : !page.startsWith("search/") || (song[2] + " " + song[3]).contains(query));
    }

    private MockResponse vk(String method, HttpUrl url) {
        Map<String, Object> answer = new HashMap<>();
        List<Map<String, Object>> items = new ArrayList<>();
        String owner = url.queryParameter("owner_id") == null ? USERS[0][0] : url.queryParameter("owner_id");
        // A rejected token gets only error_msg here, unlike VK's API, whose error object also
        // carries an error_code and the request's parameters.
        if (!TOKEN.equals(url.queryParameter("access_token"))) {
            answer.put("error", Collections.singletonMap("error_msg", "User authorization failed"));
        } else if (method.equals("method/audio.get")) {
            for (int i = 0; i < SONGS.length; i++) {
                if (SONGS[i][0].equals("vk") && SONGS[i][1].equals(owner)) {
                    items.add(item(i, "artist", SONGS[i][2], "title", SONGS[i][3], "url",
                            SONGS[i][4].isEmpty() ? "" : SONGS[i][4] + "://vk.com/file?id=" + i));
                }
            }
            answer.put("response", Collections.singletonMap("items", items));
        } else if (method.equals("method/friends.get")) {
            for (int i = 1; i < USERS.length; i++) {
                items.add(item(Integer.parseInt(USERS[i][0]), "first_name", USERS[i][1], "last_name", USERS[i][2]));
            }
            answer.put("response", Collections.singletonMap("items", items));
        } else {
            items.add(item(1, "first_name", USERS[0][1], "last_name", USERS[0][2], "photo_200_orig", "https://vk.com/photo?id=1"));
            answer.put("response", items);
        }
        return new MockResponse().setBody(new Gson().toJson(answer));
    }

    private static Map<String, Object> item(int id, String... pairs) {
        Map<String, Object> item = new HashMap<>();
        item.put("id", id);
        for (int i = 0; i < pairs.length; i += 2) {
            item.put(pairs[i], pairs[i + 1]);
        }
        return item;
    }
}
