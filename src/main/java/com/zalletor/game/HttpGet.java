/*
 * Runs size-capped HTTPS GET requests on background threads and lets a caller poll them by integer
 * id. baslat checks the input, takes one of six concurrency slots, registers a Sonuc in the shared
 * map and starts a worker that fills it in. durum and kod only read that entry, while veri and
 * iptal remove it, so either call ends the id. A return of 0 from baslat means the request was
 * refused.
 */
package com.zalletor.game;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

public final class HttpGet {

    private static final String TAG = "ZalleTor";
    private static final int ES_ZAMANLI = 6;

    // durum: -1 = in progress, 1 = done, 3 = size limit exceeded, 4 = failed
    private static final class Sonuc {
        volatile int durum = -1;
        volatile int kod = 0;
        volatile byte[] veri = null;
        volatile boolean iptal = false;
    }

    private static final ConcurrentHashMap<Integer, Sonuc> sIstekler = new ConcurrentHashMap<>();
    private static final AtomicInteger sSonId = new AtomicInteger(0);
    private static final AtomicInteger sEtkin = new AtomicInteger(0);

    private HttpGet() {}

    public static int baslat(final String url, final int maxBytes, final int zamanAsimiMs) {
        if (url == null || !url.startsWith("https://") || maxBytes <= 0) return 0;
        // Incrementing before comparing stops two callers from both taking the last slot; with six
        // running, a seventh sees 7, undoes it and gets 0.
        if (sEtkin.incrementAndGet() > ES_ZAMANLI) {
            sEtkin.decrementAndGet();
            return 0;
        }
        int id = sSonId.incrementAndGet();
        // After Integer.MAX_VALUE the counter wraps negative, so it restarts at 1, which keeps 0
        // free as the refusal value.
        if (id <= 0) {
            id = 1;
            sSonId.set(1);
        }
        final Sonuc s = new Sonuc();
        sIstekler.put(id, s);

        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                if (!(c instanceof HttpsURLConnection)) {
                    throw new IOException("TLS gerekli");
                }
                c.setInstanceFollowRedirects(false);
                c.setUseCaches(false);
                // The connect wait is capped while the read wait is not: 10000 gives 4000 ms to
                // connect and 10000 ms per read.
                c.setConnectTimeout(Math.min(zamanAsimiMs, 4000));
                c.setReadTimeout(zamanAsimiMs);
                c.setRequestProperty("User-Agent", "ZalleTor-Gif/1");
                s.kod = c.getResponseCode();
                // Status 400 and above reads the error body, which may be null and then yields
                // empty data with durum 1.
                InputStream in = s.kod >= 400 ? c.getErrorStream() : c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream(16 * 1024);
                int yazilan = 0;
                if (in != null) {
                    try (InputStream girdi = in) {
                        byte[] tampon = new byte[16 * 1024];
                        int n;
                        while ((n = girdi.read(tampon)) > 0) {
                            if (s.iptal) throw new IOException("iptal");
                            out.write(tampon, 0, n);
                            yazilan += n;
                            // Exactly maxBytes is accepted; one byte more sets 3 and leaves veri
                            // null.
                            if (yazilan > maxBytes) {
                                s.durum = 3;
                                return;
                            }
                        }
                    }
                }
                s.veri = out.toByteArray();
                s.durum = 1;
            } catch (Exception e) {
                Log.w(TAG, "HttpGet basarisiz: " + e.getClass().getSimpleName());
                s.durum = 4;
            } finally {
                if (c != null) c.disconnect();
                // Runs on every exit, including the size-limit return, so the slot is always
                // released.
                sEtkin.decrementAndGet();
            }
        }, "HttpGet").start();
        return id;
    }

    public static int durum(int id) {
        Sonuc s = sIstekler.get(id);
        // 0 means an unknown or already removed id, unlike -1 for still running.
        return s == null ? 0 : s.durum;
    }

    public static int kod(int id) {
        Sonuc s = sIstekler.get(id);
        return s == null ? 0 : s.kod;
    }

    public static byte[] veri(int id) {
        // Data can be taken once; calling this early removes the entry and returns null while the
        // worker keeps running.
        Sonuc s = sIstekler.remove(id);
        return s == null ? null : s.veri;
    }

    public static void iptal(int id) {
        Sonuc s = sIstekler.remove(id);
        // The worker only notices this flag after its next successful read.
        if (s != null) s.iptal = true;
    }
}
