package helium314.keyboard.compat.androidx.compose.runtime;

/** Java sees Kotlin-internal (@PublishedApi) top-level functions as plain public statics. */
final class RuntimeBridge {
    private RuntimeBridge() {}

    static int updateChangedFlags(int flags) {
        return androidx.compose.runtime.RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
