/*
 * Runs the launch screen that takes the app from start-up to the game. onCreate builds a
 * fullscreen progress UI and hands control to ApkUpdater. When that flow reports continue, or
 * onResume finds it idle, startPatch runs native patching on a background thread. updateProgress,
 * showError, launchGame and requestAppUpdate post their work onto the main looper, so any thread
 * can call them, and launchGame opens a PackSessionGate that starts GameActivity once ready. The
 * yamaBasladi flag and the single packSessionGate field keep each stage from starting twice, and
 * onDestroy closes both and cancels native work.
 */
package com.zalletor.game.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalletor.game.GameActivity;
import com.zalletor.game.ProtectedRuntime;
import com.zalletor.game.R;
import com.zalletor.game.StartupPhases;

import java.io.File;

public class LauncherActivity extends Activity {

    private static final String TAG = "LauncherActivity";

    /**
     * Bound to the main looper so that every view change made by the public callback methods runs
     * on the UI thread, whatever thread called them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView detailText;
    private TextView percentText;
    private View errorContainer;
    private TextView errorText;
    private volatile boolean destroyed = false; // onDestroy'dan set edilir, arka plan thread'i okur
    /**
     * Set inside startPatch before the worker thread is created, so a second call from devamEt or
     * onResume returns at once; only the retry button clears it.
     */
    private volatile boolean yamaBasladi = false; // yama akisi yalniz bir kez baslasin
    // APK guncelleme akisi.
    private ApkUpdater apkGuncelleyici;
    /**
     * Non-null from the moment launchGame creates a gate until startPatch or onDestroy closes it;
     * while it is set, launchGame ignores further calls.
     */
    private PackSessionGate packSessionGate;
    // runNativeCrashTest'in kullandigi gecerli etkinlik.
    private static volatile LauncherActivity sCurrentInstance;

    /**
     * Package-visible accessor for the same native manifest URL that onCreate and startPatch read.
     */
    static String manifestAdresi() {
        return nativeGetManifestUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StartupPhases.event(1);
        super.onCreate(savedInstanceState);

        ProtectedRuntime.initialize(this);

        // Registers this instance for the static runNativeCrashTest; onDestroy clears it only if
        // it still points here.
        sCurrentInstance = this;
        Log.i(TAG, "onCreate");

        // requestFeature Window sinifi olusturuldugunda setContentView'dan ONCE cagrilmali.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Tam ekran; icerik ekran kesiginin kisa kenarlarina kadar uzanir.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        setContentView(R.layout.activity_launcher);

        progressBar = findViewById(R.id.launcher_progress);
        statusText = findViewById(R.id.launcher_status);
        detailText = findViewById(R.id.launcher_detail);
        percentText = findViewById(R.id.launcher_percent);
        errorContainer = findViewById(R.id.launcher_error_container);
        errorText = findViewById(R.id.launcher_error_text);

        View retryBtn = findViewById(R.id.launcher_retry_btn);
        // The button disables itself so a double tap cannot queue two patches, and showError
        // enables it again. The flag is cleared because startPatch returns early while it is true.
        retryBtn.setOnClickListener(v -> {
            v.setEnabled(false);
            errorContainer.setVisibility(View.GONE);
            Log.i(TAG, "Retry button pressed");
            yamaBasladi = false;
            startPatch();
        });

        // devamEt moves on to patching, kurulumBasladi only logs so patching stays on hold, and
        // kapat ends the whole task.
        apkGuncelleyici = new ApkUpdater(this, new ApkUpdater.Sonuc() {
            @Override
            public void devamEt() {
                StartupPhases.event(5);
                startPatch();
            }

            @Override
            public void kurulumBasladi() {
                Log.i(TAG, "APK guncellemesi sunuldu, yamalama bekletiliyor");
            }

            @Override
            public void kapat() {
                finishAndRemoveTask();
            }
        }, false);
        ApkUpdater.sinamaAyarlariniOku(this, getIntent());
        StartupPhases.event(4);
        apkGuncelleyici.kontrolEt(nativeGetManifestUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Clears the background state that onPause may have set, before deciding whether patching
        // should start.
        nativeSetPatchBackgrounded(false);
        // Guncelleyici resume'u kendisi ele aldiysa yamalama baslatilmaz.
        if (apkGuncelleyici != null && apkGuncelleyici.onResume()) {
            return;
        }
        // Reached when the updater did not claim this resume; if no patch has begun yet, it starts
        // here, and the flag stops a second start after devamEt has already run one.
        if (!yamaBasladi) {
            Log.i(TAG, "APK akisi bitti, yamalamaya geciliyor");
            startPatch();
        }
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause (isFinishing=" + isFinishing() + ")");
        // Reports the patch as backgrounded only when the pause is not part of finishing; a
        // finishing pause is followed by onDestroy, which cancels instead.
        nativeSetPatchBackgrounded(!isFinishing());
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy (isFinishing=" + isFinishing() + ")");
        // Set first so that a worker thread still waiting to run sees it and skips
        // nativeStartPatch.
        destroyed = true;
        if (apkGuncelleyici != null) {
            apkGuncelleyici.kapatildi();
        }
        if (packSessionGate != null) {
            packSessionGate.close();
            packSessionGate = null;
        }
        // Compared against this so that a newer instance, already registered in its own onCreate,
        // is not cleared by an older one being destroyed.
        if (sCurrentInstance == this) {
            sCurrentInstance = null;
        }
        // Runs after the gate is closed, so no part of the launch sequence stays active once the
        // activity is gone.
        nativeCancelPatch();
        super.onDestroy();
    }

    /**
     * Native yamalamayi baslat. Ana thread'i bloklamamak icin arka plan thread'inde calisir.
     */
    private void startPatch() {
        if (yamaBasladi) {
            return;
        }

        // Onceki paket oturumu varsa kapatilir.
        if (packSessionGate != null) {
            packSessionGate.close();
            packSessionGate = null;
        }

        yamaBasladi = true;
        // Both values are read on the calling thread before the worker starts; getDataPath throws
        // IllegalStateException when external storage is unavailable.
        final String dataPath = getDataPath();
        final String manifestUrl = nativeGetManifestUrl();
        Log.i(TAG, "startPatch: url=" + manifestUrl + " dataPath=" + dataPath
                + " network=" + hasNetwork() + " wifi=" + hasWifi());

        new Thread(() -> {
            // Checked again on the worker thread, because the activity may have been destroyed or
            // begun finishing after startPatch returned.
            if (destroyed || isFinishing()) {
                Log.w(TAG, "startPatch: activity already destroyed/finishing, skipping");
                return;
            }
            StartupPhases.event(6);
            nativeStartPatch(manifestUrl, dataPath);
        }, "launcher-start").start();
    }

    /**
     * Static entry point that uses whichever instance is registered; it returns false without
     * calling native code when there is none or it is finishing or destroyed.
     */
    public static boolean runNativeCrashTest() {
        LauncherActivity current = sCurrentInstance;
        if (current != null && !current.isFinishing() && !current.isDestroyed()) {
            current.nativeRunCrashTest();
            return true;
        }
        Log.w(TAG, "runNativeCrashTest: LauncherActivity unavailable.");
        return false;
    }

    private native void nativeRunCrashTest();

    private native void nativeStartPatch(String baseUrl, String dataPath);

    private native void nativeCancelPatch();

    private native void nativeSetPatchBackgrounded(boolean backgrounded);

    /**
     * Guncelleme denetiminde kullanilan uzak manifest adresi.
     */
    private static native String nativeGetManifestUrl();

    /**
     * progress is scaled twice: 0.456 gives a bar value of 456 and the text "46%". A null detail
     * empties its view, while a null or empty status leaves the previous status text in place.
     */
    public void updateProgress(float progress, String status, String detail) {
        mainHandler.post(() -> {
            progressBar.setProgress(Math.round(progress * 1000));
            percentText.setText(Math.round(progress * 100) + "%");
            detailText.setText(detail != null ? detail : "");
            if (status != null && !status.isEmpty()) {
                statusText.setText(turkce(status));
            }
        });
    }

    /**
     * Native yamalama kodunun Ingilizce durum dizelerini Turkce kaynak dizelerine cevirir.
     * Bilinmeyen dizeler oldugu gibi doner; null icin bos dize doner.
     */
    private String turkce(String engl) {
        if (engl == null) return "";
        // Basindaki "NN% — " on eki korunur, kalani cevrilir.
        int yuzde = engl.indexOf("% — ");
        // The prefix is kept only when "% — " starts at index 1 to 3. For "45% — Downloading..."
        // the index is 2, so "45% — " is kept and the rest is translated by a recursive call.
        if (yuzde > 0 && yuzde <= 3) {
            return engl.substring(0, yuzde + 4) + turkce(engl.substring(yuzde + 4));
        }
        // Exact matches are tried before the prefix checks below. "Installation failed: cannot
        // save update state." must hit its own resource here before the generic "Installation
        // failed: " branch can take it.
        switch (engl) {
            case "Checking for updates...": return getString(R.string.launcher_denetleniyor);
            case "Verifying files...": return getString(R.string.launcher_dogrulaniyor);
            case "Starting game...": return getString(R.string.launcher_baslatiliyor);
            case "Downloading...": return getString(R.string.launcher_indiriliyor);
            case "Failed to check for updates.": return getString(R.string.launcher_hata_denetlenemedi);
            case "Failed to download file list.": return getString(R.string.launcher_hata_liste_indirilemedi);
            case "Invalid file list received.": return getString(R.string.launcher_hata_gecersiz_liste);
            case "No internet connection. Please connect and try again.": return getString(R.string.launcher_hata_internet_yok);
            case "Wi-Fi connection required to download updates.": return getString(R.string.launcher_hata_wifi_gerekli);
            case "App update required. Please connect to the internet and update.": return getString(R.string.launcher_hata_uygulama_guncelle);
            case "Installation failed: cannot save update state.": return getString(R.string.launcher_hata_durum_kaydi);
            case "Invalid update data received.": return getString(R.string.launcher_hata_gecersiz_veri);
            case "Invalid file path in update data.": return getString(R.string.launcher_hata_gecersiz_yol);
            case "Storage error: cannot create directory.": return getString(R.string.launcher_hata_klasor);
            default:
                break;
        }
        // 10 is the length of "Verifying " and 3 the length of "..."; "Verifying data.pak..."
        // passes "data.pak" to the format string.
        if (engl.startsWith("Verifying ") && engl.endsWith("...")) {
            // "Verifying " on eki ile "..." soneki arasindaki dosya adi
            return getString(R.string.launcher_dogrulaniyor_dosya, engl.substring(10, engl.length() - 3));
        }
        // 17 is the length of "Download failed: ", so only the reason after the prefix goes into
        // the resource.
        if (engl.startsWith("Download failed: ")) {
            return getString(R.string.launcher_hata_indirme, engl.substring(17));
        }
        // "Verification failed: " and "Installation failed: " are both 21 characters long, hence
        // the same offset in both branches.
        if (engl.startsWith("Verification failed: ")) {
            return getString(R.string.launcher_hata_dogrulama, engl.substring(21));
        }
        if (engl.startsWith("Installation failed: ")) {
            return getString(R.string.launcher_hata_kurulum, engl.substring(21));
        }
        if (engl.startsWith("Not enough storage. Need ")) {
            // Dizedeki iki sayi (gereken ve mevcut alan) ayiklanir.
            String[] parca = engl.replaceAll("[^0-9]+", " ").trim().split(" ");
            if (parca.length == 2) {
                return getString(R.string.launcher_hata_depolama, parca[0], parca[1]);
            }
        }
        // Unrecognised text is shown unchanged rather than dropped.
        return engl;
    }

    /**
     * Runs the message through turkce so that native English errors appear translated; canRetry
     * only controls whether the retry button is visible.
     */
    public void showError(String message, boolean canRetry) {
        Log.e(TAG, "showError: " + message + " (canRetry=" + canRetry + ")");
        mainHandler.post(() -> {
            errorContainer.setVisibility(View.VISIBLE);
            errorText.setText(turkce(message));
            // Enabled again because the retry click disabled the button before calling startPatch.
            findViewById(R.id.launcher_retry_btn).setEnabled(true);
            findViewById(R.id.launcher_retry_btn).setVisibility(canRetry ? View.VISIBLE : View.GONE);
        });
    }

    public void launchGame() {
        StartupPhases.event(7);
        mainHandler.post(() -> {
            // A gate that already exists means a launch is under way, so repeated completion calls
            // do nothing.
            if (destroyed || isFinishing() || isDestroyed() || packSessionGate != null) {
                return;
            }
            statusText.setText("Oyun verileri doğrulanıyor...");
            packSessionGate = new PackSessionGate(this, getDataPath(),
                    new PackSessionGate.Result() {
                        @Override
                        public void ready() {
                            StartupPhases.event(9);
                            Intent intent = new Intent(LauncherActivity.this, GameActivity.class);
                            // CLEAR_TOP together with finish below leaves the launcher off the
                            // back stack once the game starts.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            StartupPhases.event(10);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void failed(String message) {
                            // A gate failure is treated as retryable; the retry path goes through
                            // startPatch, which closes this gate so a later launchGame can build a
                            // new one.
                            showError(message, true);
                        }
                    });
            StartupPhases.event(8);
            packSessionGate.begin();
        });
    }

    public void requestAppUpdate(String url) {
        mainHandler.post(() -> {
            Log.i(TAG, "App update required, opening store: " + url);
            try {
                // Any failure to resolve or start the view intent shows a store error without a
                // retry button, because retrying would fail the same way.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Failed to open store URL: " + url, e);
                showError(getString(R.string.launcher_hata_magaza), false);
            }
        });
    }

    // Oyun verisi yalniz dis depolamadaki uygulama klasorunde tutulur.
    public String getDataPath() {
        // getExternalFilesDir returns null when shared storage is not currently available, and
        // this method then throws instead of falling back to internal storage.
        File externalFilesDir = getExternalFilesDir(null);
        if (externalFilesDir == null) {
            throw new IllegalStateException(
                    "Dis depolama kullanilamiyor; oyun verisi icin baska yer yok");
        }
        return externalFilesDir.getAbsolutePath();
    }

    /**
     * True only when the active network reports the internet capability; within this class the
     * result only feeds the startPatch log line.
     */
    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w(TAG, "hasNetwork: ConnectivityManager unavailable");
            return false;
        }
        Network net = cm.getActiveNetwork();
        if (net == null) {
            Log.i(TAG, "hasNetwork: no active network");
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        boolean result = caps != null &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Log.d(TAG, "hasNetwork: " + result);
        return result;
    }

    /**
     * Checks only the transport of the active network, so Wi-Fi without internet access still
     * counts as true.
     */
    public boolean hasWifi() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.w(TAG, "hasWifi: ConnectivityManager unavailable");
            return false;
        }
        Network net = cm.getActiveNetwork();
        if (net == null) {
            Log.i(TAG, "hasWifi: no active network");
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        boolean result = caps != null &&
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        Log.d(TAG, "hasWifi: " + result);
        return result;
    }
}
