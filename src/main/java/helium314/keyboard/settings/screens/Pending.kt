package helium314.keyboard.settings.screens
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
@Composable fun OnnxSection(prefs: SharedPreferences, context: android.content.Context, scope: kotlinx.coroutines.CoroutineScope, color: Color) {}
