package helium314.keyboard.settings.screens

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/*
 * The brand look of the AI screens, as the process-text card uses it. The settings branch writes
 * the same names for its screens; when merged, keep theirs and delete this file.
 */

@Composable
fun brandTeal() = Color(0xFF00897B)

@Composable
fun BrandHeader(title: String) =
    Text(title, color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth().background(brandTeal()).padding(16.dp))

@Composable
fun brandButtonColors(): ButtonColors = ButtonDefaults.buttonColors(containerColor = brandTeal(), contentColor = Color.White)

/** Context sizes of the model wizard's memory slider. */
val contextSteps = listOf(2048, 4096, 8192, 16384, 32768, 65536)

/** PLACEHOLDER (settings branch: model wizard refresh); no keyboard job calls it. */
fun refreshModels(showLoading: Boolean, modelName: String, prefs: SharedPreferences, name: MutableState<String>, baseModels: SnapshotStateList<String>,
                  installedModels: SnapshotStateList<String>, parentModel: MutableState<String>, systemPrompt: MutableState<String>,
                  loaded: MutableState<Boolean>): Unit = throw UnsupportedOperationException("settings branch: model wizard")
