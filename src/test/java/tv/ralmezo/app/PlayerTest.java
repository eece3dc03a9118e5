/*
 * Robolectric tests of the native player as the page drives it. A play or stage call starts
 * PlayerActivity for a result; the test builds the player from that intent, acts on its video and
 * list, then feeds its result back to MainActivity and reads the script that resolves the call. A
 * loopback HTTP server serves a 400 by 100 PNG so logo scaling, failure and caching can be
 * checked.
 */
package tv.ralmezo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.ShadowServiceWorkerController.class)
public class PlayerTest {

    /**
     * Two groups give rows A, B and C; the start is group 0 index 1, channel B, at 12 seconds,
     * with history [c] and version 3. %s becomes the logo server's address; B's logo points at
     * port 1, which the tests expect to fail.
     */
    private static final String PAYLOAD = "{\"groups\":[{\"name\":\"News\",\"channels\":["
            + "{\"name\":\"A\",\"url\":\"http://tv/a\",\"logo\":\"%s/wide.png\"},"
            + "{\"name\":\"B\",\"url\":\"http://tv/b\",\"logo\":\"http://127.0.0.1:1/none.png\"}]},"
            + "{\"name\":\"Sport\",\"channels\":[{\"name\":\"C\",\"url\":\"http://tv/c\",\"logo\":\"\"}]}],"
            + "\"group\":0,\"index\":1,\"position\":12,\"history\":[\"http://tv/c\"],\"fav\":{},\"version\":3}";

    private Page page;
    private HttpServer logos;
    private String payload;

    @Before
    public void start() throws Exception {
        Vpn.reset();
        // pending is static and outlives each test, so it is cleared to keep one payload out of
        // the next test.
        PlayerActivity.pending = null;
        page = new Page();
        // A 400x100 logo.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free loopback port, read back when filling the payload.
        logos = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        logos.createContext("/wide.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        logos.start();
        payload = String.format(PAYLOAD, "http://127.0.0.1:" + logos.getAddress().getPort());
    }

    @After
    public void stop() {
        logos.stop(0);
    }

    /** Opens the player that the page's last call started, as Android does. */
    private Activity openPlayer(IntentForResult started) {
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The player is built from the very intent the page started.
        return Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
    }

    private static ViewGroup screen(Activity player) {
        // The content view's first child is the player's root row: the video at 0, the list at 1.
        return (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String closeAndResolve(IntentForResult started, Activity player) throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // Hands the player's result to MainActivity as on return, then idles so the play call
        // resolves.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(player).getResultIntent());
        page.idle();
        return page.lastScript();
    }

    @Test
    public void playChangeChannelMarkFavouriteAndBack() throws Exception {
        page.call("play", payload);
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        Activity player = openPlayer(started);
        VideoView video = (VideoView) screen(player).getChildAt(0);
        ListView list = (ListView) screen(player).getChildAt(1);
        assertEquals("http://tv/b", shadowOf(video).getVideoURIString());
        // Resumed at 12 seconds, which the VideoView holds as 12000 ms.
        assertEquals(12000, video.getCurrentPosition());

        // Position 2 is the third row, channel C of group 1.
        list.performItemClick(null, 2, 2);
        assertEquals("http://tv/c", shadowOf(video).getVideoURIString());
        // A long press on row 0 stars A's url.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("★ A", ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString());

        player.onBackPressed();
        String result = closeAndResolve(started, player);
        // Back gives ended false with the channel last played, C at group 1 index 0, and version
        // 3. History is c then b: b went first, c moved ahead of it and the older c was dropped.
        // The script shows slashes escaped as \/.
        assertTrue(result, result.contains("\"ended\":false"));
        assertTrue(result, result.contains("\"group\":1,\"index\":0,\"version\":3"));
        assertTrue(result, result.contains("\"history\":[\"http:\\/\\/tv\\/c\",\"http:\\/\\/tv\\/b\"]"));
        assertTrue(result, result.contains("\"fav\":{\"http:\\/\\/tv\\/a\":true}"));
    }

    @Test
    public void stagedPayloadPlaysToItsEnd() throws Exception {
        // With nothing staged, play staged rejects with "Nothing to play" and starts no activity.
        page.call("play", "{\"staged\":true}");
        assertTrue(page.lastScript().contains("Nothing to play"));
        assertNull(shadowOf(page.activity).getNextStartedActivityForResult());

        // The payload travels as a JSON string inside the stage call's options.
        page.call("stage", "{\"payload\":" + org.json.JSONObject.quote(payload) + "}");
        page.call("play", "{\"staged\":true}");
        IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        Activity player = openPlayer(started);
        VideoView video = (VideoView) screen(player).getChildAt(0);
        assertEquals("http://tv/b", shadowOf(video).getVideoURIString());
        // Calling the completion listener ends the stream, which closes the player with ended
        // true.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertTrue(closeAndResolve(started, player).contains("\"ended\":true"));
    }

    @Test
    public void logosAreScaledAndFailuresLeaveTheRowEmpty() throws Exception {
        page.call("play", payload);
        ListView list = (ListView) screen(openPlayer(shadowOf(page.activity).getNextStartedActivityForResult())).getChildAt(1);
        ImageView wide = (ImageView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        ImageView failed = (ImageView) ((ViewGroup) list.getAdapter().getView(1, null, list)).getChildAt(0);
        // Logos load off the main thread, so the test idles until the drawable arrives.
        page.idleUntil(() -> wide.getDrawable() != null);
        // The 400 by 100 logo comes back as 160 by 40, the same 4 to 1 shape.
        assertEquals(160, ((BitmapDrawable) wide.getDrawable()).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) wide.getDrawable()).getBitmap().getHeight());
        // The logo at port 1 fails and the row's image stays empty.
        assertNull(failed.getDrawable());
    }

    @Test
    public void aRecycledRowNeverDrawsItsOldLogoAndLogosAreCached() throws Exception {
        LogoLoader loader = new LogoLoader();
        ImageView recycled = new ImageView(page.activity);
        ImageView fresh = new ImageView(page.activity);
        String url = "http://127.0.0.1:" + logos.getAddress().getPort() + "/wide.png";
        loader.load(recycled, url);
        // Rebinds the view to an empty logo while the first download runs, as a reused row would.
        loader.load(recycled, "");
        loader.load(fresh, url);
        page.idleUntil(() -> fresh.getDrawable() != null);
        // Waits and idles again so any late delivery to the rebound view would have landed before
        // the check.
        Thread.sleep(300);
        page.idle();
        assertNull(recycled.getDrawable());
        // The next row with that logo takes it from the cache at once.
        ImageView cached = new ImageView(page.activity);
        // No idling here: the drawable must be set by the time load returns.
        loader.load(cached, url);
        assertTrue(cached.getDrawable() != null);
        loader.shutdown();
    }
}
