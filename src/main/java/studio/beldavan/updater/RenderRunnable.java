package studio.beldavan.updater;

/**
 * Redraw posted to the main thread by the update job: classId 16 asks the UpdateActivity that
 * currently observes the download, if any, to render its state again.
 */
public final class RenderRunnable implements Runnable {
    public final int classId;
    public final Download download;

    public RenderRunnable(int classId, Download download) {
        this.classId = classId;
        this.download = download;
    }

    @Override
    public void run() {
        Object observer = download.observer.get();
        if (observer instanceof UpdateActivity) {
            ((UpdateActivity) observer).render();
        }
    }
}
