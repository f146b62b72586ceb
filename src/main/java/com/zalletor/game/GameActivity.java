/*
 * Game entry activity built on SDLActivity. onCreate prepares the protected runtime and default
 * data before super.onCreate runs, because loadLibraries refuses to load native code until
 * mBootstrapReady is set. After startup, native code reaches the live instance through
 * SDLActivity's static mSingleton and getContext, and uses static entry points to toggle
 * background networking, open a GIF picker, and ask for the microphone permission. Picker and
 * permission results are left in static atomics that the native loop polls and consumes. Every
 * non-configuration destroy ends the process; a close requested through oyunuKapat is also covered
 * by a two-second shutdown watchdog.
 */
package com.zalletor.game;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.zalletor.game.launcher.ApkUpdater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

/**
 * Oyunun giris Activity'si. SDL'nin SDLActivity'sinden miras alir; korumali
 * calisma ortami hazirlanmadan native kutuphaneler yuklenmez.
 */
public class GameActivity extends SDLActivity {

    private static final String TAG = "ZalleTor";

    /** oyunuKapat bu etkinligi kapattiginda true olur. */
    private boolean mBuEtkinlikKapatiliyor = false;
    /**
     * Set only after the protected runtime and the locale defaults have been prepared. It gates
     * loadLibraries, resumeNativeThread and the updater work in onResume.
     */
    private boolean mBootstrapReady = false;
    /**
     * Makes startup event 16 fire on the first native resume of this instance only, not on every
     * later resume.
     */
    private boolean mStartupResumeLogged = false;
    // Bildirimden kapatmada onDestroy 2 saniye icinde bitmezse surec sonlandirilir.
    private final GameShutdownGuard mKapatmaKoruyucusu = new GameShutdownGuard(2000L, () -> {
        // Runs on the guard's watchdog thread once onDestroy has taken longer than 2000 ms, and
        // ends the process without waiting for SDL any longer.
        Log.w(TAG, "Bildirimden kapatma: SDL bekleme suresi doldu");
        android.os.Process.killProcess(android.os.Process.myPid());
    });

    /** Native taraf arka plan ag kullanimini acip kapatir. */
    public static boolean setBackgroundNetworkingEnabled(boolean enabled) {
        // getContext is SDL's static context, which is null before an activity exists; the call
        // then reports false without touching the controller.
        Context context = getContext();
        if (context == null) {
            Log.w(TAG, "setBackgroundNetworkingEnabled: context yok");
            return false;
        }
        // Uses the owner key "game_native", which differs from the "game_activity" key that
        // onCreate and onDestroy switch.
        return BackgroundNetworkingController.setOwnerEnabled(
                context, BackgroundNetworkingController.GAME_NATIVE_OWNER, enabled);
    }

    /** Etkin agin internet yetenegi olup olmadigini dondurur. */
    public static boolean hasNetworkNow() {
        Context context = getContext();
        if (context == null) return false;
        // Checks only NET_CAPABILITY_INTERNET, not validation, so a network that claims internet
        // access but cannot reach it still yields true. Any runtime failure from the system
        // service counts as offline.
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            Network active = manager.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = manager.getNetworkCapabilities(active);
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) {
            Log.w(TAG, "hasNetworkNow basarisiz", e);
            return false;
        }
    }

    @Override
    protected String[] getLibraries() {
        // SDL's loadLibraries loads only the names listed here, so "ghbootstrap" is the only
        // native library loaded this way.
        return new String[]{"ghbootstrap"};
    }

    @Override
    public void loadLibraries() {
        // This precondition fails whenever onCreate could not finish bootstrapping before calling
        // super.onCreate.
        if (!mBootstrapReady) throw new IllegalStateException("Korumali oyun hazirlanamadi");
        long start = StartupPhases.begin();
        boolean ok = false;
        try {
            super.loadLibraries();
            ok = true;
        } finally {
            // Phase 18 records the elapsed time and outcome even when loading throws; the
            // exception still propagates to the caller.
            StartupPhases.complete(18, start, ok);
        }
    }

    /**
     * Static, so the cleanup runs at most once per process even when the activity is recreated.
     */
    private static final AtomicBoolean sLegacyCleanupStarted = new AtomicBoolean(false);

    private static void scheduleLegacyCleanup(File root) {
        // compareAndSet lets only the first caller pass; later calls, including concurrent ones,
        // return at once.
        if (!sLegacyCleanupStarted.compareAndSet(false, true)) return;
        Thread cleaner = new Thread(() -> {
            long start = SystemClock.elapsedRealtime();
            try {
                // Background priority keeps file deletion from competing with the game's render
                // and audio threads.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                LegacyRuntimeCleanup.Result r = LegacyRuntimeCleanup.clean(root);
                Log.i("ZalleTorCleanup", "GH_LEGACY_CLEANUP files=" + r.deletedFiles
                        + " dirs=" + r.deletedDirectories + " bytes=" + r.deletedBytes
                        + " kept=" + r.preservedCandidates + " recovered=" + r.recoveredFiles
                        + " errors=" + r.failures + " ms=" + (SystemClock.elapsedRealtime() - start));
            } catch (IOException | RuntimeException e) {
                // Only the elapsed time is logged on failure; the exception itself is dropped.
                Log.w("ZalleTorCleanup", "GH_LEGACY_CLEANUP_FAILED ms="
                        + (SystemClock.elapsedRealtime() - start));
            }
        }, "ZalleTor-LegacyCleanup");
        cleaner.setPriority(Thread.MIN_PRIORITY);
        cleaner.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StartupPhases.event(11);
        // Pencere ayarlari super.onCreate'ten once yapilir.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window flags must be set before super.onCreate builds SDL's surface and view.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SHORT_EDGES lets the game draw into a display cutout on the short edges instead of being
        // letterboxed.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // A failure at any step stops the rest of the steps. Because dataRoot is first called
        // while preparing the locale, a missing storage directory leaves mBootstrapReady false.
        try {
            ProtectedRuntime.initialize(this);
            ProtectedRuntime.prepareGame();
            long locale = StartupPhases.begin();
            RuntimeDefaults.prepare(dataRoot(),
                    () -> new ByteArrayInputStream(ProtectedRuntime.readDefaultLocale()));
            StartupPhases.complete(13, locale, true);
            // Set after the locale step but before the music step, so a failure in music
            // preparation or cleanup scheduling still leaves the bootstrap marked ready.
            mBootstrapReady = true;
            long music = StartupPhases.begin();
            MusicStateDefaults.Result musicResult = MusicStateDefaults.prepare(dataRoot());
            StartupPhases.complete(14, music, true);
            Log.i("ZalleTorCleanup", "GH_MUSIC_STATE migrated=" + musicResult.migratedFiles
                    + " files=" + musicResult.removedFiles + " dirs=" + musicResult.removedDirectories
                    + " bytes=" + musicResult.copiedBytes
                    + " kept=" + musicResult.preserved
                    + " errors=" + musicResult.failures);
            // Starts only after both default steps have succeeded, and it runs off the UI thread.
            scheduleLegacyCleanup(dataRoot());
        } catch (IOException | RuntimeException | LinkageError e) {
            // Only a fixed message is logged. Execution continues into super.onCreate, where
            // loadLibraries then throws.
            Log.e(TAG, "Korumali oyun hazirlanamadi");
        }

        long oncreate = StartupPhases.begin();
        boolean ok = false;
        try {
            // SDLActivity.onCreate calls loadLibraries, so a failed bootstrap surfaces here as the
            // library failure SDL reports.
            super.onCreate(savedInstanceState);
            ok = true;
        } finally {
            StartupPhases.complete(15, oncreate, ok);
        }

        if (!mBootstrapReady) {
            // Closes the activity when preparation failed; onDestroy will then end the process.
            finish();
            return;
        }

        // SDL kutuphaneleri yuklenemediyse ya da offline dogrulama modundaysak
        // asagidaki adimlar atlanir.
        if (mBrokenLibraries) return;
        // Subclasses return true from isOfflineValidation to skip the networking, permission and
        // updater steps.
        if (isOfflineValidation()) return;

        // Oyun oturumu suresince arka plan ag kullanimina izin verilir.
        BackgroundNetworkingController.setOwnerEnabled(
                this, BackgroundNetworkingController.GAME_ACTIVITY_OWNER, true);

        // Once bildirim izni istenir; diyalog acilmadiysa pil muafiyeti hemen sorulur.
        if (!bildirimIzniIste()) {
            // If the notification dialog did open, onRequestPermissionsResult asks for the battery
            // exemption afterwards, so two system screens never overlap.
            pilMuafiyetiIste();
        }
        StartupPhases.event(17);
    }

    @Override
    protected void resumeNativeThread() {
        // Keeps the native thread paused when the native code was never loaded.
        if (!mBootstrapReady) return;
        if (!mStartupResumeLogged) {
            mStartupResumeLogged = true;
            StartupPhases.event(16);
        }
        super.resumeNativeThread();
    }

    /**
     * Hook that always returns false here; it is shared by onCreate and onResume.
     */
    protected boolean isOfflineValidation() {
        return false;
    }

    /**
     * ApkUpdater bir kez kurulur ve her onResume'da bilgilendirilir.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same three gates as onCreate, so no updater exists when startup was cut short.
        if (mBootstrapReady && !mBrokenLibraries && !isOfflineValidation()) {
            // Created lazily once per activity instance; every resume then forwards to the same
            // updater.
            if (mApkGuncelleyici == null) {
                mApkGuncelleyici = new ApkUpdater(this, new ApkUpdater.Sonuc() {
                    @Override public void kurulumBasladi() {
                        Log.i(TAG, "APK guncellemesi oyun icinden acildi");
                    }
                    @Override public void devamEt() {}
                    @Override public void kapat() {
                        // The updater closes the game through the same path as a notification
                        // close, including the shutdown watchdog.
                        GameActivity.oyunuKapat();
                    }
                }, true);
            }
            mApkGuncelleyici.onResume();
        }
    }

    private ApkUpdater mApkGuncelleyici;

    @Override
    protected void onDestroy() {
        // Tells the updater first, before the activity and SDL tear down.
        if (mApkGuncelleyici != null) mApkGuncelleyici.kapatildi();
        // Kapatma isteginin bu etkinlige ait olup olmadigi bir kez belirlenir.
        boolean closingFromNotification = sKapatIstendi && mBuEtkinlikKapatiliyor;
        // Read once so that arming, the watchdog decision and the kill decision all see the same
        // value.
        boolean changingConfigurations = isChangingConfigurations();
        // Starts the watchdog only for a notification close that is not a configuration change;
        // otherwise arm does nothing.
        mKapatmaKoruyucusu.arm(closingFromNotification, changingConfigurations);
        // The inner finally makes super.onDestroy run even if the networking toggle throws. The
        // outer finally decides the process's fate even if super.onDestroy throws.
        try {
            try {
                BackgroundNetworkingController.setOwnerEnabled(
                        this, BackgroundNetworkingController.GAME_ACTIVITY_OWNER, false);
            } finally {
                super.onDestroy();
            }
        } finally {
            // Yapilandirma degisikliginde surec sonlandirilmaz.
            if (closingFromNotification && !changingConfigurations
                    && mKapatmaKoruyucusu.finish()) {
                // finish returned true, so the watchdog had not expired yet and is now stopped
                // before the kill.
                Log.i(TAG, "Bildirimden kapatildi, surec sonlandiriliyor");
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                // Stops a watchdog that is still waiting. After an expiry it does nothing, because
                // the timeout action has already ended the process.
                mKapatmaKoruyucusu.cancel();
                // Any real destroy ends the process; only a configuration change keeps it alive
                // for the recreated activity.
                if (!changingConfigurations) {
                    Log.i(TAG, "Oyun bitti, surec sonlandiriliyor");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    }

    /**
     * Oyun etkinligini kapatir; herhangi bir thread'den cagrilabilir.
     */
    public static void oyunuKapat() {
        // Captures the current SDL instance once, so the check on the UI thread compares against
        // the instance that was live when the call was made.
        SDLActivity etkinlik = mSingleton; // SDLActivity'nin sınıf-kapsamlı alanı
        if (etkinlik == null) {
            Log.w(TAG, "oyunuKapat: oyun activity'si yok");
            return;
        }
        etkinlik.runOnUiThread(() -> {
            // The close request is already queued while onDestroy may clear
            // mSingleton; this captured owner makes that ordering safe.
            if (mSingleton != etkinlik || etkinlik.isChangingConfigurations()) return;
            // Only a GameActivity has the flag that onDestroy reads.
            if (!(etkinlik instanceof GameActivity)) return;
            ((GameActivity) etkinlik).mBuEtkinlikKapatiliyor = true;
            // Both this static flag and the instance flag must be set for onDestroy to treat the
            // close as a notification close.
            sKapatIstendi = true;
            // Also removes the task from recents, not just the activity.
            etkinlik.finishAndRemoveTask();
        });
    }

    /** Bildirim kapatma istegini onDestroy'daki oyun sahipligiyle eslestirir. */
    private static volatile boolean sKapatIstendi = false;

    // ------------------------------------------------------------------
    // Oyun ici izinler ve yardimcilar: bildirim, pil optimizasyonu, mikrofon,
    // GIF secici. Tercihler uygulamanin SharedPreferences'ina yazilir.
    // ------------------------------------------------------------------

    private static final String TERCIH_DOSYASI = "zalletor_oyun";
    private static final String TERCIH_PIL_SORULDU = "pil_muafiyeti_soruldu";
    private static final String TERCIH_MIKROFON_ISTENDI = "mikrofon_istendi";
    /**
     * The request codes differ so that onActivityResult and onRequestPermissionsResult can route
     * each result to the right handler.
     */
    private static final int IZIN_ISTEGI_BILDIRIM = 18248;
    private static final int IZIN_ISTEGI_MIKROFON = 18249;
    private static final int GIF_SECICI_ISTEGI = 18246;

    // GIF secici durumu — native oyun dongusunden JNI ile okunur.
    // -1 = secici acik/bekliyor, 0 = bos, 1 = veri hazir, 2 = vazgecildi,
    // 3 = çok büyük (>1 MB), 4 = okuma hatası
    private static final int GIF_AZAMI_BAYT = 1024 * 1024;
    /**
     * Native code polls this value. Only -1 blocks a new picker, and error values are cleared on
     * their first read.
     */
    private static final AtomicInteger sGifDurum = new AtomicInteger(0);
    /**
     * Written before the state becomes 1, so a reader that sees 1 also sees the bytes, because
     * both writes are volatile.
     */
    private static volatile byte[] sGifVeri = null;

    /** GIF seciciyi acar; etkinlik yoksa veya secim zaten bekliyorsa false doner. */
    public static boolean gifSeciciAc() {
        final SDLActivity etkinlik = mSingleton;
        // Returns false with no activity, or while a pick is pending (state -1), so two pickers
        // are never open at once.
        if (etkinlik == null || sGifDurum.get() == -1) return false;
        // Clears old data before marking the pick as pending, so stale bytes cannot be taken for
        // the new pick.
        sGifVeri = null;
        sGifDurum.set(-1);
        etkinlik.runOnUiThread(() -> {
            try {
                Intent niyet = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                niyet.addCategory(Intent.CATEGORY_OPENABLE);
                niyet.setType("image/gif");
                // The result comes back to onActivityResult under GIF_SECICI_ISTEGI.
                etkinlik.startActivityForResult(niyet, GIF_SECICI_ISTEGI);
            } catch (RuntimeException e) {
                Log.w(TAG, "GIF secici acilamadi", e);
                // A picker that fails to launch is reported as a read error, which frees the
                // pending state.
                sGifDurum.set(4);
            }
        });
        return true;
    }

    public static int gifSeciciDurum() {
        // States -1, 0 and 1 are returned unchanged; 1 persists until gifSeciciVeri takes the
        // data.
        int durum = sGifDurum.get();
        // Hata sonuclari bir kez okununca bos duruma doner.
        if (durum == 2 || durum == 3 || durum == 4) sGifDurum.compareAndSet(durum, 0);
        return durum;
    }

    public static byte[] gifSeciciVeri() {
        // Returns null when nothing was read; the state is always reset to 0, which also allows a
        // new picker to open.
        byte[] veri = sGifVeri;
        sGifVeri = null;
        sGifDurum.set(0);
        return veri;
    }

    @Override
    public void onActivityResult(int kod, int durum, Intent veri) {
        // Other request codes belong to SDL's own handling.
        if (kod != GIF_SECICI_ISTEGI) {
            super.onActivityResult(kod, durum, veri);
            return;
        }
        // A cancelled picker or a result with no URI both count as state 2.
        Uri uri = (durum == RESULT_OK && veri != null) ? veri.getData() : null;
        if (uri == null) {
            sGifDurum.set(2); // vazgecti
            return;
        }
        final ContentResolver cr = getContentResolver();
        // Reads on a separate thread so large files do not block the UI thread.
        new Thread(() -> {
            try (InputStream in = cr.openInputStream(uri)) {
                if (in == null) { sGifDurum.set(4); return; }
                ByteArrayOutputStream tampon = new ByteArrayOutputStream(65536);
                byte[] blok = new byte[16384];
                int okunan;
                // read returns -1 at end of stream, which ends the loop.
                while ((okunan = in.read(blok)) > 0) {
                    tampon.write(blok, 0, okunan);
                    // The check follows each write, so exactly 1,048,576 bytes (64 full 16 KiB
                    // blocks) is accepted, while one more byte gives state 3. On overflow the
                    // partial data is dropped and sGifVeri stays null.
                    if (tampon.size() > GIF_AZAMI_BAYT) { sGifDurum.set(3); return; }
                }
                sGifVeri = tampon.toByteArray();
                // An empty file is reported as a read error (4), not as ready data.
                sGifDurum.set(sGifVeri.length > 0 ? 1 : 4);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "GIF okunamadi", e);
                sGifDurum.set(4);
            }
        }, "GifSecici").start();
    }

    /**
     * API 33+ cihazlarda POST_NOTIFICATIONS iznini ister; sonuc geldiginde
     * pil muafiyeti istenir.
     *
     * @return izin diyalogu acildiysa true (cagiran pil adimini o zaman atlar)
     */
    private boolean bildirimIzniIste() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
        // straight to the battery step.
        if (Build.VERSION.SDK_INT < 33) return false;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    IZIN_ISTEGI_BILDIRIM);
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Bildirim izni istenemedi", e);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int istek, String[] izinler, int[] sonuc) {
        // SDL's own handling runs first, for every request code.
        super.onRequestPermissionsResult(istek, izinler, sonuc);
        // Runs whether the notification permission was granted or denied.
        if (istek == IZIN_ISTEGI_BILDIRIM) pilMuafiyetiIste();
        if (istek == IZIN_ISTEGI_MIKROFON) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (sonuc != null && sonuc.length > 0
                    && sonuc[0] == PackageManager.PERMISSION_GRANTED) {
                sMikrofonSonucu.set(1);   // verdi
            } else {
                // Gerekce gosterilmiyorsa red kalici sayilir (3).
                sMikrofonSonucu.set(shouldShowRequestPermissionRationale(
                        android.Manifest.permission.RECORD_AUDIO) ? 2 : 3);
            }
        }
    }

    /** Mikrofon izninin mevcut durumu: 0 = hic istenmedi, 1 = verildi,
     *  2 = reddedildi (etkinlik yoksa da), 3 = kalici red. */
    public static int mikrofonIzniDurumu() {
        final SDLActivity etkinlik = mSingleton;
        // With no activity, the status is reported as 2 (denied).
        if (etkinlik == null) return 2;
        try {
            if (etkinlik.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) return 1;
            // Izin hic istenmediyse shouldShowRequestPermissionRationale false
            // doner; bu durum kalici red sayilmaz.
            SharedPreferences ayarlar =
                    etkinlik.getSharedPreferences(TERCIH_DOSYASI, MODE_PRIVATE);
            // The flag is written by mikrofonIzniIste. For example, after one denial the rationale
            // check is true and the result is 2; after "don't ask again" it is false and the
            // result is 3.
            if (!ayarlar.getBoolean(TERCIH_MIKROFON_ISTENDI, false)) return 0;
            // Kalici red durumunda ayarlara yonlenebilsin diye ozel kod.
            return etkinlik.shouldShowRequestPermissionRationale(
                    android.Manifest.permission.RECORD_AUDIO) ? 2 : 3;
        } catch (RuntimeException e) {
            Log.w(TAG, "mikrofonIzniDurumu basarisiz", e);
            // A runtime failure while checking also reports 2.
            return 2;
        }
    }

    // İstek sonucu: -1=beklemede, 1=verildi, 2=reddedildi, 3=kalici red.
    private static final AtomicInteger sMikrofonSonucu = new AtomicInteger(-1);

    /** Mikrofon iznini UI thread'inde ister; sonuc mikrofonIzniSonucuAl ile okunur. */
    public static boolean mikrofonIzniIste() {
        final SDLActivity etkinlik = mSingleton;
        if (etkinlik == null) return false;
        // Clears any old result before posting, so mikrofonIzniSonucuAl cannot return a previous
        // answer for this request.
        sMikrofonSonucu.set(-1);
        etkinlik.runOnUiThread(() -> {
            try {
                // The flag is stored before the request, so mikrofonIzniDurumu stops returning 0
                // even if the dialog never finishes.
                etkinlik.getSharedPreferences(TERCIH_DOSYASI, MODE_PRIVATE).edit()
                        .putBoolean(TERCIH_MIKROFON_ISTENDI, true).apply();
                etkinlik.requestPermissions(
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        IZIN_ISTEGI_MIKROFON);
            } catch (RuntimeException e) {
                Log.w(TAG, "Mikrofon izni istenemedi", e);
                // A failed request is reported as an ordinary denial (2), not a permanent one.
                sMikrofonSonucu.set(2);
            }
        });
        return true;
    }

    /** Bekleyen istek yoksa -1; sonuç yalnız bir kez tüketilir. */
    public static int mikrofonIzniSonucuAl() {
        // Returns -1 while the request is pending. A final value is handed out once, and the slot
        // then returns to -1.
        return sMikrofonSonucu.getAndSet(-1);
    }

    /** Android uygulama ayarlari ekranini acar. */
    public static void uygulamaAyarlariniAc() {
        final SDLActivity etkinlik = mSingleton;
        if (etkinlik == null) return;
        etkinlik.runOnUiThread(() -> {
            try {
                Intent niyet = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", etkinlik.getPackageName(), null));
                // NEW_TASK opens the settings screen in its own task, outside the game's task.
                niyet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                etkinlik.startActivity(niyet);
            } catch (RuntimeException e) {
                Log.w(TAG, "Uygulama ayarlari acilamadi", e);
            }
        });
    }

    /** Kulaklik tipi bir ses cikisi bagli mi. */
    public static boolean kulaklikCikisiVar() {
        Context c = getContext();
        if (c == null) return false;
        try {
            AudioManager am = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return false;
            // Only headphone, headset, USB headset, Bluetooth and hearing-aid outputs count; the
            // built-in speaker and earpiece do not.
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || t == AudioDeviceInfo.TYPE_USB_HEADSET
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_HEARING_AID
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    return true;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "kulaklikCikisiVar basarisiz", e);
        }
        // Also reached when no matching device exists or the audio service fails.
        return false;
    }

    /** Pil optimizasyonu muafiyetini yalnizca bir kez sorar; bayrak
     *  SharedPreferences'ta tutulur. */
    private void pilMuafiyetiIste() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // An app that is already exempt is never prompted, and the asked flag is not set.
            if (pm == null || pm.isIgnoringBatteryOptimizations(getPackageName())) return;
            SharedPreferences ayarlar = getSharedPreferences(TERCIH_DOSYASI, MODE_PRIVATE);
            if (ayarlar.getBoolean(TERCIH_PIL_SORULDU, false)) return;
            // The flag is saved before launching, so a failed or dismissed prompt is never shown
            // again.
            ayarlar.edit().putBoolean(TERCIH_PIL_SORULDU, true).apply();

            // The intent carries this package's URI so the system dialog targets this app.
            startActivity(new Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) {
            Log.w(TAG, "Pil optimizasyonu muafiyeti istenemedi", e);
        }
    }

    private File dataRoot() throws IOException {
        // getExternalFilesDir returns null when shared storage is unavailable; callers then get an
        // IOException instead of a null path.
        File root = getExternalFilesDir(null);
        if (root == null) throw new IOException("Uygulamaya ozel dis depolama dizini yok");
        return root;
    }
}
