/*
 * The app's self-update flow. kontrolEt reads the update description from the manifest URL on a
 * worker thread and builds an ApkUpdatePolicy from it; when the installed versionCode is older it
 * offers the update, downloads it with ApkUpdatePolicy.Aktarici into apk/update.apk (the file
 * ApkProvider serves) and hands that file to the package installer. Every end of the flow reports
 * to Sonuc: devamEt when the app may go on, kurulumBasladi when the installer opened, kapat when a
 * mandatory update was refused. onResume tells the activity whether the updater owns this resume.
 */
package com.zalletor.game.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.zalletor.game.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * APK guncelleme akisi: denetim, soru, indirme, dogrulama ve kurulum.
 */
public final class ApkUpdater {

    public interface Sonuc {
        void devamEt();

        void kurulumBasladi();

        void kapat();
    }

    private static final String TAG = "ApkUpdater";
    /** Sinama ayari: yalniz hata ayiklanabilir derlemede localhost'a http izinlidir. */
    static final String YEREL_GELISTIRME = "yerel_gelistirme";
    private static volatile boolean sYerelGelistirme;

    private final Activity etkinlik;
    private final Sonuc sonuc;
    private final boolean oyunIcinden;
    private final Handler ana = new Handler(Looper.getMainLooper());

    private ApkUpdatePolicy plan;
    private volatile ApkUpdatePolicy.Aktarici aktarici;
    private AlertDialog diyalog;
    /** Denetim, soru, indirme ya da kurulum surerken true; Sonuc'a bildirilince false olur. */
    private boolean mesgul;
    private boolean denetlendi;
    private boolean izinBekleniyor;
    private boolean kurulumBekleniyor;
    private volatile boolean kapandi;

    public ApkUpdater(Activity etkinlik, Sonuc sonuc, boolean oyunIcinden) {
        this.etkinlik = etkinlik;
        this.sonuc = sonuc;
        this.oyunIcinden = oyunIcinden;
    }

    /**
     * Baslatma niyetindeki sinama ayarini okur. Yalniz yerel gelistirmeyi (localhost'a http)
     * acar; denetimi ya da koruma kontrolunu atlatan bir ayar yoktur.
     */
    public static void sinamaAyarlariniOku(Context baglam, Intent niyet) {
        boolean ayiklanabilir =
                (baglam.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        sYerelGelistirme = ayiklanabilir && niyet != null
                && niyet.getBooleanExtra(YEREL_GELISTIRME, false);
    }

    /** Guncelleme tanimini arka planda okur; sonuc ana thread'de ele alinir. */
    public void kontrolEt(String manifestAdresi) {
        denetlendi = true;
        mesgul = true;
        new Thread(() -> {
            ApkUpdatePolicy okunan;
            try {
                okunan = tanimOku(manifestAdresi);
            } catch (IOException e) {
                Log.w(TAG, "guncelleme denetlenemedi: " + e);
                ana.post(this::denetimHatasi);
                return;
            } catch (Exception e) {
                // Okunamayan tanim guncelleme yok sayilir.
                Log.w(TAG, "guncelleme tanimi okunamadi: " + e);
                okunan = null;
            }
            final ApkUpdatePolicy sonPlan = okunan;
            ana.post(() -> planGeldi(sonPlan));
        }, "apk-denetim").start();
    }

    /** Tanimda surum yoksa null doner. En fazla METADATA_LIMIT bayt okunur. */
    private static ApkUpdatePolicy tanimOku(String manifestAdresi) throws Exception {
        URL adres = ApkUpdatePolicy.adres(manifestAdresi, sYerelGelistirme);
        HttpURLConnection baglanti = (HttpURLConnection) adres.openConnection();
        String metin;
        try {
            baglanti.setConnectTimeout(ApkUpdatePolicy.BAGLANTI_MS);
            baglanti.setReadTimeout(ApkUpdatePolicy.BAGLANTI_MS);
            baglanti.setInstanceFollowRedirects(false);
            if (baglanti.getResponseCode() != 200) {
                throw new IOException("HTTP " + baglanti.getResponseCode());
            }
            ByteArrayOutputStream tampon = new ByteArrayOutputStream();
            try (InputStream giris = baglanti.getInputStream()) {
                byte[] parca = new byte[8192];
                int n;
                while ((n = giris.read(parca)) != -1) {
                    tampon.write(parca, 0, n);
                    if (tampon.size() > ApkUpdatePolicy.METADATA_LIMIT) {
                        throw new Exception("metadata_limit");
                    }
                }
            }
            metin = new String(tampon.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            baglanti.disconnect();
        }
        JSONObject tanim = new JSONObject(metin);
        if (!tanim.has("version")) return null;
        return new ApkUpdatePolicy(tanim.getInt("version"), tanim.optInt("minVersion", 0),
                tanim.has("versionName") ? tanim.getString("versionName") : null,
                tanim.getString("url"), tanim.getLong("bytes"), tanim.getString("sha256"),
                sYerelGelistirme);
    }

    private long kuruluSurum() {
        try {
            return etkinlik.getPackageManager()
                    .getPackageInfo(etkinlik.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    private void planGeldi(ApkUpdatePolicy gelen) {
        if (kapandi) return;
        plan = gelen;
        if (plan == null || !plan.yeni(kuruluSurum())) {
            Log.i(TAG, "guncelleme yok");
            bitir(true);
            return;
        }
        guncellemeSor();
    }

    private boolean zorunlu() {
        return plan.zorunlu(kuruluSurum());
    }

    private void guncellemeSor() {
        String surum = plan.versionName != null ? plan.versionName : String.valueOf(plan.version);
        AlertDialog.Builder b = yeniDiyalog(R.string.apk_guncelleme_baslik,
                etkinlik.getString(zorunlu() ? R.string.apk_guncelleme_zorunlu
                        : R.string.apk_guncelleme_soru, surum));
        b.setPositiveButton(R.string.apk_guncelle, (d, w) -> indir(plan.url));
        vazgecDugmesi(b, true);
        goster(b);
    }

    /** Istege bagli guncellemede "sonra" devam eder; zorunluda "cik" uygulamayi kapatir. */
    private void vazgecDugmesi(AlertDialog.Builder b, boolean ertelendiDe) {
        if (zorunlu()) {
            b.setNegativeButton(R.string.apk_cik, (d, w) -> bitir(false));
        } else {
            b.setNegativeButton(R.string.apk_sonra, (d, w) -> {
                if (ertelendiDe) {
                    Toast.makeText(etkinlik, R.string.apk_ertelendi, Toast.LENGTH_SHORT).show();
                }
                bitir(true);
            });
        }
    }

    private void denetimHatasi() {
        if (kapandi) return;
        AlertDialog.Builder b = yeniDiyalog(R.string.apk_denetim_baslik,
                etkinlik.getString(R.string.apk_denetim_hatasi));
        b.setPositiveButton(R.string.apk_devam_et, (d, w) -> bitir(true));
        goster(b);
    }

    private void indir(URL adres) {
        AlertDialog.Builder b = yeniDiyalog(R.string.apk_indiriliyor_baslik,
                etkinlik.getString(R.string.apk_indiriliyor));
        b.setNegativeButton(R.string.apk_iptal, null);
        goster(b);
        // Dugme diyalogu kapatmaz; aktarim IPTAL ile bitince soru yeniden gosterilir.
        diyalog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            diyalog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            diyalog.setMessage(etkinlik.getString(R.string.apk_iptal_ediliyor));
            ApkUpdatePolicy.Aktarici a = aktarici;
            if (a != null) a.iptalEt();
        });
        File klasor = new File(etkinlik.getExternalFilesDir(null), "apk");
        klasor.mkdirs();
        final AlertDialog ilerlemeDiyalogu = diyalog;
        ApkUpdatePolicy.Aktarici a = new ApkUpdatePolicy.Aktarici(plan,
                new File(klasor, "update.apk"), new File(klasor, "update.apk.meta"),
                new ApkUpdatePolicy.Kanal() {
                    @Override
                    public HttpURLConnection ac(URL url) throws IOException {
                        return (HttpURLConnection) url.openConnection();
                    }

                    @Override
                    public void ilerleme(long bayt, long toplam) {
                        String ileti = bayt >= toplam
                                ? etkinlik.getString(R.string.apk_dogrulaniyor)
                                : etkinlik.getString(R.string.apk_indiriliyor_ayrinti,
                                        bayt / 1024, toplam / 1024);
                        ana.post(() -> {
                            if (diyalog == ilerlemeDiyalogu) ilerlemeDiyalogu.setMessage(ileti);
                        });
                    }

                    @Override
                    public void gunluk(String ileti) {
                        Log.i(TAG, ileti);
                    }
                });
        aktarici = a;
        new Thread(() -> {
            try {
                a.aktar(adres);
                ana.post(this::kur);
            } catch (ApkUpdatePolicy.AktarimHatasi e) {
                Log.w(TAG, "APK indirilemedi: " + e.getMessage());
                ana.post(() -> aktarimHatasi(e.neden));
            } finally {
                aktarici = null;
            }
        }, "apk-indirme").start();
    }

    private void aktarimHatasi(ApkUpdatePolicy.Neden neden) {
        if (kapandi) return;
        if (neden == ApkUpdatePolicy.Neden.IPTAL) {
            guncellemeSor();
            return;
        }
        AlertDialog.Builder b = yeniDiyalog(R.string.apk_hata_baslik,
                etkinlik.getString(nedenMetni(neden)));
        if (neden.kiriciylaDuzelir()) {
            b.setPositiveButton(R.string.apk_kiriciyla_yeniden, (d, w) -> {
                try {
                    indir(plan.kiriciliUrl());
                } catch (Exception e) {
                    aktarimHatasi(ApkUpdatePolicy.Neden.GECERSIZ);
                }
            });
        } else {
            b.setPositiveButton(R.string.apk_tekrar_dene, (d, w) -> indir(plan.url));
        }
        b.setNeutralButton(R.string.apk_tarayicida_indir, (d, w) -> {
            try {
                etkinlik.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(plan.url.toString())));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(etkinlik, R.string.apk_tarayici_acilamadi, Toast.LENGTH_LONG).show();
            }
            aktarimHatasi(neden);
        });
        vazgecDugmesi(b, false);
        goster(b);
    }

    static int nedenMetni(ApkUpdatePolicy.Neden neden) {
        switch (neden) {
            case ZAMAN_ASIMI: return R.string.apk_neden_zaman_asimi;
            case HTTP: return R.string.apk_neden_http;
            case BOYUT: return R.string.apk_neden_boyut;
            case SHA: return R.string.apk_neden_sha;
            case DEPOLAMA: return R.string.apk_neden_depolama;
            case IMZA: return R.string.apk_neden_imza;
            case GECERSIZ: return R.string.apk_neden_gecersiz;
            case KURULUM: return R.string.apk_neden_kurulum;
            default: return R.string.apk_neden_ag;
        }
    }

    /** Kurulum izni yoksa once bilinmeyen kaynaklar ayarina yonlendirilir. */
    private void kur() {
        if (kapandi) return;
        kapatDiyalog();
        if (!etkinlik.getPackageManager().canRequestPackageInstalls()) {
            AlertDialog.Builder b = yeniDiyalog(R.string.apk_izin_baslik,
                    etkinlik.getString(R.string.apk_izin_yonlendirme));
            b.setPositiveButton(R.string.apk_izin_ayarlar, (d, w) -> {
                izinBekleniyor = true;
                etkinlik.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + etkinlik.getPackageName())));
            });
            b.setNegativeButton(zorunlu() ? R.string.apk_cik : R.string.apk_sonra,
                    (d, w) -> izinReddedildi());
            goster(b);
            return;
        }
        Uri icerik = new Uri.Builder().scheme("content")
                .authority(etkinlik.getPackageName() + ".apk").path("update.apk").build();
        Intent kurulum = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(icerik, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            etkinlik.startActivity(kurulum);
        } catch (ActivityNotFoundException e) {
            aktarimHatasi(ApkUpdatePolicy.Neden.KURULUM);
            return;
        }
        kurulumBekleniyor = true;
        sonuc.kurulumBasladi();
    }

    private void izinReddedildi() {
        Toast.makeText(etkinlik, R.string.apk_izin_reddedildi, Toast.LENGTH_LONG).show();
        bitir(!zorunlu());
    }

    /**
     * Guncelleyici bu resume'u ele aldiysa true doner. Oyun icinden ilk resume'da denetim burada
     * baslar.
     */
    public boolean onResume() {
        if (kapandi) return false;
        if (oyunIcinden && !denetlendi) {
            kontrolEt(LauncherActivity.manifestAdresi());
            return true;
        }
        if (izinBekleniyor) {
            izinBekleniyor = false;
            if (etkinlik.getPackageManager().canRequestPackageInstalls()) {
                kur();
            } else {
                izinReddedildi();
            }
            return true;
        }
        if (kurulumBekleniyor) {
            kurulumBekleniyor = false;
            if (plan.yeni(kuruluSurum())) {
                kurulmadi();
                return true;
            }
            bitir(true);
            return true;
        }
        return mesgul;
    }

    private void kurulmadi() {
        if (!zorunlu()) {
            Toast.makeText(etkinlik, R.string.apk_kurulmadi, Toast.LENGTH_LONG).show();
            bitir(true);
            return;
        }
        AlertDialog.Builder b = yeniDiyalog(R.string.apk_guncelleme_baslik,
                etkinlik.getString(R.string.apk_kurulmadi_zorunlu));
        b.setPositiveButton(R.string.apk_guncelle, (d, w) -> kur());
        b.setNegativeButton(R.string.apk_cik, (d, w) -> bitir(false));
        goster(b);
    }

    /** Etkinlik kapanirken aktarim iptal edilir ve diyaloglar kapatilir. */
    public void kapatildi() {
        kapandi = true;
        ApkUpdatePolicy.Aktarici a = aktarici;
        if (a != null) a.iptalEt();
        kapatDiyalog();
    }

    private void bitir(boolean devam) {
        mesgul = false;
        kapatDiyalog();
        if (devam) {
            sonuc.devamEt();
        } else {
            sonuc.kapat();
        }
    }

    private AlertDialog.Builder yeniDiyalog(int baslik, String ileti) {
        return new AlertDialog.Builder(etkinlik).setTitle(baslik).setMessage(ileti)
                .setCancelable(false);
    }

    private void goster(AlertDialog.Builder b) {
        kapatDiyalog();
        if (etkinlik.isFinishing() || etkinlik.isDestroyed()) return;
        diyalog = b.show();
    }

    private void kapatDiyalog() {
        if (diyalog != null) {
            diyalog.dismiss();
            diyalog = null;
        }
    }
}
