/*
 * Provides two groups of helpers: a reorderable list item and a guarded HTTPS update client. The
 * list item reads drag state from ReorderableLazyListState and shifts the dragged item, or the
 * item just released, along the list's axis. For network access, open checks the URL and returns a
 * connection that already has a 200 response. catalogue and download both use open, then stream
 * the body through copy, which enforces a byte cap, a time limit and an exact length. download
 * then passes the saved file to verify, which checks its size and SHA-256 against the release.
 */
package sh.calvin.reorderable

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import helium314.keyboard.compat.sh.calvin.reorderable.ReorderableCollectionItem
import helium314.keyboard.compat.sh.calvin.reorderable.draggingItemKey
import helium314.keyboard.compat.sh.calvin.reorderable.draggingItemOffset
import helium314.keyboard.compat.sh.calvin.reorderable.orientation
import helium314.keyboard.compat.sh.calvin.reorderable.previousDraggingItemKey
import helium314.keyboard.compat.sh.calvin.reorderable.previousDraggingItemOffset

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

import javax.net.ssl.HttpsURLConnection

import studio.beldavan.updater.Release

/**
 * The dragged item is drawn above its neighbours and follows draggingItemOffset. The item whose
 * key matches previousDraggingItemKey keeps that elevation and follows previousDraggingItemOffset
 * instead. Every other item gets defaultDraggingModifier.
 */
@Composable
public fun LazyItemScope.ReorderableItem(
    state: ReorderableLazyListState,
    key: Any,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    defaultDraggingModifier: Modifier = Modifier.animateItem(),
    content:
        @Composable
        ReorderableCollectionItemScope.(
            isDragging: Boolean,
        ) -> Unit,
) {
    val orientation by derivedStateOf { state.orientation }
    // Only the item whose key equals draggingItemKey counts as dragging.
    val isDragging by derivedStateOf { key == state.draggingItemKey }

    ReorderableCollectionItem(
        state,
        key,
        modifier.then(
            if (isDragging) {
                Modifier.zIndex(1f).then(
                    when (orientation) {
                        Orientation.Vertical -> Modifier.graphicsLayer {
                            translationY = state.draggingItemOffset.y
                        }
                        Orientation.Horizontal -> Modifier.graphicsLayer {
                            translationX = state.draggingItemOffset.x
                        }
                    }
                )
            } else {
                if (key == state.previousDraggingItemKey) {
                    Modifier.zIndex(1f).then(
                        when (orientation) {
                            Orientation.Vertical -> Modifier.graphicsLayer {
                                translationY = state.previousDraggingItemOffset.value.y
                            }
                            Orientation.Horizontal -> Modifier.graphicsLayer {
                                translationX = state.previousDraggingItemOffset.value.x
                            }
                        }
                    )
                } else {
                    defaultDraggingModifier
                }
            },
        ),
        enabled,
        isDragging,
        content,
    )
}

/**
 * Returns the offset's component along the given axis. For example, Offset(3f, 7f) with Vertical
 * gives 7.
 */
fun Offset.getAxis(axis: Orientation) = when (axis) {
    Orientation.Vertical -> y
    Orientation.Horizontal -> x
}

fun catalogue(path: String): String {
    // The path is placed inside a fixed URL, so the request always goes to the catalogue host,
    // updates.example.
    val connection = open("https://updates.example/api/v1/$path.json")
    try {
        return connection.inputStream.use { source ->
            ByteArrayOutputStream().use { output ->
                copy(source, output, 1048576L, -1, null)
                output.toString("UTF-8")
            }
        }
    } finally {
        // The connection is closed on every path, including when reading fails.
        connection.disconnect()
    }
}

/**
 * Copies the stream in 32 KiB chunks. The byte count is checked after each read but before
 * writing, so a chunk that crosses maximum is never written. The 10-minute deadline is only
 * checked after a read returns.
 */
fun copy(source: InputStream, destination: OutputStream, maximum: Long, total: Long, progress: ((Int) -> Unit)?) {
    var current: Long = 0
    var announced = -1
    val buffer = ByteArray(32 * 1024)
    val deadline = System.nanoTime() + 600 * 1000000000L // 10 minutes
    while (true) {
        val read = source.read(buffer)
        if (read == -1) break
        current += read
        if (current > maximum || System.nanoTime() > deadline) throw IOException("Transfer limit exceeded")
        destination.write(buffer, 0, read)
        // For example, 50 bytes of a total of 200 gives 25. A total of zero or less keeps the
        // percent at 0.
        val percent = if (total > 0) (current * 100 / total).toInt() else 0
        // Progress fires only when the whole percent changes, so repeated values are not reported.
        if (progress != null && percent != announced) {
            announced = percent
            progress(percent)
        }
    }
    // A negative total means the length is unknown. Otherwise the byte count must match exactly,
    // which catches bodies that end early.
    if (total < 0 || current == total) return else throw IOException("Truncated download")
}

fun download(release: Release, file: File, progress: (Int) -> Unit) {
    val connection = open(release.url)
    try {
        connection.inputStream.use { source ->
            FileOutputStream(file).use { destination -> copy(source, destination, release.size, release.size, progress) }
        }
    } finally {
        connection.disconnect()
    }
    // The file is read again from disk after the connection is closed.
    verify(file, release.size, release.sha256)
}

// only plain https requests to the update hosts are allowed
fun open(url: String): HttpsURLConnection {
    // The scheme, host, user info, port and fragment are checked, but the path and query are not.
    val uri = URI.create(url)
    if (
        "https" != uri.scheme ||
        uri.host !in setOf("updates.example", "download.vendor.example") ||
        uri.rawUserInfo != null ||
        uri.port != -1 ||
        uri.rawFragment != null
    ) {
        throw IllegalArgumentException("Untrusted endpoint")
    }
    val valueForUri = URL(url).openConnection() as HttpsURLConnection
    try {
        // Redirects are not followed, so any 3xx response fails the status check below.
        valueForUri.instanceFollowRedirects = false
        valueForUri.connectTimeout = 15000
        valueForUri.readTimeout = 20000
        valueForUri.setRequestProperty("Accept-Encoding", "identity")
        valueForUri.useCaches = false
        // Reading responseCode sends the request. Any status other than 200 is rejected.
        if (valueForUri.responseCode != HttpURLConnection.HTTP_OK) throw IOException("Unexpected HTTP status")
        return valueForUri
    } catch (failure: IOException) {
        // Only IOExceptions close the connection here before being rethrown.
        valueForUri.disconnect()
        throw failure
    }
}

fun verify(file: File, size: Long, sha256: String) {
    // The size is checked first, so a file of the wrong size is never hashed.
    if (file.length() != size) throw IOException("Wrong size")
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(file).use { input ->
        val buffer = ByteArray(32 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
    }
    val actual = StringBuilder()
    for (value in digest.digest()) {
        // Each byte is masked to 0..255 and written as two lowercase hex digits. For example, -1
        // becomes "ff".
        actual.append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff))
    }
    // The hex comparison ignores case.
    if (!actual.toString().equals(sha256, true)) throw IOException("Checksum mismatch")
}
