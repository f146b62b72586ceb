/*
 * Sends small JSON POST requests over HTTPS with strict bounds and returns the reply body with its
 * elapsed time. post checks the URL, sets timeouts from the caller's elapsedRealtime deadline
 * capped at ten seconds, optionally adds a bearer grant and reads at most 4096 bytes. A 401 or 403
 * is raised as Denied so callers can tell refusal from other failures. close may run on another
 * thread: it flags the client closed and disconnects the connection in flight, which post notices
 * at each timeout update.
 */
package com.zalletor.game.launcher;

import android.os.SystemClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class PackSessionClient implements AutoCloseable {
    /**
     * Upper bound in bytes for both request bodies and reply bodies.
     */
    static final int LIMIT = 4096;
    /**
     * The connection in flight, published so close on another thread can disconnect it.
     */
    private volatile HttpsURLConnection active;
    private volatile boolean closed;

    /**
     * Encodes 1 to 16 chars strictly into at most 16 UTF-8 bytes; the 64-byte buffer fits any 16
     * chars, and 16 ASCII chars give 16 bytes and pass, while six 3-byte chars give 18 and are
     * rejected.
     */
    static byte[] utf8(char[] value) throws Exception {
        if (value == null || value.length == 0 || value.length > 16) {
            throw new Exception("credential_bound");
        }
        ByteBuffer bytes = ByteBuffer.allocate(64);
        try {
            CharsetEncoder encoder =
                    StandardCharsets.UTF_8.newEncoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT);
            CoderResult result = encoder.encode(
                    CharBuffer.wrap(value), bytes, true);
            // Malformed or unmappable input, such as a lone surrogate, raises the encoder's
            // exception instead of being replaced.
            if (!result.isUnderflow()) {
                result.throwException();
            }
            result = encoder.flush(bytes);
            if (!result.isUnderflow()) {
                result.throwException();
            }
            bytes.flip();
            if (bytes.remaining() == 0 || bytes.remaining() > 16) {
                throw new Exception("credential_bound");
            }
            byte[] credential = new byte[bytes.remaining()];
            bytes.get(credential);
            return credential;
        } finally {
            // The backing array is wiped even on failure, leaving the returned copy as the only
            // one.
            Arrays.fill(bytes.array(), (byte) 0);
        }
    }

    /**
     * Two lowercase hex chars per byte: 0xAB gives x = 171, x >>> 4 = 10 for 'a' and x & 0x0f = 11
     * for 'b'.
     */
    static String hex(byte[] value) {
        final char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[value.length * 2];
        for (int i = 0; i < value.length; i++) {
            int x = value[i] & 0xff;
            out[i * 2] = digits[x >>> 4];
            out[i * 2 + 1] = digits[x & 0x0f];
        }
        try {
            return new String(out);
        } finally {
            Arrays.fill(out, '\0');
        }
    }

    /**
     * Milliseconds left before the deadline, capped at 10000 so the int cast cannot overflow; it
     * throws once the client is closed, the thread is interrupted or the deadline has passed.
     */
    private int remaining(long deadline) throws Exception {
        long left = deadline - SystemClock.elapsedRealtime();
        if (closed || Thread.currentThread().isInterrupted() || left <= 0) {
            throw new Exception("request_expired");
        }
        return (int) Math.min(left, 10_000);
    }

    /**
     * Overload with a ten-second deadline counted from now.
     */
    Reply post(String endpoint, byte[] body, byte[] grant) throws Exception {
        return post(endpoint, body, grant, SystemClock.elapsedRealtime() + 10_000);
    }

    Reply post(String endpoint, byte[] body, byte[] grant, long deadline) throws Exception {
        if (closed || body == null || body.length == 0 || body.length > LIMIT) {
            throw new Exception("request_rejected");
        }
        URL url = new URL(endpoint);
        // Only https URLs without user info, fragment or query are accepted.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
                || url.getRef() != null || url.getQuery() != null) {
            throw new Exception("https_required");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Published before any I/O so a concurrent close can disconnect it.
        active = connection;
        long started = System.nanoTime();
        // One byte larger than LIMIT so a reply over the bound is detected rather than truncated.
        byte[] temporary = new byte[LIMIT + 1];
        try {
            if (closed) {
                throw new Exception("cancelled");
            }
            // Connect and read timeouts are each recomputed from the deadline and never exceed ten
            // seconds.
            connection.setConnectTimeout(remaining(deadline));
            connection.setReadTimeout(remaining(deadline));
            // Redirects are not followed, so any 3xx status ends as response_rejected.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-store");
            if (grant != null) {
                boolean present = false;
                for (byte value : grant) {
                    present |= value != 0;
                }
                if (grant.length != 32 || !present) {
                    throw new Exception("grant_rejected");
                }
                // The 32-byte grant travels as 64 hex characters; an all-zero or wrong-length
                // grant is refused before sending.
                connection.setRequestProperty("Authorization", "Bearer " + hex(grant));
            }
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                remaining(deadline);
                output.write(body);
            }
            connection.setReadTimeout(remaining(deadline));
            int status = connection.getResponseCode();
            // 401 and 403 become Denied so preflight can report refusal as false instead of an
            // error.
            if (status == 403 || status == 401) {
                throw new Denied(status);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("response_rejected");
            }
            String type = connection.getContentType();
            // Accepts application/json, optionally with a utf-8 charset, case-insensitively.
            if (type == null || !type.toLowerCase(Locale.ROOT).matches(
                    "application/json(;\\s*charset=utf-8)?")) {
                throw new Exception("response_type");
            }
            long length = connection.getContentLengthLong();
            // An unknown length of -1 passes here and is compared with the read total only when it
            // is known.
            if (length == 0 || length > LIMIT) {
                throw new Exception("response_bound");
            }
            int total = 0;
            try (InputStream input = connection.getInputStream()) {
                while (true) {
                    // Time since the connection was opened is capped at ten seconds whatever the
                    // caller's deadline.
                    if ((System.nanoTime() - started) / 1_000_000 >= 10_000) {
                        throw new Exception("request_expired");
                    }
                    connection.setReadTimeout(remaining(deadline));
                    // Reads into the rest of temporary; once total reaches 4097 the check below
                    // throws.
                    int read = input.read(temporary, total, temporary.length - total);
                    if (read < 0) {
                        break;
                    }
                    total += read;
                    if (total > LIMIT) {
                        throw new Exception("response_bound");
                    }
                }
            }
            long elapsed = (System.nanoTime() - started) / 1_000_000;
            remaining(deadline);
            // Rejects an empty body, an exchange of ten seconds or more, or a body whose size
            // differs from a declared Content-Length.
            if (elapsed >= 10_000 || total == 0
                    || (length >= 0 && length != total)) {
                throw new Exception("response_rejected");
            }
            return new Reply(Arrays.copyOf(temporary, total), elapsed);
        } finally {
            Arrays.fill(temporary, (byte) 0);
            connection.disconnect();
            if (active == connection) {
                active = null;
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        HttpsURLConnection connection = active;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Reusable only with a positive current time and more than 300 seconds left; the bound on
     * nowSeconds keeps nowSeconds + 300 from overflowing.
     */
    static boolean reusableGrant(long expiry, long nowSeconds) {
        return nowSeconds > 0
                && nowSeconds <= Long.MAX_VALUE - 300
                && expiry > nowSeconds + 300;
    }

    /**
     * close zeroes the reply bytes, so callers must consume or copy them inside the try block.
     */
    static final class Reply implements AutoCloseable {
        final byte[] bytes;
        final long elapsedMs;

        Reply(byte[] bytes, long elapsedMs) {
            this.bytes = bytes;
            this.elapsedMs = elapsedMs;
        }

        @Override
        public void close() {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * Carries the HTTP status of a 401 or 403 refusal.
     */
    static final class Denied extends Exception {
        final int status;

        Denied(int status) {
            this.status = status;
        }
    }
}
