package org.calladex.messenger2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.calladex.messenger2.net.SocketConnection;
import org.calladex.messenger2.net.SocketResponseHandler;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    static final String MUSIC = "65a100000000000000000a07";
    static final String SEED_PHOTO = "5ffc81d69ccdfd30ee909e02";

    /** A socket request through the app's SocketConnection as the signed-in user; its reply. */
    static JSONObject call(MainActivity a, Consumer<SocketResponseHandler> request) throws Exception {
        JSONObject[] out = {null};
        request.accept(new SocketResponseHandler(a) {
            @Override
            public void onSuccess() {
                super.onSuccess();
                out[0] = getResponse();
            }
        });
        Ui.waitUntil("reply", () -> out[0] != null, 10000);
        return out[0];
    }

    /** A post in the Music tag, with the media object if one is given; its id. */
    static String post(MainActivity a, String text, String mediaId) throws Exception {
        return call(a, h -> SocketConnection.getInstance().createPost(text, "", "text", mediaId, Collections.singletonList(MUSIC), h))
                .getJSONObject("post").getString("_id");
    }

    static String link(MainActivity a, String url) throws Exception {
        return call(a, h -> SocketConnection.getInstance().getLinkOgData(url, h)).getJSONObject("mediaObject").getString("_id");
    }

    /** A file sent to the stub's /media_objects as the app's upload does; the media object's id. */
    static String upload(String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("calladex.api.base") + "/media_objects").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
        try (OutputStream o = c.getOutputStream()) {
            o.write(("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n").getBytes());
            o.write(data);
            o.write("\r\n--xx--\r\n".getBytes());
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes())).getJSONObject("mediaObject").getString("_id");
    }

    static RecyclerView feed(MainActivity a) {
        return Ui.view(a, R.id.home_new_feed_rv);
    }

    /** Pull to refresh, as the swipe gesture ends; waits until the feed has answered. */
    static void refresh(MainActivity a) throws Exception {
        SwipeRefreshLayout swipe = Ui.view(a, R.id.home_new_swipe_refresh);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        Ui.waitUntil("feed", () -> !swipe.isRefreshing(), 10000);
    }

    /** The holder shown at an adapter position, scrolled into view. */
    @SuppressWarnings("unchecked")
    static <T extends RecyclerView.ViewHolder> T row(MainActivity a, int position) {
        RecyclerView rv = feed(a);
        rv.scrollToPosition(position);
        Ui.idle();
        return (T) rv.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void feedShowsEachPostTypeWithTheTownCardBeforeTheFourthPostAndTheTagCardBeforeTheTenth() throws Exception {
        MainActivity a = Ui.signedIn("feed-types@example.com", "Tia");
        for (int i = 0; i < 4; i++) post(a, "text " + i, "");
        post(a, "a document", upload("notes.pdf", "%PDF-1.4 notes".getBytes()));
        post(a, "an audio", upload("song.mp3", "ID3 song".getBytes()));
        post(a, "a video", upload("clip.mp4", "\0\0\0\u0018ftypmp42 clip".getBytes()));
        post(a, "a photo", SEED_PHOTO);
        post(a, "a link", link(a, "https://example.org/garden-notes"));
        post(a, "a video link", link(a, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"));
        refresh(a);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i <= 12; i++) shown.add(row(a, i).getClass().getSimpleName());
        assertEquals(Arrays.asList("FeedHeaderViewHolder", "YTEmbedFeedViewHolder", "LinkFeedViewHolder", "ImageFeedViewHolder",
                "TownViewHolder", "VideoFeedViewHolder", "AudioFeedViewHolder", "DocumentFeedViewHolder", "TextFeedViewHolder",
                "TextFeedViewHolder", "TextFeedViewHolder", "TagViewHolder", "TextFeedViewHolder"), shown);
    }
}
