/*
 * Posts Android system notifications for three kinds of game messages and removes them again.
 * goster maps the numeric type to a tag, channel, category and notification id, makes sure both
 * channels exist, and posts a notification whose tap brings GameActivity forward; any failure is
 * logged and turned into false. The manager keys notifications by tag plus id, so each kind has
 * its own id space: whisper ids come from the title, market ids rotate through a shared counter,
 * and a call always reuses one id. temizle cancels every active notification carrying one of the
 * three tags.
 */
package com.zalletor.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.libsdl.app.SDLActivity;

/**
 * Fisilti, pazar ve sesli arama mesajlari icin sistem bildirimleri.
 *
 * Kullanilan etiketler:
 *
 *   - "fisilti"     -> fisilti
 *   - "pazar"       -> pazar
 *   - "sesli_arama" -> sesli arama
 *
 * Bildirim izni kapaliysa cagrilar bir sey gostermeden false doner.
 */
public final class MesajBildirimleri
{
    private static final String TAG = "ZalleTor";

    private static final String KANAL_ID = "mesajlar";
    private static final String KANAL_ARAMA_ID = "sesli_aramalar";
    private static final String ETIKET_FISILTI = "fisilti";
    private static final String ETIKET_PAZAR = "pazar";
    private static final String ETIKET_ARAMA = "sesli_arama";

    /**
     * Request code of the single PendingIntent shared by all notifications; the same code and
     * intent on every call lets FLAG_UPDATE_CURRENT update one PendingIntent rather than create
     * one per notification.
     */
    private static final int ISTEK_OYUNA_DON = 2;
    /**
     * Values of tur; any other value falls back to whisper.
     */
    private static final int GRUP_PAZAR = 2;
    private static final int GRUP_SESLI_ARAMA = 3;

    /* Sesli arama bildirimi bu sure sonunda kendiliginden kaldirilir. */
    private static final long ARAMA_ZAMAN_ASIMI_MS = 35_000L;

    /* Pazar bildirimleri donen 20 kimlikle gosterilir; boylece ardisik
       bildirimler birbirinin yerine gecmez. */
    private static final int PAZAR_KIMLIK_SAYISI = 20;
    /**
     * Shared by all callers; AtomicInteger keeps two concurrent market notifications from reading
     * the same counter value.
     */
    private static final AtomicInteger sPazarSayac = new AtomicInteger();

    private MesajBildirimleri()
    {
    }

    /**
     * @param tur     mesaj turu (2: pazar, 3: sesli arama, digerleri: fisilti)
     * @param baslik  bildirim basligi (null ise bos)
     * @param icerik  govde; null veya bossa bildirim gosterilmez
     * @return bildirim gonderildiyse true
     */
    public static boolean goster(int tur, String baslik, String icerik)
    {
        Context ctx = SDLActivity.getContext();
        // Without a context nothing can be posted, and an empty body counts as nothing to show, so
        // the call reports false.
        if (ctx == null || icerik == null || icerik.isEmpty())
            return false;

        try
        {
            NotificationManager nm =
                ctx.getSystemService(NotificationManager.class);
            // Checked on every call, since the user can turn notifications off at any time.
            if (nm == null || !nm.areNotificationsEnabled())
                return false;

            // On Android 8 and later a notification needs an existing channel to be shown;
            // kanalKur only creates missing ones, so calling it every time costs two lookups.
            kanalKur(ctx, nm);

            boolean pazar = tur == GRUP_PAZAR;
            boolean sesliArama = tur == GRUP_SESLI_ARAMA;
            String etiket = sesliArama
                ? ETIKET_ARAMA
                : (pazar ? ETIKET_PAZAR : ETIKET_FISILTI);
            // Whisper ids are the title's hashCode, so a new whisper with the same title replaces
            // the previous one while different titles stack. For market ids, masking the sign bit
            // keeps the remainder non-negative after the counter wraps: getAndIncrement returning
            // Integer.MIN_VALUE masks to 0, and 0 % 20 = 0; ordinary values cycle 0..19, so the
            // 21st market notification replaces the first.
            String metin = baslik != null ? baslik : "";
            /* her konusmaci ayri satir olsun (basliga gore) */
            int kimlik = sesliArama
                ? 1 /* tek sesli arama bildirimi */
                : (pazar
                    ? (sPazarSayac.getAndIncrement() & 0x7fffffff) % PAZAR_KIMLIK_SAYISI
                    : metin.hashCode());

            /* bildirime dokununca uygulamaya cik; Activity zaten aciksa one tasi */
            Intent intent = new Intent(ctx, GameActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Recent Android versions require mutability to be stated; immutable is enough because
            // nothing fills in this intent later.
            PendingIntent acilis = PendingIntent.getActivity(
                ctx, ISTEK_OYUNA_DON, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE);

            // Calls use their own channel so users can set call alerts apart from messages, and
            // the category lets the system apply its rules, such as do-not-disturb, per kind.
            Notification.Builder noti =
                new Notification.Builder(
                    ctx, sesliArama ? KANAL_ARAMA_ID : KANAL_ID)
                .setSmallIcon(R.drawable.ic_stat_oyun)
                .setContentTitle(metin)
                .setContentText(icerik)
                .setStyle(new Notification.BigTextStyle().bigText(icerik))
                .setCategory(sesliArama
                    ? Notification.CATEGORY_CALL
                    : (pazar
                        ? Notification.CATEGORY_EVENT
                        : Notification.CATEGORY_MESSAGE))
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(acilis);
            // Only calls expire: the system cancels the call notification 35 seconds after
            // posting, whether or not it was seen.
            if (sesliArama)
                noti.setTimeoutAfter(ARAMA_ZAMAN_ASIMI_MS);

            // Posting again with the same tag and id replaces the existing notification in place.
            nm.notify(etiket, kimlik, noti.build());
            return true;
        }
        catch (RuntimeException e)
        {
            // Runtime failures from the system service, such as a SecurityException, are logged
            // and reported as false, the same result callers get when notifications are off.
            Log.w(TAG, "mesaj bildirimi gosterilemedi", e);
            return false;
        }
    }

    /* Bu sinifin gosterdigi fisilti, pazar ve sesli arama bildirimlerini
     * cekmeceden kaldirir. */
    public static void temizle()
    {
        Context ctx = SDLActivity.getContext();
        if (ctx == null)
            return;
        try
        {
            NotificationManager nm =
                ctx.getSystemService(NotificationManager.class);
            if (nm == null)
                return;
            // getActiveNotifications lists only this app's notifications, and the tag filter
            // leaves any others the app posts in place.
            for (StatusBarNotification et : nm.getActiveNotifications())
            {
                String tur = et.getTag();
                // Cancelling needs both tag and id, the same pair that notify used.
                if (ETIKET_FISILTI.equals(tur)
                    || ETIKET_PAZAR.equals(tur)
                    || ETIKET_ARAMA.equals(tur))
                    nm.cancel(tur, et.getId());
            }
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "mesaj bildirimleri temizlenemedi", e);
        }
    }

    /**
     * Both channels are high importance so they may appear as heads-up alerts; only the message
     * channel shows a launcher badge.
     */
    private static void kanalKur(Context ctx, NotificationManager nm)
    {
        // Once a channel exists the user owns its settings, so it is created only when missing and
        // never rebuilt.
        if (nm.getNotificationChannel(KANAL_ID) == null)
        {
            NotificationChannel kanal = new NotificationChannel(
                KANAL_ID,
                ctx.getString(R.string.mesaj_bildirim_kanal),
                NotificationManager.IMPORTANCE_HIGH);
            kanal.setDescription(
                ctx.getString(R.string.mesaj_bildirim_kanal_aciklama));
            kanal.setShowBadge(true);
            nm.createNotificationChannel(kanal);
            Log.i(TAG, "Mesaj bildirim kanali olusturuldu.");
        }

        if (nm.getNotificationChannel(KANAL_ARAMA_ID) == null)
        {
            NotificationChannel kanal = new NotificationChannel(
                KANAL_ARAMA_ID,
                ctx.getString(R.string.sesli_arama_kanal),
                NotificationManager.IMPORTANCE_HIGH);
            kanal.setDescription(
                ctx.getString(R.string.sesli_arama_kanal_aciklama));
            kanal.setShowBadge(false);
            nm.createNotificationChannel(kanal);
            Log.i(TAG, "Sesli arama bildirim kanali olusturuldu.");
        }
    }
}
