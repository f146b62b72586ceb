/*
 * Stand-in for SDL's org.libsdl.app.SDLActivity, the engine glue that GameActivity extends. It
 * holds only the members GameActivity and the game's services use: onCreate sets mSingleton,
 * loads getLibraries() through loadLibraries() (mBrokenLibraries records a failure) and shows a
 * plain game surface. It drives no engine.
 */
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    public static SDLActivity mSingleton;
    protected boolean mBrokenLibraries;

    public static Context getContext() {
        return mSingleton;
    }

    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    public void loadLibraries() {
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        try {
            loadLibraries();
            mBrokenLibraries = false;
        } catch (UnsatisfiedLinkError | Exception e) {
            Log.e(TAG, "loadLibraries failed: " + e.getMessage());
            mBrokenLibraries = true;
        }
        if (!mBrokenLibraries) {
            setContentView(new SurfaceView(this));
        }
    }

    protected void resumeNativeThread() {
        Log.i(TAG, "resumeNativeThread");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeNativeThread();
    }

    @Override
    protected void onDestroy() {
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
