/*
 * Builds the AI settings page from a tab row and the page of the selected tab. The selected index
 * lives in the shared selectedTab state. Tapping a tab writes its index there, which recomposes
 * both the indicator and the page switch below. Preferences, model lists, the coroutine scope and
 * the Ollama check pass through to the tab pages. The two connection statuses go down as current
 * values plus setter lambdas, so a page can change them without holding the state objects.
 */
package helium314.keyboard.settings.screens

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import kotlinx.coroutines.CoroutineScope

class AISettingsTabs(
    val color: Color,
    val prefs: SharedPreferences,
    val ollamaModels: SnapshotStateList<String>,
    val openAiModels: SnapshotStateList<String>,
    val scope: CoroutineScope,
    val checkOllama: () -> Unit,
    val selectedTab: MutableIntState,
    val tabs: List<String>,
    val ollamaStatus: MutableState<ConnectionStatus>,
    val openAiStatus: MutableState<ConnectionStatus>,
) {

    // Content of the AI settings search screen: a tab row followed by the selected tab's page
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // imePadding keeps the tabs and page above the soft keyboard while it is open.
        Column(modifier = Modifier.imePadding()) {
            // The indicator is built from the same selectedTab state as the tabs, so the row
            // highlight and the underline always move together.
            TabRow(
                selectedTabIndex = selectedTab.intValue,
                containerColor = MaterialTheme.colorScheme.surface,
                contentColor = color,
                indicator = { tabPositions -> AISettingsTabIndicator(color, selectedTab)(tabPositions) },
                tabs = {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = selectedTab.intValue == index,
                            onClick = { selectedTab.intValue = index },
                            text = { Text(title) },
                            selectedContentColor = color,
                        )
                    }
                },
            )
            // Pages map to indexes 0 to 3. Any other index, such as one from a tabs list with more
            // than four titles, shows no page while its tab can still be selected.
            when (selectedTab.intValue) {
                0 -> GeneralTab(prefs, ollamaModels, openAiModels)
                // Only this page receives the statuses and their setters. It reads the values at
                // composition, so each write through a setter recomposes it with the new status.
                1 -> LocalTab(
                    prefs,
                    ollamaModels,
                    openAiModels,
                    ollamaStatus.value,
                    openAiStatus.value,
                    scope,
                    checkOllama,
                    { ollamaStatus.value = it },
                    { openAiStatus.value = it },
                )
                2 -> CloudTab(prefs, ollamaModels)
                3 -> VoiceTab(prefs, ollamaModels, openAiModels)
                else -> {}
            }
        }
    }
}
