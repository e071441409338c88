package helium314.keyboard.compat.androidx.activity.compose;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import studio.beldavan.updater.Download;
import studio.beldavan.updater.Updater;
import studio.beldavan.updater.RenderRunnable;

/**
 * R8 filed the update job's progress lambda under this library name: classId 4 stores the percent
 * on the download and posts a redraw of the screen that observes it.
 */
public final class ActivityResultRegistryKt$rememberLauncherForActivityResult$1$$ExternalSyntheticLambda0
        implements Function1<Integer, Unit> {
    public final int classId;
    public final Object arg;

    public ActivityResultRegistryKt$rememberLauncherForActivityResult$1$$ExternalSyntheticLambda0(int classId, Object arg) {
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
