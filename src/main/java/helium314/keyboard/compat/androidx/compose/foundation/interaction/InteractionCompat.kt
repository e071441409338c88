package helium314.keyboard.compat.androidx.compose.foundation.interaction

/** The internal implementation class; everything the call sites do with it is on the public interface. */
typealias MutableInteractionSourceImpl = androidx.compose.foundation.interaction.MutableInteractionSource
