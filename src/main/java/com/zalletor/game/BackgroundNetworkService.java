/*
 * Runs a foreground service that keeps a partial wake lock and a high-performance Wi-Fi lock, and
 * shows an ongoing notification that opens a resume activity chosen by callers. The static start,
 * stop and target setter share state with the lifecycle callbacks through three process-wide
 * flags: start requested, foreground running and stop requested. A generation counter lets the
 * service drop a resume target that a newer one has replaced. A stop that arrives before promotion
 * is only recorded; onStartCommand calls startForeground first, then sees the flag and stops
 * itself. Changing the target while the service is foreground rebuilds the notification on the
 * main thread.
 */
package com.zalletor.game;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.zalletor.game.launcher.LauncherActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Foreground service that keeps game networking available while the app is
 * in the background.
 *
 * <p>It holds a partial wake lock and a Wi-Fi lock while running and shows an
 * ongoing notification that reopens the current resume activity.</p>
 */
public class BackgroundNetworkService extends Service
{
    private static final String TAG = "BgNetworkService";
    /**
     * Action of the notification's close button intent. onStartCommand checks it before anything
     * else and calls GameActivity.oyunuKapat() without promoting or touching the locks.
     */
    private static final String ACTION_OYUNU_KAPAT = "com.zalletor.game.action.OYUNU_KAPAT";
    private static final String CHANNEL_ID = "oyun_calisiyor";
    /**
     * Channel id that ensureNotificationChannel deletes whenever it still exists, so only
     * CHANNEL_ID is left registered.
     */
    private static final String ESKI_CHANNEL_ID = "oyun_background_network";
    /**
     * Every startForegroundCompat call uses this id, so a refresh replaces the visible
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1002;
    private static final String KILIT_ETIKETI = "ZalleTor:arkaplan";
    /**
     * These two extras carry the target name and its generation from start() to onStartCommand.
     */
    private static final String EXTRA_RESUME_ACTIVITY = "resume_activity";
    private static final String EXTRA_RESUME_ACTIVITY_VERSION = "resume_activity_version";

    /**
     * STOPPED is also returned when the stop is only deferred because foreground promotion is
     * still pending.
     */
    public enum StopResult
    {
        STOPPED,
        NOT_RUNNING,
        FAILED
    }

    /**
     * Set by start() just before the system call. Cleared once promotion succeeds or fails, so it
     * covers the gap between the request and foreground.
     */
    private static final AtomicBoolean sStartRequested = new AtomicBoolean(false);
    /**
     * True only from a successful startForeground until onDestroy, onTimeout or a failed
     * promotion.
     */
    private static final AtomicBoolean sForegroundRunning = new AtomicBoolean(false);
    /**
     * Set by stop() and read by onStartCommand after promotion. Cleared by start(), onDestroy,
     * onTimeout and the failure paths.
     */
    private static final AtomicBoolean sStopRequested = new AtomicBoolean(false);
    /**
     * Raised on every non-empty target change. Intents that carry a lower value are treated as
     * stale.
     */
    private static final AtomicLong sResumeActivityVersion = new AtomicLong(0L);
    private static volatile String sResumeActivityClassName =
        LauncherActivity.class.getName();
    /**
     * Set in onCreate and cleared in onDestroy, so the static setter can reach the live service to
     * refresh its notification.
     */
    private static volatile BackgroundNetworkService sInstance = null;

    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    /**
     * Posts notification refreshes to the main looper, whatever thread calls
     * setResumeActivityClassName.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Returns whether a start command is pending or the service is active. */
    public static boolean isStartRequestedOrRunning()
    {
        return sStartRequested.get() || sForegroundRunning.get();
    }

    /** Returns whether a stop has been requested and not yet completed. */
    public static boolean isStopPending()
    {
        return sStopRequested.get();
    }

    /** Returns the latest activity target generation known to this process. */
    public static long getResumeActivityVersion()
    {
        return sResumeActivityVersion.get();
    }

    /**
     * Records the resume target and increments its generation.
     *
     * <p>If the service is already running in the foreground, its notification
     * is refreshed to point at the new target. An empty name leaves the target
     * unchanged and returns the current generation.</p>
     */
    public static synchronized long setResumeActivityClassName(
        String activityClassName)
    {
        // A null or empty name changes nothing. If the counter reads 5, the method returns 5 and
        // the target stays as it was.
        if (activityClassName == null || activityClassName.isEmpty())
            return sResumeActivityVersion.get();

        sResumeActivityClassName = activityClassName;
        // For example, at version 3 a new name yields 4; start() puts 4 into its intent, so
        // onStartCommand accepts that target.
        long version = sResumeActivityVersion.incrementAndGet();
        Log.i(TAG, "Set resume activity target to "
            + sResumeActivityClassName + " version=" + version);

        BackgroundNetworkService instance = sInstance;
        // A refresh is needed only while foreground. Before promotion, the notification built in
        // onCreate or onStartCommand already reads the updated static name.
        if (instance != null && sForegroundRunning.get())
            instance.refreshForegroundNotificationAsync();

        return version;
    }

    /**
     * Starts the service.
     *
     * @param context Context used to start the service.
     * @param resumeActivityClassName Activity class reopened by the notification.
     * @return false when the context is null or Android rejected the start.
     */
    public static boolean start(Context context, String resumeActivityClassName)
    {
        if (context == null)
        {
            Log.w(TAG, "Ignoring start request because context is null.");
            return false;
        }

        Intent intent = new Intent(context, BackgroundNetworkService.class);
        // The target is recorded before the extras are filled, so the intent carries the stored
        // name. With an empty argument, the previous name and its current generation are sent.
        long requestedVersion =
            setResumeActivityClassName(resumeActivityClassName);
        intent.putExtra(EXTRA_RESUME_ACTIVITY, sResumeActivityClassName);
        intent.putExtra(EXTRA_RESUME_ACTIVITY_VERSION, requestedVersion);
        try
        {
            // A service that is already foreground only needs a new command to deliver the extras.
            // Otherwise startForegroundService is used, which obliges the service to call
            // startForeground; onCreate and onStartCommand both do so.
            boolean alreadyForeground = sForegroundRunning.get();
            // Clearing the stop flag cancels a deferred stop from an earlier stop() call that has
            // not been acted on yet.
            sStopRequested.set(false);
            sStartRequested.set(true);
            Log.i(TAG, "Starting background network service for resume activity="
                + sResumeActivityClassName);
            if (alreadyForeground)
                context.startService(intent);
            else
                context.startForegroundService(intent);
            return true;
        }
        catch (RuntimeException e)
        {
            // Only the start flag is rolled back. The resume target and version recorded above
            // remain in place.
            sStartRequested.set(false);
            Log.e(TAG, "Failed to start background network service.", e);
            return false;
        }
    }

    /**
     * Requests the service to stop. If foreground promotion is still pending,
     * the stop is deferred until the service has been promoted.
     *
     * @param context Context used to stop the service.
     * @return Stop request result.
     */
    public static StopResult stop(Context context)
    {
        if (context == null)
        {
            Log.w(TAG, "Ignoring stop request because context is null.");
            return StopResult.FAILED;
        }

        // Both flags are read once for the early return. The deferral below reads the foreground
        // flag again after the stop flag is set, so a promotion that completes in between is seen.
        boolean alreadyForeground = sForegroundRunning.get();
        boolean startRequested = sStartRequested.get();
        // When the service is neither pending nor foreground, there is nothing to stop, and a
        // stale stop flag is cleared.
        if (!alreadyForeground && !startRequested)
        {
            sStopRequested.set(false);
            Log.w(TAG, "Background network service stop requested but the "
                + "service was not running.");
            return StopResult.NOT_RUNNING;
        }
        try
        {
            Log.i(TAG, "Stopping background network service.");
            sStopRequested.set(true);
            sStartRequested.set(false);
            // While promotion is pending, stopService is not called; stopping happens in
            // onStartCommand after startForeground. STOPPED is reported although the service is
            // still starting.
            if (!sForegroundRunning.get())
            {
                Log.i(TAG, "Deferring background network service stop until "
                    + "pending foreground promotion completes.");
                return StopResult.STOPPED;
            }
            // stopService returns false when no matching service is running. The stop flag is then
            // withdrawn and NOT_RUNNING is reported.
            if (context.stopService(
                    new Intent(context, BackgroundNetworkService.class)))
                return StopResult.STOPPED;
            sStopRequested.set(false);
            Log.w(TAG, "Background network service stop requested but the "
                + "service was not running.");
            return StopResult.NOT_RUNNING;
        }
        catch (RuntimeException e)
        {
            sStopRequested.set(false);
            Log.e(TAG, "Failed to stop background network service.", e);
            return StopResult.FAILED;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The instance is published before promotion. A refresh requested before
        // sForegroundRunning becomes true is skipped by the posted task.
        sInstance = this;
        Log.i(TAG, "onCreate");
        // The channel must exist before the first notification is posted with CHANNEL_ID.
        ensureNotificationChannel();
        try
        {
            // Promotion happens here and again in every onStartCommand with the same notification
            // id, so the first startForeground call comes as early as possible.
            startForegroundCompat();
            sForegroundRunning.set(true);
            sStartRequested.set(false);
            Log.i(TAG, "Foreground promotion completed in onCreate.");
            acquireLocks();
        }
        catch (RuntimeException e)
        {
            sForegroundRunning.set(false);
            sStartRequested.set(false);
            Log.e(TAG, "Failed to promote background network service to "
                + "foreground in onCreate.", e);
            // stopSelf without an id stops the service even if start commands are still queued.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "onStartCommand flags=" + flags + " startId=" + startId);
        if (intent != null && ACTION_OYUNU_KAPAT.equals(intent.getAction()))
        {
            Log.i(TAG, "Close action from the notification.");
            GameActivity.oyunuKapat();
            return START_NOT_STICKY;
        }

        String requestedActivity = intent != null
            ? intent.getStringExtra(EXTRA_RESUME_ACTIVITY) : null;
        long requestedVersion = intent != null
            ? intent.getLongExtra(EXTRA_RESUME_ACTIVITY_VERSION, -1L) : -1L;
        // Intents without a target skip the update and keep the current target. A missing version
        // extra reads as -1.
        // The check and the writes hold the setter's lock, so a newer target set meanwhile is kept.
        if (requestedActivity != null && !requestedActivity.isEmpty())
            synchronized (BackgroundNetworkService.class)
        {
            long currentVersion = sResumeActivityVersion.get();
            // Equal or newer generations are accepted. For example, an intent with 4 while the
            // counter reads 5 is ignored because a later setter call won; with 5 and 5 the same
            // name is applied again.
            if (requestedVersion >= currentVersion)
            {
                sResumeActivityClassName = requestedActivity;
                sResumeActivityVersion.set(requestedVersion);
                Log.i(TAG, "Updated resume activity target to "
                    + sResumeActivityClassName + " version="
                    + requestedVersion);
            }
            else
            {
                Log.i(TAG, "Ignoring stale resume activity target "
                    + requestedActivity + " version=" + requestedVersion
                    + " because newer version=" + currentVersion
                    + " is already applied.");
            }
        }

        try
        {
            // Runs on every command, so the notification reflects the target just applied.
            startForegroundCompat();
            sForegroundRunning.set(true);
            sStartRequested.set(false);
            // A stop requested during startup can proceed now that promotion is done.
            // stopSelfResult(startId) stops only if no newer start command has arrived.
            if (sStopRequested.get())
            {
                Log.i(TAG, "Stop was requested while foreground startup was "
                    + "pending; stopping immediately after promotion.");
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            acquireLocks();
        }
        catch (RuntimeException e)
        {
            sForegroundRunning.set(false);
            sStartRequested.set(false);
            sStopRequested.set(false);
            Log.e(TAG, "Failed to promote background network service to "
                + "foreground.", e);
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // START_NOT_STICKY means the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        // Once the instance is cleared and the running flag reset, the static setter schedules no
        // refresh, and a refresh already posted returns early.
        sInstance = null;
        sForegroundRunning.set(false);
        sStartRequested.set(false);
        sStopRequested.set(false);
        releaseLocks();
        // Removes the notification together with the foreground state.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public void onTimeout(int startId, int fgsType)
    {
        // Called by the system when the foreground service type reaches its time limit. The flags
        // and locks are reset here before stopSelf, and onDestroy repeats the same resets.
        Log.e(TAG, "Foreground service timeout reached for type=" + fgsType
            + " startId=" + startId + ". Stopping.");
        sForegroundRunning.set(false);
        sStartRequested.set(false);
        sStopRequested.set(false);
        releaseLocks();
        try
        {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Failed to remove foreground state during onTimeout.", e);
        }
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d(TAG, "onBind requested; background network service is not bindable.");
        return null;
    }

    private void startForegroundCompat()
    {
        Notification notification = buildNotification();
        // From API 34 the foreground type is passed explicitly as specialUse. Older versions call
        // the two-argument overload, which takes the type from the manifest.
        if (Build.VERSION.SDK_INT >= 34)
        {
            Log.d(TAG, "Promoting service with specialUse foreground service type.");
            startForeground(NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else
        {
            Log.d(TAG, "Promoting service with the manifest foreground service type.");
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void acquireLocks()
    {
        try
        {
            // Each lock object is created once per service instance and then reused. Without
            // reference counting, repeated acquire calls do not stack, and one release frees the
            // lock.
            if (mWakeLock == null)
            {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerManager != null)
                {
                    mWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, KILIT_ETIKETI);
                    mWakeLock.setReferenceCounted(false);
                }
            }
            // The isHeld check makes the repeated acquireLocks calls from onCreate and each
            // onStartCommand harmless.
            if (mWakeLock != null && !mWakeLock.isHeld())
            {
                // The acquire has no timeout, so the wake lock stays held until releaseLocks runs
                // in onDestroy or onTimeout.
                mWakeLock.acquire();
                Log.i(TAG, "Wake lock acquired.");
            }
        }
        catch (RuntimeException e)
        {
            Log.e(TAG, "Failed to acquire wake lock.", e);
        }

        // The Wi-Fi lock has its own try block, so a wake-lock failure does not stop it from being
        // taken.
        try
        {
            if (mWifiLock == null)
            {
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null)
                {
                    mWifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF, KILIT_ETIKETI);
                    mWifiLock.setReferenceCounted(false);
                }
            }
            if (mWifiLock != null && !mWifiLock.isHeld())
            {
                mWifiLock.acquire();
                Log.i(TAG, "Wi-Fi lock acquired.");
            }
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Failed to acquire Wi-Fi lock.", e);
        }
    }

    private void releaseLocks()
    {
        try
        {
            // The lock objects are kept after release, so a later acquireLocks on this instance
            // reuses them.
            if (mWakeLock != null && mWakeLock.isHeld())
            {
                mWakeLock.release();
                Log.i(TAG, "Wake lock released.");
            }
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Failed to release wake lock.", e);
        }
        try
        {
            if (mWifiLock != null && mWifiLock.isHeld())
            {
                mWifiLock.release();
                Log.i(TAG, "Wi-Fi lock released.");
            }
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Failed to release Wi-Fi lock.", e);
        }
    }

    private void refreshForegroundNotificationAsync()
    {
        // The running check is made when the task runs, not when it is posted, so a service that
        // left foreground in between is skipped.
        mHandler.post(() -> {
            if (!sForegroundRunning.get())
            {
                Log.d(TAG, "Skipping foreground notification refresh because "
                    + "service is not yet foreground-running.");
                return;
            }
            try
            {
                Log.i(TAG, "Refreshing foreground notification for resume activity="
                    + sResumeActivityClassName + " version="
                    + sResumeActivityVersion.get());
                // Promoting again with the same id swaps in a notification built from the current
                // target.
                startForegroundCompat();
            }
            catch (RuntimeException e)
            {
                Log.e(TAG, "Failed to refresh foreground notification.", e);
            }
        });
    }

    private Notification buildNotification()
    {
        Intent intent = null;
        try
        {
            // If building the explicit intent throws, the package's launcher intent is used
            // instead.
            if (sResumeActivityClassName != null
                    && !sResumeActivityClassName.isEmpty())
            {
                intent = new Intent()
                    .setClassName(this, sResumeActivityClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        catch (RuntimeException e)
        {
            Log.w(TAG, "Failed to create explicit resume intent for "
                + sResumeActivityClassName, e);
        }
        if (intent == null)
        {
            // Fall back to the package's launcher intent.
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        PendingIntent pi = null;
        if (intent != null)
        {
            // SINGLE_TOP with CLEAR_TOP brings an existing instance of the target to the front
            // instead of stacking a new one on top.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, and
            // FLAG_IMMUTABLE keeps the receiver from changing it.
            pi = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            Log.w(TAG, "No launcher intent found for background network notification.");
        }

        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_stat_oyun)
            .setContentTitle(getString(R.string.background_network_service_title))
            .setContentText(getString(R.string.background_network_service_text))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setLocalOnly(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= 31)
        {
            // Show the foreground notification without the usual delay.
            builder.setForegroundServiceBehavior(
                Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (pi != null)
            builder.setContentIntent(pi);

        // The close action is added only when the target is GameActivity. It sends
        // ACTION_OYUNU_KAPAT back to this service.
        if (GameActivity.class.getName().equals(sResumeActivityClassName))
        {
            Intent closeIntent = new Intent(this, BackgroundNetworkService.class)
                .setAction(ACTION_OYUNU_KAPAT);
            PendingIntent closePendingIntent = PendingIntent.getService(
                this, 1, closeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(new Notification.Action.Builder(
                null, getString(R.string.background_network_service_close),
                closePendingIntent).build());
        }

        Log.d(TAG, "Built background network notification.");
        return builder.build();
    }

    private void ensureNotificationChannel()
    {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null)
        {
            Log.w(TAG, "NotificationManager unavailable; cannot ensure background network channel.");
            return;
        }
        // Checked on every call, so the other channel is removed whenever it is found.
        if (manager.getNotificationChannel(ESKI_CHANNEL_ID) != null)
        {
            manager.deleteNotificationChannel(ESKI_CHANNEL_ID);
            Log.i(TAG, "Deleted the old low-importance notification channel.");
        }
        // Returns early when the channel already exists, so the settings below apply only when the
        // channel is first created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null)
        {
            Log.d(TAG, "Background network notification channel already exists.");
            return;
        }

        // Default importance with sound, lights and vibration turned off makes the notification
        // visible without alerting.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
            getString(R.string.background_network_service_channel),
            NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(
            R.string.background_network_service_channel_description));
        channel.setSound(null, null);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
        Log.i(TAG, "Created background network notification channel.");
    }

    /** Returns the Activity class reopened by the notification. */
    public static String getResumeActivityClassName()
    {
        return sResumeActivityClassName;
    }

}
