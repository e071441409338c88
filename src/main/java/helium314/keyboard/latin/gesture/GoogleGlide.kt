/*
 * Drives a native gesture decoder through protobuf messages. configure builds the parameters,
 * resets the decoder, pushes the layout, loads one model per locale, initializes the decoder and
 * opens a session, in that order. encodeMessage builds every message by running a writer against a
 * fresh in-memory encoder. sequence is shared with GlideGestureEncoder, so session and gesture
 * messages draw from one rising counter. prepare is independent and only queues dictionary loads.
 */
package helium314.keyboard.latin.gesture

import android.content.Context
import androidx.navigation.`Navigator$$ExternalSyntheticLambda1`
import com.google.android.keyboard.client.delight5.Decoder
import com.google.protobuf.CodedOutputStream
import helium314.keyboard.keyboard.Keyboard
import helium314.keyboard.settings.FilePickerLambda
import java.io.ByteArrayOutputStream
import java.io.File

/** Runs [block] on a fresh encoder and returns the encoded message bytes. */
internal inline fun encodeMessage(block: CodedOutputStream.OutputStreamEncoder.() -> Unit): ByteArray {
    val stream = ByteArrayOutputStream()
    val encoder = CodedOutputStream.OutputStreamEncoder(stream)
    encoder.block()
    // doFlush moves the encoder's buffered bytes into the stream; without it, a message smaller
    // than the buffer would come back empty or cut short.
    if (encoder.position > 0) {
        encoder.doFlush()
    }
    return stream.toByteArray()
}

object GoogleGlide {
    @JvmField var initialized = false
    @JvmField var unavailable = false
    @Volatile @JvmField var loadedPack: InstalledGlide? = null
    @JvmField var configuration: Pair<*, *>? = null
    @JvmField var layout: Keyboard? = null
    @JvmField var sequence = 0L
    @JvmField var lastPath: IntArray? = null
    @JvmField var contextVersion = 0L

    @JvmStatic
    fun configure(context: Context, pack: InstalledGlide, locales: List<String>, keyboard: Keyboard, learningEnabled: Boolean) {
        val sourceDir = File(context.cacheDir, "glide-session")
        // Throws IllegalStateException if the directory can't be made, because its path goes into
        // the parameters message.
        check(sourceDir.isDirectory || sourceDir.mkdirs())
        val source = encodeMessage {
            GlideDecoderParamsEncoder(locales, sourceDir, learningEnabled, 0).invoke(this)
        }
        Decoder.createOrResetDecoderNative(source)
        setLayout(keyboard)
        for (locale in locales) {
            val modelFile = File(pack.root, "$locale.dict")
            val model = encodeMessage {
                FilePickerLambda(modelFile, locale, pack, 27).invoke(this)
            }
            // Each model is read from "<locale>.dict" under pack.root, and one failed load aborts
            // configure before any session starts.
            check(Decoder.loadLanguageModelNative(model))
        }
        check(Decoder.tryInitializeNative(0))
        Decoder.beginSessionNative(encodeMessage {
            // Pre-incrementing makes the first session after startup carry 1.
            writeInt64(1, ++sequence)
            writeInt64(2, 0)
        })
    }

    @JvmStatic
    fun setLayout(keyboard: Keyboard) {
        val layoutMessage = encodeMessage {
            `Navigator$$ExternalSyntheticLambda1`(13, keyboard).invoke(this)
        }
        // The layout bytes are wrapped as length-delimited field 1, so the native call gets an
        // outer message holding one embedded message.
        val source = encodeMessage {
            writeTag(1)
            writeUInt32NoTag(layoutMessage.size)
            write(layoutMessage, layoutMessage.size)
        }
        Decoder.setKeyboardLayoutNative(source)
    }

    @Synchronized
    fun prepare(context: Context, locales: List<String>) {
        // Only "en" and "fr" are loaded. getOrPut keeps the first future per locale, and
        // @Synchronized stops two callers from both missing the entry and queuing duplicate loads.
        locales.filter { it == "en" || it == "fr" }.forEach { locale ->
            NativeSwipe.dictionaries.getOrPut(locale) {
                NativeSwipe.executor.submit(DictionaryLoader(context, locale))
            }
        }
    }
}
