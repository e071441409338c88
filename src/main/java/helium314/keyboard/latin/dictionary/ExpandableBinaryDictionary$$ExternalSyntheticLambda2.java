package helium314.keyboard.latin.dictionary;

/** The dictionary step that MergedRunnable runs after the garbage collection. */
public abstract class ExpandableBinaryDictionary$$ExternalSyntheticLambda2 implements Runnable {
}
