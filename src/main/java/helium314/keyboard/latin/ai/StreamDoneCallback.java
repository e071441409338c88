package helium314.keyboard.latin.ai;

import android.view.View;

import helium314.keyboard.latin.LatinIME;
import helium314.keyboard.latin.utils.ToolbarKey;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The key-repeat task of MergedRunnable calls
 * invoke with the view that stays pressed; the clipboard stream calls invoke() when it is done.
 */
public class StreamDoneCallback implements Function0<Unit> {
    private final LatinIME ime;
    private final AiCancelRegistry.CancelHandle handle;

    protected StreamDoneCallback() { this(null, null); }

    public StreamDoneCallback(LatinIME ime, AiCancelRegistry.CancelHandle handle) {
        this.ime = ime;
        this.handle = handle;
    }

    /** Overridden by the key-repeat click. */
    public void invoke(View view) {
        throw new UnsupportedOperationException();
    }

    /** The stream ended: DONE unless cancelled, the key stops showing busy. */
    @Override
    public Unit invoke() {
        ime.mHandler.post(() -> {
            if (!AiCancelRegistry.INSTANCE.isCancelled(handle)) AiStreamBridge.INSTANCE.getState().setValue(AiStreamBridge.State.DONE);
            AiCancelRegistry.INSTANCE.clear(handle);
            ime.setAiProcessingForKey(false, ToolbarKey.AI_CLIPBOARD);
        });
        return Unit.INSTANCE;
    }
}
