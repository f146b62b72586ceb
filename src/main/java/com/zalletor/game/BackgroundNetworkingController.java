/*
 * Keeps a set of named owners that want background networking and turns changes to that set into
 * start or stop calls on BackgroundNetworkService. Every change goes through the synchronized
 * setOwnerEnabled. It updates the set, then picks the resume target: GameActivity when either game
 * owner is present, otherwise the launcher. It then starts, restarts or stops the service, or
 * leaves it alone when it is already in the wanted state. When the service call fails, the owner
 * change is undone, so the set keeps matching the service.
 */
package com.zalletor.game;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Owner-aware controller for the background networking service.
 *
 * <p>The service is started when any owner requests background networking and
 * stopped only after every owner has released it.</p>
 */
public final class BackgroundNetworkingController
{
    private static final String TAG = "BgNetworkCtrl";

    public static final String LAUNCHER_OWNER = "launcher";
    public static final String GAME_ACTIVITY_OWNER = "game_activity";
    public static final String GAME_NATIVE_OWNER = "game_native";

    private static final String LAUNCHER_RESUME_ACTIVITY =
        "com.zalletor.game.launcher.LauncherActivity";
    private static final String GAME_RESUME_ACTIVITY =
        "com.zalletor.game.GameActivity";
    /**
     * Owner names currently holding the service. The set is only read or changed inside
     * setOwnerEnabled, under the class lock.
     */
    private static final Set<String> sActiveOwners = new HashSet<>();

    private BackgroundNetworkingController()
    {
    }

    private static boolean hasGameOwner()
    {
        return sActiveOwners.contains(GAME_ACTIVITY_OWNER)
            || sActiveOwners.contains(GAME_NATIVE_OWNER);
    }

    /**
     * Registers or releases a background-networking owner.
     */
    public static synchronized boolean setOwnerEnabled(Context context,
        String owner, boolean enabled)
    {
        if (context == null)
        {
            Log.w(TAG, "Ignoring background networking request because context is null.");
            return false;
        }
        Context appContext = context.getApplicationContext();
        if (appContext == null)
        {
            Log.w(TAG, "Ignoring background networking request because application "
                + "context is null.");
            return false;
        }
        if (owner == null || owner.isEmpty())
        {
            Log.w(TAG, "Ignoring background networking request because owner is empty.");
            return false;
        }

        // add and remove report whether the set actually changed. Enabling "launcher" twice keeps
        // one entry and gives false, so a later rollback leaves the set alone.
        boolean changed = enabled ? sActiveOwners.add(owner) : sActiveOwners.remove(owner);
        boolean desiredRunning = !sActiveOwners.isEmpty();
        boolean running = BackgroundNetworkService.isStartRequestedOrRunning();
        boolean stopPending = BackgroundNetworkService.isStopPending();
        String resumeActivity = hasGameOwner()
            ? GAME_RESUME_ACTIVITY : LAUNCHER_RESUME_ACTIVITY;
        // A mismatched target forces a new start. For example, if the service runs for the
        // launcher and game_native is then enabled, start() switches the notification to
        // GameActivity.
        boolean activityMatches = resumeActivity.equals(
            BackgroundNetworkService.getResumeActivityClassName());
        if (desiredRunning)
        {
            // A pending stop counts as not settled. A new start clears that stop flag inside
            // BackgroundNetworkService.start.
            if (running && activityMatches && !stopPending)
            {
                Log.d(TAG, "Background networking already in desired state owners="
                    + sActiveOwners + " running=true");
                return true;
            }
            if (BackgroundNetworkService.start(appContext, resumeActivity))
            {
                Log.i(TAG, "Background networking owners=" + sActiveOwners
                    + " serviceRunning="
                    + BackgroundNetworkService.isStartRequestedOrRunning());
                return true;
            }

            // Start failed; undo the requested owner change.
            if (changed)
            {
                if (enabled)
                    sActiveOwners.remove(owner);
                else
                    sActiveOwners.add(owner);
            }
            Log.w(TAG, "Failed to apply background networking state for owner="
                + owner + ". Owners rolled back to " + sActiveOwners
                + " serviceRunning="
                + BackgroundNetworkService.isStartRequestedOrRunning());
            return false;
        }
        else if (running)
        {
            BackgroundNetworkService.StopResult result =
                BackgroundNetworkService.stop(appContext);
            if (result == BackgroundNetworkService.StopResult.FAILED)
            {
                Log.e(TAG, "Failed to stop background networking service for owners="
                    + sActiveOwners + ". Restoring owner=" + owner + ".");
                // Stop failed; restore the released owner.
                if (changed)
                    sActiveOwners.add(owner);
                return false;
            }
            // NOT_RUNNING still ends in success, because the wanted stopped state holds.
            if (result == BackgroundNetworkService.StopResult.NOT_RUNNING)
            {
                Log.w(TAG, "Background networking service was already stopped while "
                    + "clearing owners.");
            }
        }
        else
        {
            Log.d(TAG, "Background networking already in desired stopped state owners="
                + sActiveOwners);
            return true;
        }
        Log.i(TAG, "Background networking owners=" + sActiveOwners
            + " serviceRunning=false");
        return true;
    }
}
