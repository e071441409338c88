/*
 * Installs and locates an on-device gesture-typing pack made of one native library plus
 * per-language model files, on arm64 devices only. `update` fetches a catalogue, verifies it with
 * a bundled key through `SpecBuilder.latest`, and stops early when the installed code is already
 * at least the release code. Files are assembled in a temporary directory under
 * `noBackupFilesDir`, each checked by size and SHA-256 in `store`. The directory is then renamed
 * to `glide-<code>`, and only after that are the version, code and model written to the
 * `google-glide` preferences, which `current` reads back.
 */
package helium314.keyboard.latin.gesture

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import helium314.keyboard.R
import helium314.keyboard.event.SpecBuilder
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.io.path.createTempDirectory

internal object GlidePack {
    private val downloadHosts = setOf(
        "download.glide.example", "d.apkpure.net",
        "data.winudf.com", "download.apkpure.net", "www.gstatic.com",
    )

    /**
     * Returns null on unsupported devices. Otherwise it trusts the preferences only when
     * `glide-<code>` exists as a directory, and falls back to the fixed `glide-18.4.1` directory
     * with code 0.
     */
    fun current(context: Context) = if (getSupportedDevice()) {
        val p = context.getSharedPreferences("google-glide", Context.MODE_PRIVATE).all
        val code = p["code"] as? Int
        val codeDirectory = code?.let { File(context.noBackupFilesDir, "glide-$it") }
        if (code != null && codeDirectory != null && codeDirectory.isDirectory) InstalledGlide(
            codeDirectory,
            p["version"] as String,
            code,
            p["model"] as Long,
        )
        // fall back to the pack installed before versions were recorded in the preferences
        else File(context.noBackupFilesDir, "glide-18.4.1")
            .takeIf(File::isDirectory)?.let {
                InstalledGlide(it, "18.4.1", 0, 2026062209)
            }
    } else null

    @Synchronized
    fun update(context: Context, onStatus: (Int) -> Unit): Boolean {
        check(getSupportedDevice())
        onStatus(R.string.google_glide_checking)
        val catalogue = fetch("https://download.glide.example/keyboard/glide-v1.json") {
            it.bufferedReader().use(BufferedReader::readText)
        }
        val key = context.resources.openRawResource(R.raw.glide_catalogue_key).use(InputStream::readBytes)
        val release = SpecBuilder.latest(catalogue, key, Build.VERSION.SDK_INT)
        // With nothing installed the code is -1, so any release with code 0 or higher is
        // installed; an installed code equal to the release code returns false.
        if ((current(context)?.code ?: -1) >= release.code) return false
        // The work directory sits beside the final target, so the rename below moves it within one
        // directory instead of copying.
        val work = createTempDirectory(context.noBackupFilesDir.toPath()).toFile()
        try {
            onStatus(R.string.google_glide_downloading)
            downloadLibrary(context, work, release)
            release.models.forEach { (language, model) ->
                onStatus(
                    if (language == "en") R.string.google_glide_english else R.string.google_glide_french
                )
                val url = requireNotNull(model.url)
                fetch(url) { store(it, File(work, model.name), model) }
            }
            val target = File(context.noBackupFilesDir, "glide-${release.code}")
            // If a directory for this code already exists, it is kept and the fresh download is
            // discarded by the `finally` block.
            check(target.isDirectory || work.renameTo(target))
            // `commit` is synchronous and runs after the rename, so the preferences never name a
            // code whose directory is absent.
            check(
                context.getSharedPreferences("google-glide", Context.MODE_PRIVATE).edit()
                    .putString("version", release.version)
                    .putInt("code", release.code)
                    .putLong("model", release.modelVersion)
                    .commit(),
            )
        } finally {
            // After a successful rename `work` no longer exists, so this only removes leftovers
            // from failed or skipped installs.
            work.deleteRecursively()
        }
        return true
    }

    // Takes the library from an installed Gboard if a matching one is found, else downloads the Gboard XAPK.
    private fun downloadLibrary(context: Context, work: File, release: GlideRelease) {
        val library = File(work, "libintegrated_shared_object.so")
        val installedBase = try {
            context.packageManager.getApplicationInfo("com.google.android.inputmethod.latin", 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
        // Checks the base APK and then every split APK. `any` stops at the first archive whose
        // entry matches the expected size and passes `store`.
        installedBase?.let { application ->
            listOf(application.sourceDir)
                .plus(application.splitSourceDirs.orEmpty().toList())
                .any { path -> try {
                    ZipFile(path).use { zip ->
                        val entry = zip.getEntry("lib/arm64-v8a/libintegrated_shared_object.so")
                            ?: return@use false
                        if (entry.size != release.library.size) return@use false
                        zip.getInputStream(entry).use { store(it, library, release.library) }
                        true
                    }
                } catch (_: IOException) {
                    // A partial file is removed so the `isFile` test below falls back to
                    // downloading.
                    library.delete()
                    false
                } catch (_: IllegalArgumentException) {
                    library.delete()
                    false
                } catch (_: IllegalStateException) {
                    // A library of the right size but another digest fails store's check.
                    library.delete()
                    false
                } }
        }
        if (!library.isFile) {
            val bundle = File(work, "gboard.xapk")
            // The archive is capped at 150,000,000 bytes by `copy`. The base APK inside it is
            // extracted with the same cap, and the library is taken from that APK.
            fetch("https://d.apkpure.net/b/XAPK/com.google.android.inputmethod.latin?versionCode=${release.code}") {
                it.use { input -> FileOutputStream(bundle).use { output -> copy(input, output, 150_000_000L) } }
            }
            val apk = File(work, "base.apk")
            ZipFile(bundle).use { archive ->
                val entry = archive.getEntry("com.google.android.inputmethod.latin.apk")
                    ?: error("Missing Gboard base APK")
                archive.getInputStream(entry).use { input ->
                    apk.outputStream().use { output -> copy(input, output, 150_000_000L) }
                }
            }
            ZipFile(apk).use { base ->
                val entry = requireNotNull(base.getEntry("lib/arm64-v8a/libintegrated_shared_object.so"))
                base.getInputStream(entry).use { store(it, library, release.library) }
            }
            // Only the verified library stays in `work`; the intermediate archives are deleted.
            check(bundle.delete() && apk.delete())
        }
    }

    /**
     * Requires API 26 or higher, a 64-bit process and `arm64-v8a` as the primary ABI, which
     * matches the `lib/arm64-v8a` entry read from the APKs.
     */
    private fun getSupportedDevice() =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Process.is64Bit() &&
            Build.SUPPORTED_64_BIT_ABIS.firstOrNull() == "arm64-v8a"

    // Follows redirects by hand so that every hop is checked against the allowed hosts.
    private fun <T> fetch(url: String, body: (InputStream) -> T): T {
        var target = URL(url)
        // Allows at most six requests, so a chain of five redirects still succeeds and a sixth 3xx
        // ends in "Too many redirects".
        repeat(6) {
            // Checked on every hop, so a redirect to plain http, to an unlisted host or to a URL
            // with user info fails with IllegalArgumentException.
            require(target.protocol == "https" && target.host in downloadHosts && target.userInfo == null)
            val connection = (target.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 45_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "Keyboard-Glide/1 Android")
            }
            try {
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // `body` consumes the stream before the `finally` block disconnects, so it
                        // must return fully read data rather than the stream.
                        return connection.inputStream.buffered().use(body)
                    }
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> target = URL(target, connection.getHeaderField("Location") ?: error("Missing redirect"))
                    else -> throw IOException("HTTP ${connection.responseCode} from ${target.host}")
                }
            } finally {
                connection.disconnect()
            }
        }
        throw IOException("Too many redirects")
    }

    private fun store(input: InputStream, file: File, release: GlideFile) {
        val digest = MessageDigest.getInstance("SHA-256")
        // The copy limit equals the expected size, so longer input throws before the digest check.
        // `setReadOnly` does not stop the stream opened just before from writing.
        val bytes = file.outputStream().use { output ->
            check(file.setReadOnly())
            copy(DigestInputStream(input, digest), output, release.size)
        }
        // The digest is compared as lowercase hex, two characters per byte.
        check(
            bytes == release.size &&
                digest.digest().joinToString("") { "%02x".format(it) } == release.sha256
        ) {
            "Incorrect ${file.name} digest"
        }
    }

    private fun copy(input: InputStream, output: OutputStream, limit: Long): Long {
        var total = 0L
        val buffer = ByteArray(65_536)
        while (true) {
            val bytes = input.read(buffer)
            if (bytes < 0) return total
            total += bytes
            // The chunk that crosses the limit is never written. With a limit of 100, reads of 64
            // and 64 reach 128, so only the first 64 bytes reach `output`.
            if (total > limit) throw IOException("Download exceeds size limit")
            output.write(buffer, 0, bytes)
        }
    }
}
