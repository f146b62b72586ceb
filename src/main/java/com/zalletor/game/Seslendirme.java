/*
 * Wraps the device TextToSpeech engine behind static methods. The first durum call posts engine
 * creation to the main thread and usually returns 0, because creation has not yet run. The init
 * callback then stores the engine in sMotor under KILIT and sets sDurum to 1, or sets it to -1 on
 * failure. oku, durdur and okuyorMu read sMotor only; until the callback has stored the engine,
 * they return false or do nothing.
 */
package com.zalletor.game;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

import org.libsdl.app.SDLActivity;

/**
 * Cihazın yerleşik konuşma sentezleyicisini ({@link TextToSpeech}) saran
 * seslendirme köprüsü; motor {@link SDLActivity#getContext()} bağlamıyla kurulur.
 */
public final class Seslendirme {

    private static final String TAG = "ZalleTor";
    /**
     * Only the success branch of the init callback sets this; it is read and written under KILIT.
     */
    private static TextToSpeech sMotor;
    /**
     * It is volatile because the main-thread callback writes it while durum reads it on the
     * caller's thread without the lock.
     */
    private static volatile int sDurum; // 0=başlamadı, 1=hazır, -1=kullanılamıyor
    /**
     * This flag is never reset, so creation is attempted once per process and a -1 state is final.
     */
    private static boolean sBaslatildi;
    private static final Object KILIT = new Object();
    private static final String OKUMA_KIMLIGI = "asistan";

    private Seslendirme() {}

    private static void baslat() {
        synchronized (KILIT) {
            // Setting the flag under the lock stops two concurrent first callers from both posting
            // engine creation.
            if (sBaslatildi) return;
            sBaslatildi = true;
        }
        final Context baglam = SDLActivity.getContext();
        if (baglam == null) {
            sDurum = -1;
            return;
        }
        // Motor ana iş parçacığında, uygulama bağlamıyla kurulur.
        final Context uygulamaBaglami = baglam.getApplicationContext();
        final Handler ana = new Handler(Looper.getMainLooper());
        ana.post(() -> {
            try {
                // A one-element array lets the listener lambda reach the engine being constructed,
                // since a local cannot refer to itself in its own initializer.
                final TextToSpeech[] motor = new TextToSpeech[1];
                motor[0] = new TextToSpeech(uygulamaBaglami, durum -> {
                    if (durum == TextToSpeech.SUCCESS) {
                        motor[0].setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build());
                        synchronized (KILIT) { sMotor = motor[0]; }
                        sDurum = 1;
                    } else {
                        Log.w(TAG, "seslendirme motoru acilamadi: " + durum);
                        sDurum = -1;
                        // The failed engine is released and sMotor stays null.
                        motor[0].shutdown();
                    }
                });
            } catch (RuntimeException istisna) {
                // Kurulum başarısızlığı yalnızca kullanılamazlık sayılır.
                Log.w(TAG, "seslendirme motoru olusturulamadi", istisna);
                sDurum = -1;
            }
        });
    }

    private static TextToSpeech motor() {
        synchronized (KILIT) { return sMotor; }
    }

    /**
     * The result is 1 when the engine is ready and isLanguageAvailable returns LANG_AVAILABLE or a
     * more specific match (0 or higher); otherwise -1. While creation is pending, this repeats the
     * early return.
     */
    public static int durum(String dilEtiketi) {
        if (sDurum == 0) { baslat(); return sDurum; }
        if (sDurum < 0) return -1;
        final TextToSpeech t = motor();
        if (t == null || dilEtiketi == null || dilEtiketi.isEmpty()) return -1;
        try {
            final int sonuc = t.isLanguageAvailable(Locale.forLanguageTag(dilEtiketi));
            return sonuc >= TextToSpeech.LANG_AVAILABLE ? 1 : -1;
        } catch (RuntimeException istisna) {
            return -1;
        }
    }

    /**
     * Returns true once every chunk has been queued, while speech continues asynchronously; a null
     * language tag makes forLanguageTag throw, which is caught and gives false.
     */
    public static boolean oku(String metin, String dilEtiketi) {
        final TextToSpeech t = motor();
        if (t == null || metin == null || metin.isEmpty()) return false;
        try {
            final Locale yerel = Locale.forLanguageTag(dilEtiketi);
            final int dil = t.setLanguage(yerel);
            if (dil < TextToSpeech.LANG_AVAILABLE) return false;
            // Chunks stay under the engine's input limit with 16 characters of margin and are
            // never below 200; if the limit is 4000, sinir is 3984.
            final int sinir = Math.max(200,
                    TextToSpeech.getMaxSpeechInputLength() - 16);
            int parca = 0;
            boolean devam = false;
            while (parca < metin.length()) {
                int bitis = Math.min(metin.length(), parca + sinir);
                if (bitis < metin.length()) {
                    // Searching back from bitis, the split prefers the later sentence end or
                    // newline. For example, with ". " at index 3500 and sinir 3984, the first
                    // chunk is 0 to 3500 inclusive, and the space starts the next chunk.
                    final int cumleBitimi = metin.lastIndexOf(". ", bitis);
                    final int satirBitimi = metin.lastIndexOf('\n', bitis);
                    final int bolunecek = Math.max(cumleBitimi, satirBitimi);
                    if (bolunecek > parca) bitis = bolunecek + 1;
                    else {
                        // With no usable break after parca, the split falls back to the last
                        // space; failing that, the text is cut at bitis mid-word.
                        final int bosluk = metin.lastIndexOf(' ', bitis);
                        if (bosluk > parca) bitis = bosluk + 1;
                    }
                }
                // The first chunk flushes anything already queued and later chunks append; each
                // utterance ID adds the start offset, for example "asistan0" and then
                // "asistan3501".
                final int sonuc = t.speak(
                        metin.substring(parca, bitis),
                        devam ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH,
                        null,
                        OKUMA_KIMLIGI + parca);
                if (sonuc != TextToSpeech.SUCCESS) return false;
                devam = true;
                parca = bitis;
            }
            return true;
        } catch (RuntimeException istisna) {
            Log.w(TAG, "seslendirme okunamadi", istisna);
            return false;
        }
    }

    public static void durdur() {
        final TextToSpeech t = motor();
        if (t != null) {
            try {
                // stop discards current and queued speech, and any runtime failure is ignored.
                t.stop();
            } catch (RuntimeException istisna) {
            }
        }
    }

    public static boolean okuyorMu() {
        final TextToSpeech t = motor();
        if (t == null) return false;
        try {
            // Reports false when the engine is not ready or the query throws.
            return t.isSpeaking();
        } catch (RuntimeException istisna) {
            return false;
        }
    }
}
