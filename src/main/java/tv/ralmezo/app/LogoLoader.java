/*
 * Shows remote logos in ImageViews. load clears the view and tags it with the URL. It then either
 * uses a bitmap from an LRU cache keyed by URL, or fetches the image on a four-thread pool and
 * posts it to the main thread. fetch scales wide images down before they are cached.
 */
package tv.ralmezo.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny, dependency-free logo loader with a small LRU bitmap cache.
 */
final class LogoLoader {

    private static final int MAX_W = 160; // wider logos are scaled down to this width

    /**
     * Capacity is counted in bytes through sizeOf, so about 12 MiB of bitmaps; a 160x40 bitmap at
     * 4 bytes per pixel costs 25,600.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Load url into view. view.getTag() is set to the url so recycled rows don't get a stale image. */
    void load(final ImageView view, final String url) {
        view.setTag(url);
        view.setImageDrawable(null);
        if (url == null || url.isEmpty()) return;

        Bitmap hit = cache.get(url);
        if (hit != null) {
            view.setImageBitmap(hit);
            return;
        }

        pool.execute(() -> {
            Bitmap bmp = fetch(url);
            if (bmp == null) return;
            cache.put(url, bmp);
            main.post(() -> {
                if (url.equals(view.getTag())) view.setImageBitmap(bmp);
            });
        });
    }

    static Bitmap fetch(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setInstanceFollowRedirects(true);
            try (InputStream in = conn.getInputStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(in);
                if (bmp == null) return null;
                if (bmp.getWidth() > MAX_W) {
                    // Integer division keeps the aspect ratio: 400x100 becomes 160x40; Math.max
                    // stops a flat image such as 1000x5 from getting height 0.
                    int h = Math.max(1, bmp.getHeight() * MAX_W / bmp.getWidth());
                    bmp = Bitmap.createScaledBitmap(bmp, MAX_W, h, true);
                }
                return bmp;
            }
        } catch (Exception e) {
            // Any failure, from a bad URL to a timeout, returns null, so load leaves the view
            // blank and caches nothing.
            return null;
        }
    }

    void shutdown() {
        pool.shutdownNow();
    }
}
