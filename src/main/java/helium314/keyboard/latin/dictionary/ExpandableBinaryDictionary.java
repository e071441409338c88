package helium314.keyboard.latin.dictionary;

/**
 * The keyboard's updatable dictionary, as far as the tree reaches it: MergedRunnable's dictionary
 * task runs garbage collection on the native dictionary while one is open.
 */
public abstract class ExpandableBinaryDictionary {
    public Object mBinaryDictionary;

    public abstract void runGCIfRequiredLocked();

    /** The dictionary step that MergedRunnable runs after the garbage collection. */
    public abstract static class UpdateTask implements Runnable {
    }
}
