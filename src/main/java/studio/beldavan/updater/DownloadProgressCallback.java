package studio.beldavan.updater;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The update job's progress: classId 4 stores the percent
 * on the download and posts a redraw of the screen that observes it.
 */
public final class DownloadProgressCallback
        implements Function1<Integer, Unit> {
    public final int classId;
    public final Object arg;

    public DownloadProgressCallback(int classId, Object arg) {
        this.classId = classId;
        this.arg = arg;
    }

    @Override
    public Unit invoke(Integer percent) {
        Download download = (Download) arg;
        download.percent = percent;
        Updater.MAIN.post(new RenderRunnable(16, download));
        return Unit.INSTANCE;
    }
}
