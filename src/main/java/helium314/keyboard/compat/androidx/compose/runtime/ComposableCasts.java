package helium314.keyboard.compat.androidx.compose.runtime;

import androidx.compose.runtime.Composer;
import kotlin.jvm.functions.Function3;

/**
 * A ComposableLambda implements Function2 as well as Function3, so Kotlin's checked cast to a 3-argument
 * function type (TypeIntrinsics: "arity 2") rejects it; Java's plain interface cast doesn't.
 */
public final class ComposableCasts {
    private ComposableCasts() {}

    @SuppressWarnings("unchecked")
    public static Function3<Object, Composer, Integer, Object> function3(Object content) {
        return (Function3<Object, Composer, Integer, Object>) content;
    }
}
