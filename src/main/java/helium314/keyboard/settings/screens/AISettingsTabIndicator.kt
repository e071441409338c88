/*
 * Draws the tab row's selection indicator by placing a secondary indicator, in the given color,
 * under the tab whose index is held in the shared selectedTab state.
 */
package helium314.keyboard.settings.screens

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

class AISettingsTabIndicator(
    val color: Color,
    val selectedTab: MutableIntState,
) {

    // Tab row indicator under the selected tab, drawn only while that tab has a position
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // Draws nothing when the index has no measured position, so with four tab positions an
        // index of 4 does not read past the list.
        if (selectedTab.intValue < tabPositions.size) {
            TabRowDefaults.SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]),
                color = color,
            )
        }
    }
}
