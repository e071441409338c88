package helium314.keyboard.compat.androidx.compose.foundation.lazy

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.internal.ComposableLambda

/** The internal interval content is what a LazyColumn's content lambda receives as its LazyListScope. */
typealias LazyListIntervalContent = LazyListScope

/** items() with a compiled composable lambda as item content. */
fun LazyListScope.items(count: Int, key: ((Int) -> Any)?, contentType: (Int) -> Any?, itemContent: ComposableLambda) =
    items(count, key, contentType) { index -> itemContent.invoke(this, index, currentComposer, 0) }
