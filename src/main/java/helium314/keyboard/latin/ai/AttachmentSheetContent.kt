/*
 * Renders the attachment bottom sheet as a title above one row of tiles, where each tile forwards
 * a tap to a callback given at construction. The flags decide which tiles appear. showDocument
 * controls only the document tile, and showCamera controls both the gallery and camera tiles, so
 * those two always appear or vanish together. invoke is a composable that is called with the
 * sheet's ColumnScope, but it lays out its own Column and never reads that scope.
 */
package helium314.keyboard.latin.ai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class AttachmentSheetContent(
    private val showDocument: Boolean,
    private val onPickDocument: () -> Unit,
    private val showCamera: Boolean,
    private val onPickGallery: () -> Unit,
    private val onPickCamera: () -> Unit,
) {
    // Content of the attachment bottom sheet
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // The two padding calls add up, so the bottom inset is 8 + 24 = 32dp while the top stays
        // at 8dp.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .padding(bottom = 24.dp)
        ) {
            Text(
                "Bestand toevoegen",
                modifier = Modifier.padding(start = 4.dp, bottom = 16.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            // Tiles are 20dp apart and start at the left edge, so hidden tiles leave no gaps.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                if (showDocument) {
                    AttachmentTile(
                        "📄",
                        "Document",
                        Color(0xFF8E5BEF),
                        onPickDocument
                    )
                }
                // The gallery tile is gated on showCamera, not on a flag of its own.
                if (showCamera) {
                    AttachmentTile(
                        "🖼",
                        "Galerij",
                        Color(0xFF1A9E8F),
                        onPickGallery
                    )
                }
                if (showCamera) {
                    AttachmentTile(
                        "📷",
                        "Camera",
                        Color(0xFFE7543A),
                        onPickCamera
                    )
                }
            }
        }
    }
}
