package studio.beldavan.updater;

/**
 * Redraw posted to the main thread by the update job: classId 16 asks the UpdateActivity that
 * currently observes the download, if any, to render its state again.
 */
public final class Updater$$ExternalSyntheticLambda2 implements Runnable {
    public final int classId;
    public final Object arg;

    public Updater$$ExternalSyntheticLambda2(int classId, Object arg) {
        this.classId = classId;
        this.arg = arg;
    }

    @Override
    public void run() {
        Object observer = ((Download) arg).observer.get();
        if (observer instanceof UpdateActivity) {
            ((UpdateActivity) observer).render();
        }
    }
}
