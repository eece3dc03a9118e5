/*
 * Shows one stream beside a list of every channel and hands back where playback stopped. onCreate
 * parses the static pending JSON, flattens its groups into (group, index) rows and plays the
 * chosen channel. A tap calls play, which also moves that url to the front of history; a long
 * press toggles the url in fav. Back or the stream's end calls close, which packs position,
 * duration, channel, version, history and fav into the result. pending must be set before the
 * screen starts; a null or unparseable value gives an empty list and nothing plays.
 */
package tv.ralmezo.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The native player screen. NativePlayerPlugin puts the payload in {@link #pending} and starts this
 * screen for a result, which its onClosed reads back.
 */
public class PlayerActivity extends Activity {

    /**
     * The JSON text of the play call's options, or the staged payload: groups
     * ([{name, channels: [{name, url, logo}]}]), the channel to start with (group, index), position
     * (seconds to resume from), history (array), fav (object) and version.
     */
    static String pending;

    private final LogoLoader logos = new LogoLoader();
    /** The group and index of each row of the channel list. */
    private final List<int[]> rows = new ArrayList<>();
    /**
     * The parsed pending text, or an empty object; close reads version from it.
     */
    private JSONObject payload;
    private JSONArray groups;
    private JSONArray history;
    private JSONObject fav;
    /**
     * The channel now playing, changed only when play finds a channel; both stay 0 if nothing
     * played.
     */
    private int group;
    private int index;
    private VideoView video;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure, a null pending included, falls back to an empty payload, so the opt lookups
        // below return defaults instead of throwing.
        try {
            payload = new JSONObject(pending);
        } catch (Exception e) {
            payload = new JSONObject();
        }
        groups = payload.optJSONArray("groups");
        if (groups == null) groups = new JSONArray();
        history = payload.optJSONArray("history");
        if (history == null) history = new JSONArray();
        fav = payload.optJSONObject("fav");
        if (fav == null) fav = new JSONObject();
        // Groups are flattened in order: News with A and B, then Sport with C, gives rows [0,0],
        // [0,1] and [1,0], so list position 2 is C. A group without a channels array adds no rows.
        for (int g = 0; g < groups.length(); g++) {
            JSONArray channels = channels(g);
            for (int i = 0; channels != null && i < channels.length(); i++) rows.add(new int[] {g, i});
        }

        video = new VideoView(this);
        // The end of the stream closes the player.
        video.setOnCompletionListener(mp -> close(true));

        ListView list = new ListView(this);
        adapter = new ChannelAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            int[] row = rows.get(position);
            play(row[0], row[1], 0);
        });
        // A long press marks or unmarks the channel as a favourite.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Favourites are keyed by url, so the same url in two groups is starred in both.
            String url = channelAt(position).optString("url");
            try {
                if (fav.has(url)) fav.remove(url);
                else fav.put(url, true);
            } catch (JSONException ignored) { }
            adapter.notifyDataSetChanged();
            return true;
        });

        LinearLayout root = new LinearLayout(this);
        // Weight 1 gives the video all the width the list leaves; the list is 320 dp in pixels,
        // e.g. 640 at density 2.
        root.addView(video, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        root.addView(list, new LinearLayout.LayoutParams(
            (int) (320 * getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // group and index default to 0 and position to 0 seconds; if no channel is found there,
        // play does nothing.
        play(payload.optInt("group"), payload.optInt("index"), payload.optDouble("position", 0));
    }

    private JSONArray channels(int g) {
        JSONObject o = groups.optJSONObject(g);
        return o == null ? null : o.optJSONArray("channels");
    }

    private JSONObject channel(int g, int i) {
        JSONArray channels = channels(g);
        return channels == null ? null : channels.optJSONObject(i);
    }

    /** The channel of a row of the list. */
    private JSONObject channelAt(int row) {
        return channel(rows.get(row)[0], rows.get(row)[1]);
    }

    /** Plays the channel from position seconds and puts its url first in history. */
    private void play(int g, int i, double position) {
        JSONObject ch = channel(g, i);
        // An index outside the groups or channels leaves the channel, history and video untouched.
        if (ch == null) return;
        group = g;
        index = i;
        String url = ch.optString("url");
        // This url comes first, then the old entries in order without earlier copies of it:
        // history [c] and playing b gives [b, c], then playing c gives [c, b].
        JSONArray h = new JSONArray().put(url);
        for (int k = 0; k < history.length(); k++) {
            if (!url.equals(history.optString(k))) h.put(history.opt(k));
        }
        history = h;
        video.setVideoURI(Uri.parse(url));
        // The VideoView counts milliseconds, so 12 seconds becomes seekTo(12000).
        if (position > 0) video.seekTo((int) (position * 1000));
        video.start();
    }

    @Override
    public void onBackPressed() {
        // Closing with a result replaces the default finish, so the caller still gets position,
        // history and favourites.
        close(false);
    }

    /** Finishes with the extras that NativePlayerPlugin.onClosed reads. */
    private void close(boolean ended) {
        // Milliseconds become seconds, e.g. 12000 becomes 12.0, and negative readings become 0;
        // history and fav travel as JSON text.
        Intent data = new Intent()
            .putExtra("position", Math.max(0, video.getCurrentPosition()) / 1000.0)
            .putExtra("duration", Math.max(0, video.getDuration()) / 1000.0)
            .putExtra("ended", ended)
            .putExtra("group", group)
            .putExtra("index", index)
            .putExtra("version", payload.optInt("version"))
            .putExtra("history", history.toString())
            .putExtra("fav", fav.toString());
        // Back and end of stream both give RESULT_OK; only ended tells them apart.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        video.stopPlayback();
        logos.shutdown();
        super.onDestroy();
    }

    /** One row a channel: its logo and its name, a star before a favourite's. */
    private final class ChannelAdapter extends BaseAdapter {
        @Override public int getCount() { return rows.size(); }

        @Override public Object getItem(int position) { return rows.get(position); }

        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A reused row keeps the logo as child 0 and the name as child 1, the order they are
            // added below.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(PlayerActivity.this);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(16, 8, 16, 8);
                row.addView(new ImageView(PlayerActivity.this));
                TextView name = new TextView(PlayerActivity.this);
                name.setPadding(16, 0, 0, 0);
                row.addView(name);
            }
            JSONObject ch = channelAt(position);
            // The logo is requested on every bind, reused rows included, so each row asks for its
            // current channel's logo.
            logos.load((ImageView) row.getChildAt(0), ch.optString("logo"));
            ((TextView) row.getChildAt(1)).setText(
                (fav.has(ch.optString("url")) ? "★ " : "") + ch.optString("name"));
            return row;
        }
    }
}
