/*
 * Runs one of several unrelated tasks chosen by classId, with arg0 and arg1 holding that task's
 * two inputs. Case 0 is the update job started by Download.obtain: it prepares a cache folder,
 * reuses or fetches the package, posts a verifying notice, runs Download.validate, and posts again
 * with the final state. The other cases run a content-capture translation, run a task under a
 * lock, run a dictionary step while its binary dictionary exists, and run a key-repeat loop that
 * re-posts itself while a view stays pressed.
 */
package studio.beldavan.updater;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.View;

import androidx.compose.ui.contentcapture.AndroidContentCaptureManager;
import helium314.keyboard.compat.androidx.compose.ui.geometry.RectKt;
import helium314.keyboard.latin.ai.StreamDoneCallback;

import helium314.keyboard.R;
import helium314.keyboard.latin.dictionary.ExpandableBinaryDictionary;
import helium314.keyboard.latin.dictionary.ExpandableBinaryDictionary.UpdateTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;

import sh.calvin.reorderable.UtilKtKt;

public final class MergedRunnable implements Runnable {
    public final int classId;
    public final Object arg0;
    public final Object arg1;

    /**
     * The constructor takes the first input before classId, so callers pass (arg0, classId, arg1).
     * Each case casts the arguments to its own types, so a mismatched pair throws
     * ClassCastException.
     */
    public MergedRunnable(Object arg0, int classId, Object arg1) {
        this.classId = classId;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0:
                Download download = (Download) arg0;
                Context app = (Context) arg1;
                File cache = new File(app.getCacheDir(), "app-updater");
                File part = new File(cache, "update.part");
                File apk = new File(cache, "update.apk");
                try {
                    if (!cache.isDirectory() && !cache.mkdirs()) {
                        throw new IOException("Cannot create cache");
                    }
                    // Reuse a previously downloaded update if it still verifies
                    boolean cached = apk.isFile();
                    // A cached apk that fails the size and hash check is deleted and fetched
                    // again; if it cannot be deleted the job fails rather than keep the stale
                    // file.
                    if (cached) {
                        try {
                            UtilKtKt.verify(apk, download.release.size, download.release.sha256);
                        } catch (Exception e) {
                            if (apk.delete()) {
                                cached = false;
                            } else {
                                throw new IOException("Cannot clear cache");
                            }
                        }
                    }
                    if (!cached) {
                        // The download target is update.part. In this code update.apk only comes
                        // into being through the rename below, which runs after validate passes.
                        UtilKtKt.download(download.release, part, new DownloadProgressCallback(4, download));
                    }
                    // state is set before posting so the main-thread callback reads verifying.
                    download.state = "verifying";
                    Updater.MAIN.post(new RenderRunnable(16, download));
                    Download.validate(app, cached ? apk : part, download.release);
                    // A reused apk is already in place; a fresh download is renamed only after
                    // validate, so update.apk, the file UpdateProvider serves, holds a checked
                    // package.
                    if (!cached && !part.renameTo(apk)) {
                        throw new IOException("Cannot save update");
                    }
                    download.state = "ready";
                } catch (Exception e) {
                    part.delete();
                    apk.delete();
                    download.state = "failed";
                }
                // Posted after both success and failure, so the main thread sees either ready or
                // failed.
                Updater.MAIN.post(new RenderRunnable(16, download));
                return;
            case 1:
                AndroidContentCaptureManager manager = (AndroidContentCaptureManager) arg0;
                LongSparseArray response = (LongSparseArray) arg1;
                RectKt.doTranslation(manager, response);
                return;
            case 2:
                Lock lock = (Lock) arg0;
                Runnable task = (Runnable) arg1;
                // The lock is taken before the task runs and released in finally even if the task
                // throws.
                lock.lock();
                try {
                    task.run();
                    return;
                } finally {
                    lock.unlock();
                }
            case 3:
                ExpandableBinaryDictionary dict = (ExpandableBinaryDictionary) arg0;
                UpdateTask lambda = (UpdateTask) arg1;
                // The garbage-collection step and the follow-up lambda are both skipped when
                // mBinaryDictionary is null.
                if (dict.mBinaryDictionary != null) {
                    dict.runGCIfRequiredLocked();
                    lambda.run();
                }
                return;
            default:
                View v = (View) arg0;
                StreamDoneCallback onClick = (StreamDoneCallback) arg1;
                // Repeats only while the view stays pressed: each run invokes the click and
                // schedules another run with the same view and listener after
                // config_key_repeat_interval milliseconds. Once the view is released, the chain
                // ends at the next tick.
                if (v.isPressed()) {
                    onClick.invoke(v);
                    v.getHandler().postDelayed(
                            new MergedRunnable(v, 4, onClick),
                            v.getResources().getInteger(R.integer.config_key_repeat_interval));
                }
        }
    }
}
