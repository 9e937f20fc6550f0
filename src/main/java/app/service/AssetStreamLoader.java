/*
 * Opens app assets as streams and passes results to an AudioCapture listener through a supplied
 * executor. The constructor picks one of AssetSupport's signature byte arrays from the running
 * Android SDK level. openAssetStream tells the listener about compressed assets. submit wraps a
 * result in a ConnectTask, so the listener's onResult runs on the executor rather than on the
 * caller's thread.
 */
package app.service;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetStreamLoader {
    public final Executor executor;
    public final AudioCapture listener;
    public final String name;
    public final File cacheDir;
    /** Chosen by SDK level; null outside API 26-33. */
    public final byte[] signature;
    public boolean loaded = false;
    public byte[] pendingData;
    public AssetEntry[] entries;

    public AssetStreamLoader(AssetManager assetManager, Executor executor, AudioCapture audioCapture, String dataName, File cacheDir) {
        this.executor = executor;
        listener = audioCapture;
        name = dataName;
        this.cacheDir = cacheDir;

        byte[] signatureBytes;
        // API 28 to 30 share one array and 31 to 33 share another, so four distinct arrays are in
        // use; for example, SDK 29 gets SIGNATURE_28.
        switch(Build.VERSION.SDK_INT) {
            case 26: signatureBytes = AssetSupport.SIGNATURE_26;
                break;
            case 27: signatureBytes = AssetSupport.SIGNATURE_27;
                break;
            case 28:
            case 29:
            case 30: signatureBytes = AssetSupport.SIGNATURE_28;
                break;
            case 31:
            case 32:
            case 33: signatureBytes = AssetSupport.SIGNATURE_31;
                break;
            default:
                signatureBytes = null;
        }
        signature = signatureBytes;
    }


    /** Opens an asset as a stream; returns null when it is missing, and reports compressed assets to the listener. */
    public final FileInputStream openAssetStream(AssetManager assetManager, String assetName) throws IOException {
        FileInputStream fileInputStream;
        try {
            AssetFileDescriptor assetFileDescriptor = assetManager.openFd(assetName);
            fileInputStream = assetFileDescriptor.createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            // openFd throws FileNotFoundException both for absent assets and for assets stored
            // compressed, which cannot be mapped to a descriptor; the message check picks out the
            // compressed case for the listener. Both cases return null, while other IOExceptions
            // propagate to the caller.
            if (message != null && message.contains("compressed")) {
                listener.onAssetCompressed();
            }
            fileInputStream = null;
        }
        return fileInputStream;
    }

    /** Hands a result to the listener on the executor. */
    public final void submit(final int _offset, final Serializable serialized) {
        // The task's kind-0 path calls listener.onResult with this offset and payload on whatever
        // thread the executor supplies.
        Runnable task = new ConnectTask(this, _offset, serialized);
        executor.execute(task);
    }

}
