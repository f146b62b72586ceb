/*
 * Describes one APK update (version, minimum version, download URL, size and SHA-256) and
 * downloads it with resume support. The constructor validates every field and limits the URL to
 * plain https, or http to localhost during local development, with no query, user info, fragment
 * or dot segments. Aktarici streams the file into a temporary file while hashing it, and records
 * the expected hash, the size and the server's validator in a properties meta file. After a
 * dropped connection it resumes from the file's current length with Range plus If-Range,
 * re-hashing the existing prefix first. Kanal supplies connections and receives progress and log
 * text, and iptalEt may be called from another thread to stop a transfer.
 */
package com.zalletor.game.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

final class ApkUpdatePolicy {

    /**
     * Carries a Neden category plus a numeric detail: an HTTP status, a byte count, or -1 when
     * neither applies.
     */
    static final class AktarimHatasi extends Exception {
        final Neden neden;
        final long deger;

        /**
         * The message is the category name plus an optional detail, for example "BOYUT:
         * beklenenden fazla veri".
         */
        AktarimHatasi(Neden neden, long deger, String ayrinti, Throwable cause) {
            super(neden + (ayrinti == null ? "" : ": " + ayrinti), cause);
            this.neden = neden;
            this.deger = deger;
        }

        AktarimHatasi(Neden neden, long deger, String ayrinti) {
            this(neden, deger, ayrinti, null);
        }
    }

    enum Neden {
        AG,
        ZAMAN_ASIMI,
        HTTP,
        BOYUT,
        SHA,
        IPTAL,
        DEPOLAMA,
        IMZA,
        GECERSIZ,
        KURULUM;

        /**
         * Only HTTP, BOYUT and SHA return true; every other reason, including network loss,
         * timeouts, cancellation and storage errors, returns false.
         */
        boolean kiriciylaDuzelir() {
            return this == HTTP || this == BOYUT || this == SHA;
        }
    }

    /**
     * This is 134,217,728 bytes. The constructor rejects a declared size above it, and Aktarici
     * never writes more than the declared size.
     */
    static final long APK_LIMIT = 128L * 1024L * 1024L;
    static final int METADATA_LIMIT = 64 * 1024;
    /** TCP bağlantı kurma */
    static final int BAGLANTI_MS = 15_000;
    /** İki veri paketi arasindaki en fazla bekleme (read timeout'u). */
    static final int VERI_BEKLEME_MS = 60_000;
    /** İki yeniden bağlanma arasi en az bekleme. */
    static final int YENIDEN_BAGLANMA_MS = 2_000;
    /** Hiç ilerleme olmadan bu kadar yeniden denemeden sonra aktarım ağ hatasıyla biter. */
    static final int ILERLEMESIZ_DENEME = 4;

    /**
     * After construction, version is positive, minVersion lies between 0 and version, bytes lies
     * between 1 and APK_LIMIT, and sha256 is 64 lowercase hex digits.
     */
    final int version;
    final int minVersion;
    final String versionName;
    final URL url;
    final long bytes;
    final String sha256;

    /**
     * Uses minVersion 0, so zorunlu is never true for a non-negative installed version. There is
     * no version name, and local http is not allowed.
     */
    ApkUpdatePolicy(int version, String url, long bytes, String sha) throws Exception {
        this(version, 0, null, url, bytes, sha, false);
    }

    ApkUpdatePolicy(int version, int minVersion, String versionName, String url, long bytes,
            String sha, boolean yerelGelistirme)
            throws Exception {
        // Every bad field throws the same generic "update_policy" exception. Uppercase hex is
        // rejected, which keeps the expected digest in the same lowercase form that hex() produces
        // for the string comparisons in Aktarici.
        if (version <= 0 || minVersion < 0 || minVersion > version || bytes <= 0 || bytes > APK_LIMIT
                || sha == null || !sha.matches("[0-9a-f]{64}") || sha.matches("0{64}")
                || (versionName != null && !gecerliSurumAdi(versionName)))
            throw new Exception("update_policy");
        this.version = version;
        this.minVersion = minVersion;
        this.versionName = versionName;
        this.url = adres(url, yerelGelistirme);
        this.bytes = bytes;
        this.sha256 = sha;
    }

    /**
     * Accepts 1 to 32 letters, digits, dots, underscores or hyphens. For example, "1.2.0-beta"
     * passes, and "1.2 beta" fails on the space.
     */
    static boolean gecerliSurumAdi(String deger) {
        return deger != null && deger.matches("[0-9A-Za-z._-]{1,32}");
    }

    static URL https(String deger) throws Exception {
        return adres(deger, false);
    }

    /**
     * Every rejection throws "https_required", even when the scheme was https and something else,
     * such as a query, failed. http is allowed only when yerelGelistirme is set and the host is
     * exactly localhost or 127.0.0.1.
     */
    static URL adres(String deger, boolean yerelGelistirme) throws Exception {
        if (deger == null || deger.length() > 2048) throw new Exception("https_required");
        URI uri = new URI(deger);
        String host = uri.getHost();
        String path = uri.getRawPath();
        int port = uri.getPort();
        boolean yerelHttp = "http".equals(uri.getScheme()) && yerelGelistirme
                && ("localhost".equals(host) || "127.0.0.1".equals(host));
        // The host pattern admits only ASCII letters, digits, dots and hyphens, so IPv6 literals
        // fail. The path pattern has no percent sign, so escaped paths fail. A port of -1 means
        // none was given.
        if ((!"https".equals(uri.getScheme()) && !yerelHttp) || host == null || host.length() > 253
                || !host.matches("[A-Za-z0-9.-]+")
                || host.startsWith(".") || host.endsWith(".") || host.contains("..")
                || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
                || (port != -1 && (port < 1 || port > 65535))
                || path == null || !path.matches("/[A-Za-z0-9_./-]*"))
            throw new Exception("https_required");
        // The -1 limit keeps empty segments. "/a/../b" and "/./x" are rejected, while "/a//b"
        // passes.
        for (String segment : path.split("/", -1))
            if (segment.equals(".") || segment.equals(".."))
                throw new Exception("https_required");
        return uri.toURL();
    }

    /** Adrese sha256 sorgu parametresi ekler; HTTPS yolu değişmez. */
    URL kiriciliUrl() throws Exception {
        // Plain concatenation works because adres rejected any existing query, so this is always
        // the only one, and the hex digest needs no encoding.
        return new URL(url.toString() + "?sha256=" + sha256);
    }

    /**
     * Prefers a quoted strong ETag. A weak W/"…" value does not start with a quote, so it falls
     * through to Last-Modified. When neither can be used, this returns null and metaYaz stores no
     * validator, so devamUzunlugu later discards any partial file and the download restarts from
     * zero.
     */
    static String dogrulayici(HttpURLConnection connection) {
        String etag = connection.getHeaderField("ETag");
        if (etag != null && etag.startsWith("\"") && etag.endsWith("\"") && etag.length() > 2
                && etag.length() <= 256)
            return etag;
        String lastModified = connection.getHeaderField("Last-Modified");
        if (lastModified != null && !lastModified.isEmpty() && lastModified.length() <= 64)
            return lastModified;
        return null;
    }

    /**
     * The server's range must run exactly to the end of the file. For example, resuming at 1000 of
     * 5000 total expects "bytes 1000-4999/5000". Any other form, including a "*" total, fails.
     */
    static boolean aralikDogru(String content, long from, long toplam) {
        return content != null
                && content.trim().equals("bytes " + from + "-" + (toplam - 1) + "/" + toplam);
    }

    /**
     * SHA-256 is a required algorithm on every Java platform, so a failure here becomes an
     * unchecked exception instead of a checked one.
     */
    static MessageDigest yeniOzet() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes two lowercase digits per byte, keeping the leading zero, so byte 0x0a becomes "0a".
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte value : bytes)
            sb.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0xf, 16));
        return sb.toString();
    }

    /**
     * The check is strict, so an installed version equal to version is not new.
     */
    boolean yeni(long installedVersion) {
        return version > installedVersion;
    }

    /**
     * True only when the installed version is below minVersion.
     */
    boolean zorunlu(long installedVersion) {
        return installedVersion < minVersion;
    }

    /**
     * ac creates the connection and Aktarici then configures it; ilerleme receives the bytes so
     * far and the total; gunluk receives log text.
     */
    interface Kanal {
        HttpURLConnection ac(URL url) throws IOException;

        void ilerleme(long bayt, long toplam);

        void gunluk(String ileti);
    }

    /**
     * Owns the gecici and meta files for one plan. iptal and etkin are volatile because iptalEt
     * runs on a different thread from aktar.
     */
    static final class Aktarici {
        private final ApkUpdatePolicy plan;
        private final File gecici;
        private final File meta;
        private final Kanal kanal;
        private volatile boolean iptal;
        private volatile HttpURLConnection etkin;
        private int veriBeklemeMs = VERI_BEKLEME_MS;
        private int yenidenBaglanmaMs = YENIDEN_BAGLANMA_MS;

        Aktarici(ApkUpdatePolicy plan, File gecici, File meta, Kanal kanal) {
            this.plan = plan;
            this.gecici = gecici;
            this.meta = meta;
            this.kanal = kanal;
        }

        /**
         * The flag is set before the disconnect, so the blocking read fails with an IOException
         * that aktar then reports as IPTAL instead of retrying.
         */
        void iptalEt() {
            iptal = true;
            HttpURLConnection baglanti = etkin;
            if (baglanti != null) baglanti.disconnect();
        }

        void sil() {
            gecici.delete();
            meta.delete();
        }

        /** Yarim dosyayı ve kimliğini yeniden kullanarak aktarır (Range + If-Range). */
        void aktar(URL istenenUrl) throws AktarimHatasi {
            // A complete file whose meta matches the plan is re-hashed and reused without any
            // network access. If the hash does not match, both files are deleted and the download
            // starts over.
            if (metaUyuyor() && gecici.length() == plan.bytes) {
                if (plan.sha256.equals(ozet(plan.bytes))) {
                    kanal.gunluk("onceki indirme tam ve dogru, yeniden indirilmiyor");
                    kanal.ilerleme(plan.bytes, plan.bytes);
                    return;
                }
                sil();
            }

            // Progress is tracked across attempts: a stall is measured from the last attempt that
            // grew the file, not from the last error.
            long ilerlemeZamani = System.nanoTime();
            int ilerlemesizYeniden = 0;
            while (!iptal) {
                long onceki = devamUzunlugu();
                try {
                    String ozet = tekBaglanti(istenenUrl, onceki);
                    if (!plan.sha256.equals(ozet)) {
                        kanal.gunluk("SHA-256 uyusmuyor: beklenen " + plan.sha256 + " gelen " + ozet);
                        sil();
                        throw new AktarimHatasi(Neden.SHA, -1, ozet);
                    }
                    return;
                } catch (IOException e) {
                    if (iptal) throw new AktarimHatasi(Neden.IPTAL, -1, null);
                    // Progress means that the file grew during this attempt compared with its
                    // length when the attempt started.
                    long yeniUzunluk = gecici.isFile() ? gecici.length() : 0;
                    if (yeniUzunluk > onceki) {
                        ilerlemeZamani = System.nanoTime();
                        ilerlemesizYeniden = 0;
                    } else {
                        ilerlemesizYeniden++;
                    }
                    // With the defaults, four consecutive attempts that add no bytes, or 60,000 ms
                    // without growth, end the transfer. The reason is ZAMAN_ASIMI for a socket
                    // timeout or a time stall, and AG otherwise. Any attempt that grows the file
                    // resets both counters.
                    long durgunluk = (System.nanoTime() - ilerlemeZamani) / 1_000_000L;
                    if (durgunluk >= veriBeklemeMs || ilerlemesizYeniden >= ILERLEMESIZ_DENEME)
                        throw new AktarimHatasi(
                                e instanceof SocketTimeoutException || durgunluk >= veriBeklemeMs
                                        ? Neden.ZAMAN_ASIMI : Neden.AG,
                                yeniUzunluk, e.toString(), e);
                    kanal.gunluk("baglanti koptu (" + e + "), " + yeniUzunluk + "/" + plan.bytes
                            + " baytta yeniden baglaniliyor");
                    // Bağlantı denemeleri arasina en az yenidenBaglanmaMs konur.
                    bekle(yenidenBaglanmaMs);
                }
            }
            // Reached only when iptal is set between attempts.
            throw new AktarimHatasi(Neden.IPTAL, -1, null);
        }

        /**
         * Makes one request and returns the hex digest of the whole file. An IOException means the
         * failure can be retried; an AktarimHatasi ends the transfer.
         */
        private String tekBaglanti(URL istenenUrl, long devam) throws IOException, AktarimHatasi {
            HttpURLConnection baglanti = kanal.ac(istenenUrl);
            etkin = baglanti;
            try {
                // Checked after etkin is set, so a cancel that lands between the two steps is
                // still caught.
                if (iptal) throw new IOException("iptal");
                // Redirects are disabled, so a 3xx status ends up as an HTTP error. Identity
                // encoding keeps Content-Length and the byte counts equal to the file's own bytes.
                baglanti.setInstanceFollowRedirects(false);
                baglanti.setUseCaches(false);
                baglanti.setConnectTimeout(BAGLANTI_MS);
                baglanti.setReadTimeout(veriBeklemeMs);
                baglanti.setRequestProperty("Accept-Encoding", "identity");
                String beklenenIf = null;
                // If the server's file changed since the validator was saved, If-Range makes it
                // send the full file with 200, which restarts the write at 0.
                if (devam > 0) {
                    beklenenIf = metaOku().getProperty("dogrulayici");
                    baglanti.setRequestProperty("Range", "bytes=" + devam + "-");
                    baglanti.setRequestProperty("If-Range", beklenenIf);
                }
                int code = baglanti.getResponseCode();
                kanal.gunluk("APK HTTP " + code + (devam > 0 ? " (devam " + devam + ")" : "")
                        + " uzunluk=" + baglanti.getContentLengthLong()
                        + " cf-cache-status=" + baglanti.getHeaderField("cf-cache-status")
                        + " age=" + baglanti.getHeaderField("Age")
                        + " etag=" + baglanti.getHeaderField("ETag")
                        + " adres=" + istenenUrl);

                long yazilacakBaslangic = 0;
                // A 206 is accepted only when resuming. A 200 always rewrites from byte 0 and
                // stores fresh meta, even if a resume was requested.
                if (code == 206 && devam > 0) {
                    String aralik = baglanti.getHeaderField("Content-Range");
                    if (!aralikDogru(aralik, devam, plan.bytes)) {
                        kanal.gunluk("Content-Range uyusmuyor: " + aralik);
                        sil();
                        throw new IOException("aralik_uyusmuyor");
                    }
                    yazilacakBaslangic = devam;
                } else if (code == 200) {
                    long contentLength = baglanti.getContentLengthLong();
                    // A length of -1 means the length is unknown and passes here; the streaming
                    // check below still catches any excess.
                    if (contentLength >= 0 && contentLength != plan.bytes) {
                        sil();
                        throw new AktarimHatasi(Neden.BOYUT, contentLength,
                                "Content-Length " + contentLength + " != " + plan.bytes);
                    }
                    metaYaz(dogrulayici(baglanti));
                } else if (code == 416 && devam > 0) {
                    sil();
                    throw new IOException("aralik_reddedildi");
                } else {
                    // Every other status ends the transfer, including 206 without a resume, 3xx,
                    // 4xx and 5xx.
                    throw new AktarimHatasi(Neden.HTTP, code, "HTTP " + code);
                }

                MessageDigest digest = yeniOzet();
                long okunan = yazilacakBaslangic;
                // The existing prefix is hashed first, so the final digest covers the whole file
                // and not just the new bytes.
                if (yazilacakBaslangic > 0) ozetle(digest, yazilacakBaslangic);
                try (InputStream is = baglanti.getInputStream();
                        FileOutputStream os = new FileOutputStream(gecici, yazilacakBaslangic > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = is.read(buffer)) > 0) {
                        if (iptal) throw new IOException("iptal");
                        okunan += read;
                        // Excess bytes are caught before they are written, so the file never grows
                        // past plan.bytes.
                        if (okunan > plan.bytes) {
                            sil();
                            throw new AktarimHatasi(Neden.BOYUT, okunan, "beklenenden fazla veri");
                        }
                        os.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        kanal.ilerleme(okunan, plan.bytes);
                    }
                    // The data is forced to disk, so the length seen by the next attempt matches
                    // what was actually written.
                    os.getFD().sync();
                }
                // A short body keeps the file and its meta, so the retry resumes from the current
                // length.
                if (okunan != plan.bytes)
                    throw new IOException("erken_bitti " + okunan + "/" + plan.bytes);
                return hex(digest.digest());
            } finally {
                // Cleared so that a later iptalEt does not disconnect a connection that has
                // already finished.
                etkin = null;
                baglanti.disconnect();
            }
        }

        /**
         * Returns the offset to resume from, or 0 after deleting any leftovers. A partial file is
         * kept only if it is shorter than the plan and its meta matches with a non-empty
         * validator. For example, with plan.bytes of 5000, a file of 3000 resumes at 3000, and a
         * file of 5000 is deleted.
         */
        private long devamUzunlugu() throws AktarimHatasi {
            if (!gecici.isFile()) {
                meta.delete();
                return 0;
            }
            long length = gecici.length();
            String dogrulayici = metaUyuyor() ? metaOku().getProperty("dogrulayici") : null;
            if (length <= 0 || length >= plan.bytes || dogrulayici == null || dogrulayici.isEmpty()) {
                sil();
                return 0;
            }
            kanal.gunluk("yarim indirme bulundu: " + length + "/" + plan.bytes + " bayt, kaldigi yerden");
            return length;
        }

        /**
         * Both the hash and the size must match, so meta left over from a different update plan is
         * never used.
         */
        private boolean metaUyuyor() {
            Properties props = metaOku();
            return plan.sha256.equals(props.getProperty("sha256"))
                    && String.valueOf(plan.bytes).equals(props.getProperty("bytes"));
        }

        private Properties metaOku() {
            Properties props = new Properties();
            // A missing meta file, one of 4096 bytes or more, or an unreadable one yields empty
            // properties, and metaUyuyor then returns false.
            if (!meta.isFile() || meta.length() >= 4096) return props;
            try (InputStream is = new FileInputStream(meta)) {
                props.load(is);
            } catch (IOException ignored) {
                props.clear();
            }
            return props;
        }

        private void metaYaz(String dogrulayici) throws AktarimHatasi {
            Properties props = new Properties();
            props.setProperty("sha256", plan.sha256);
            props.setProperty("bytes", String.valueOf(plan.bytes));
            if (dogrulayici != null) props.setProperty("dogrulayici", dogrulayici);
            // Overwrites the previous meta file. A write failure ends the transfer as DEPOLAMA.
            try (OutputStream os = new FileOutputStream(meta)) {
                props.store(os, null);
            } catch (IOException e) {
                throw new AktarimHatasi(Neden.DEPOLAMA, -1, "meta yazilamadi", e);
            }
        }

        private String ozet(long length) throws AktarimHatasi {
            MessageDigest digest = yeniOzet();
            ozetle(digest, length);
            return hex(digest.digest());
        }

        /**
         * Reads exactly the first length bytes of gecici. A shorter file or a read error deletes
         * both files and ends the transfer as DEPOLAMA.
         */
        private void ozetle(MessageDigest digest, long length) throws AktarimHatasi {
            try (InputStream is = new FileInputStream(gecici)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while (length > 0
                        && (read = is.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0) {
                    digest.update(buffer, 0, read);
                    length -= read;
                }
                if (length != 0) throw new IOException("kisa dosya");
            } catch (IOException e) {
                sil();
                throw new AktarimHatasi(Neden.DEPOLAMA, -1, "yarim dosya okunamadi", e);
            }
        }

        private void bekle(long ms) throws AktarimHatasi {
            // Polls the cancel flag every 100 ms. An interrupt restores the thread's interrupt
            // status and is reported as IPTAL.
            long bitis = System.nanoTime() + ms * 1_000_000L;
            while (System.nanoTime() < bitis) {
                if (iptal) throw new AktarimHatasi(Neden.IPTAL, -1, null);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new AktarimHatasi(Neden.IPTAL, -1, null);
                }
            }
        }

        boolean iptalEdildi() {
            return iptal;
        }

        /**
         * Overrides the read timeout, which is also the stall limit, and the pause between
         * reconnects. It returns this for chaining and must be called before aktar.
         */
        Aktarici sureler(int veri, int yenidenBaglanma) {
            veriBeklemeMs = veri;
            yenidenBaglanmaMs = yenidenBaglanma;
            return this;
        }
    }
}
