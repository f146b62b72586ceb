/*
 * Sends a small POST over HTTPS with a 32-byte key as a hex bearer token and returns the status
 * code followed by the body, all on a background thread bounded by one deadline. fetch checks the
 * arguments, copies the inputs and starts a daemon worker that calls perform, and after a 403
 * optionally calls it once more with a renewed key, while the caller waits on the Exchange latch
 * for at most the timeout. Exchange is the shared state: the worker publishes the open connection
 * and the result under its lock, and the caller sets abandoned on timeout so a late result is
 * zeroed instead of delivered. ModernTls limits every socket to TLS 1.2 or 1.3, and buffers
 * holding keys, bodies or responses are zero-filled once they are no longer needed.
 */
package com.zalletor.game;

import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PackKeyHttp {
    private PackKeyHttp() {}

    /**
     * Returns 32 bytes from a fresh SecureRandom, or null when generation throws a runtime
     * exception, after clearing the partly filled array.
     */
    public static byte[] randomNative() {
        byte[] value = new byte[32];
        try {
            new SecureRandom().nextBytes(value);
            return value;
        } catch (RuntimeException e) {
            Arrays.fill(value, (byte) 0);
            return null;
        }
    }

    /**
     * Turns the shared deadline into milliseconds left and doubles as a checkpoint: it throws once
     * the deadline has passed or the thread is interrupted, which is how the caller's
     * worker.interrupt() stops later steps; the int cast holds because fetch caps the timeout at
     * 10000 ms.
     */
    private static int remaining(long deadline) throws IOException {
        long left = deadline - SystemClock.elapsedRealtime();
        if (left <= 0L || Thread.currentThread().isInterrupted()) {
            throw new IOException("Anahtar teslimi zaman asimi");
        }
        return (int) left;
    }

    /**
     * Runs one request and returns a frame of two status bytes followed by the body, or null when
     * the URL, status or length checks fail; only an https URL with a host and no user info, query
     * or fragment is accepted.
     */
    private static byte[] perform(
            Exchange exchange, String endpoint, byte[] body, byte[] key, long deadline,
            int maxResponse) throws Exception {
        URL url = new URL(endpoint);
        if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty()
                 || url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null) {
            return null;
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Registers the connection under the lock before any I/O so the caller can disconnect it
        // on timeout; if the caller has already given up, the connection is closed here and
        // nothing is sent.
        synchronized (exchange) {
            if (exchange.abandoned) {
                connection.disconnect();
                return null;
            }
            exchange.connection = connection;
        }
        connection.setSSLSocketFactory(
            new ModernTls((SSLSocketFactory) SSLSocketFactory.getDefault()));
        // Redirects and caches are off, so the body and Authorization header reach only the given
        // endpoint and no response is served from a cache.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(body.length);
        // Each timeout is recomputed from the deadline, so connect and read together cannot
        // outlast it.
        connection.setConnectTimeout(remaining(deadline));
        connection.setReadTimeout(remaining(deadline));
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        // An all-zero key means the request goes out without an Authorization header.
        if (!allZero(key)) {
            // 71 chars are 7 for the prefix plus two hex digits per key byte; for example byte
            // 0xA3 at index 0 writes 'a' at 7 and '3' at 8.
            char[] authorization = new char[71];
            char[] hex = "0123456789abcdef".toCharArray();
            "Bearer ".getChars(0, 7, authorization, 0);
            for (int i = 0; i < key.length; i++) {
                int value = key[i] & 0xff;
                authorization[7 + i * 2] = hex[value >>> 4];
                authorization[8 + i * 2] = hex[value & 0x0f];
            }
            try {
                connection.setRequestProperty("Authorization", new String(authorization));
            } finally {
                Arrays.fill(authorization, '\0');
            }
        }
        try (OutputStream output = connection.getOutputStream()) {
            // Checkpoint before writing, so an expired deadline stops the request before the body
            // is sent.
            remaining(deadline);
            output.write(body);
        }
        connection.setReadTimeout(remaining(deadline));
        int code = connection.getResponseCode();
        // Codes outside 100..599 and every 3xx are rejected, since redirects are not followed; 4xx
        // and 5xx frames are returned so the caller can act on them, such as a 403.
        if (code < 100 || code > 599 || (code >= 300 && code < 400)) {
            return null;
        }
        long declared = connection.getContentLengthLong();
        // A declared length over the limit fails early; an unknown length (-1) passes and is
        // checked while reading.
        if (declared > maxResponse) {
            return null;
        }
        // İlk iki bayt yanıt kodunu, kalanı gövdeyi taşır.
        byte[] framed = new byte[maxResponse + 3];
        // Status is stored big-endian, e.g. 403 becomes 0x01, 0x93; the buffer holds one byte
        // beyond the two header bytes plus maxResponse so an oversized body is detected rather
        // than silently cut.
        framed[0] = (byte) (code >>> 8);
        framed[1] = (byte) code;
        int total = 2;
        // Error statuses read the error stream, which may be null, giving an empty body.
        InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        try {
            try (InputStream source = input) {
                if (source != null) {
                    while (true) {
                        // The read timeout is reset before every read so a server sending bytes
                        // slowly still hits the deadline.
                        connection.setReadTimeout(remaining(deadline));
                        int read = source.read(framed, total, framed.length - total);
                        if (read < 0) break;
                        total += read;
                        // Example: maxResponse 100 gives a 103-byte buffer; a 101-byte body makes
                        // total 103, above 102, so null.
                        if (total > maxResponse + 2) return null;
                    }
                }
            }
            remaining(deadline);
            // With a declared length, the body must match it exactly; a short body returns null
            // instead of a partial frame.
            if (declared >= 0 && total - 2 != declared) return null;
            // The caller gets a trimmed copy; the finally block clears the working buffer on every
            // exit, including the null returns.
            return Arrays.copyOf(framed, total);
        } finally {
            Arrays.fill(framed, (byte) 0);
        }
    }

    // 403 yanıtında yetki yenilenir ve istek yeni anahtarla bir kez tekrarlanır.
    public static byte[] fetchNative(String endpoint, byte[] body, byte[] key,
            int timeoutMillis, int maxResponse) {
        return fetch(endpoint, body, key, timeoutMillis, maxResponse, true);
    }

    // Yetki yenilemesi olmadan tek istek.
    public static byte[] fetchNativeDirect(String endpoint, byte[] body, byte[] key,
            int timeoutMillis, int maxResponse) {
        return fetch(endpoint, body, key, timeoutMillis, maxResponse, false);
    }

    /**
     * ORs every byte so the loop always runs the full length; an empty array counts as all zero.
     */
    private static boolean allZero(byte[] value) {
        int combined = 0;
        for (byte octet : value) combined |= octet;
        return combined == 0;
    }

    private static byte[] fetch(String endpoint, byte[] body, byte[] key,
            int timeoutMillis, int maxResponse, boolean renewOnDenied) {
        // Rejects calls from the main thread, since this blocks for up to the timeout, and limits
        // body to 1..4096 bytes, key to exactly 32, timeout to 1..10000 ms and maxResponse to
        // 1..4096.
        if (Looper.myLooper() == Looper.getMainLooper() ||
                endpoint == null || body == null || body.length == 0 || body.length > 4096
                 || key == null || key.length != 32 || timeoutMillis <= 0
                 || timeoutMillis > 10000 || maxResponse <= 0 || maxResponse > 4096) return null;
        Exchange exchange = new Exchange();
        long start = SystemClock.elapsedRealtime();
        // The worker uses copies so it can zero them afterwards without touching the caller's
        // arrays, and caller changes after a timeout cannot reach it.
        byte[] bodyCopy = body.clone();
        byte[] keyCopy = key.clone();
        // One deadline covers both attempts and the renewal between them.
        long deadline = start + timeoutMillis;
        Thread worker = new Thread(() -> {
            byte[] result = null;
            byte[] recovered = null;
            byte[] retryKey = null;
            try {
                result = perform(exchange, endpoint, bodyCopy, keyCopy, deadline, maxResponse);
                // Retries only when renewal is requested, the key is not all zero and the first
                // two frame bytes decode to 403.
                if (renewOnDenied && !allZero(keyCopy) && result != null && result.length >= 2 &&
                        (((result[0] & 0xff) << 8) | (result[1] & 0xff)) == 403) {
                    // The first connection is closed and unregistered before renewal, so the
                    // finally block and the cancel path never act on it again.
                    HttpsURLConnection old = exchange.connection;
                    if (old != null) old.disconnect();
                    synchronized (exchange) {
                        exchange.connection = null;
                    }
                    remaining(deadline);
                    // Renewal gets the same deadline and a callback that reads abandoned under the
                    // lock.
                    recovered = PackGrantStore.renewNativeAfterDenied(
                        endpoint, keyCopy, deadline, () -> {
                            synchronized (exchange) {
                                return exchange.abandoned;
                            }
                        });
                    // Only a 40-byte reply is used, and its first 32 bytes become the retry key;
                    // anything else leaves the 403 frame as the result.
                    if (recovered != null && recovered.length == 40) {
                        remaining(deadline);
                        retryKey = Arrays.copyOf(recovered, 32);
                        // The 403 frame is cleared before the retry, so if the retry throws the
                        // result stays null.
                        Arrays.fill(result, (byte) 0);
                        result = null;
                        result = perform(exchange, endpoint, bodyCopy, retryKey, deadline, maxResponse);
                    }
                }
            } catch (Exception ignored) {
                // Hata durumunda o ana kadarki sonuç teslim edilir.
            } finally {
                // Closes whichever connection is still registered and clears every secret copy,
                // whatever happened above.
                HttpsURLConnection open = exchange.connection;
                if (open != null) open.disconnect();
                Arrays.fill(bodyCopy, (byte) 0);
                Arrays.fill(keyCopy, (byte) 0);
                if (recovered != null) Arrays.fill(recovered, (byte) 0);
                if (retryKey != null) Arrays.fill(retryKey, (byte) 0);
                // Under the same lock the caller uses to set abandoned, the result is either
                // published for the caller or zeroed, never both.
                synchronized (exchange) {
                    if (exchange.abandoned && result != null) Arrays.fill(result, (byte) 0);
                    else exchange.result = result;
                }
                // Counting down after publishing means a successful await always sees the result.
                exchange.finished.countDown();
            }
        }, "ZalleTor-KeyDelivery");
        // Daemon, so a stuck worker does not keep the process alive.
        worker.setDaemon(true);
        try {
            worker.start();
            // Takes the result and clears the field, so it is handed over only once.
            if (exchange.finished.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                synchronized (exchange) {
                    byte[] value = exchange.result;
                    exchange.result = null;
                    return value;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            // If the thread failed to start, its finally never runs, so the copies are cleared
            // here.
            Arrays.fill(bodyCopy, (byte) 0);
            Arrays.fill(keyCopy, (byte) 0);
        }

        // Timeout path: marks the exchange abandoned and zeroes any result that arrived after the
        // wait ended.
        synchronized (exchange) {
            exchange.abandoned = true;
            if (exchange.result != null) {
                Arrays.fill(exchange.result, (byte) 0);
                exchange.result = null;
            }
        }
        worker.interrupt();
        HttpsURLConnection connection = exchange.connection;
        if (connection != null) {
            // Disconnect runs on its own thread so this call returns at once even if disconnecting
            // blocks.
            Thread cancel = new Thread(connection::disconnect, "ZalleTor-KeyCancel");
            cancel.setDaemon(true);
            cancel.start();
        }
        return null;
    }

    /**
     * connection is volatile for reads outside the lock; result and abandoned change only under
     * the Exchange lock; finished is released once, by the worker.
     */
    static final class Exchange {
        final CountDownLatch finished = new CountDownLatch(1);
        volatile HttpsURLConnection connection;
        byte[] result;
        boolean abandoned;

        private Exchange() {}
    }

    /**
     * Wraps the system factory so each created socket must be an SSLSocket with only TLS 1.2 or
     * 1.3 enabled, otherwise it is closed and an IOException thrown; cipher suites pass through
     * unchanged.
     */
    private static final class ModernTls extends SSLSocketFactory {
        private final SSLSocketFactory system;
        ModernTls(SSLSocketFactory system) {this.system = system;}

        private Socket secure(Socket socket) throws IOException {
            if (!(socket instanceof SSLSocket secureSocket)) {
                socket.close();
                throw new IOException("TLS gerekli");
            }
            ArrayList<String> protocols = new ArrayList<>();
            // Intersects the platform's supported list with the two allowed versions, so only
            // versions the platform has are enabled.
            for (String item : secureSocket.getSupportedProtocols()) {
                if ("TLSv1.2".equals(item) || "TLSv1.3".equals(item)) protocols.add(item);
            }
            if (protocols.isEmpty()) {
                socket.close();
                throw new IOException("TLS 1.2 gerekli");
            }
            secureSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            return secureSocket;
        }

        @Override public String[] getDefaultCipherSuites() {return system.getDefaultCipherSuites();}
        @Override public String[] getSupportedCipherSuites() {return system.getSupportedCipherSuites();}
        @Override public Socket createSocket() throws IOException {return secure(system.createSocket());}
        @Override public Socket createSocket(Socket socket, String host, int port,
                boolean autoClose) throws IOException {
            return secure(system.createSocket(socket, host, port, autoClose));
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return secure(system.createSocket(host, port));
        }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort)
                throws IOException {return secure(system.createSocket(host, port, local, localPort));}
        @Override public Socket createSocket(InetAddress address, int port) throws IOException {
            return secure(system.createSocket(address, port));
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress local,
                int localPort) throws IOException {
            return secure(system.createSocket(address, port, local, localPort));
        }
    }
}
