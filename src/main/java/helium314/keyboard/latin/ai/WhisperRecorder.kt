/*
 * Captures microphone audio on a background thread into an in-memory buffer and packages it as a
 * WAV file. start opens an AudioRecord and runs a reader loop while the volatile running flag is
 * set, appending each read to pcm under its lock. stop clears the flag, joins the thread, releases
 * the recorder and writes header plus samples to the cache directory. Calling stop without a prior
 * start returns null.
 */
package helium314.keyboard.latin.ai

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Records the microphone (16 kHz mono 16-bit PCM) for the Whisper server; [stop] writes it as a WAV file. */
class WhisperRecorder(private val context: Context) {
    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val pcm = ByteArrayOutputStream()
    @Volatile private var running = false

    @SuppressLint("MissingPermission")
    fun start() {
        // 3200 bytes is 100 ms at 16000 samples/s × 2 bytes, and it is the floor whenever the
        // platform minimum is smaller.
        val size = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(3200)
        val r = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        record = r
        running = true
        r.startRecording()
        thread = Thread {
            val buf = ByteArray(size)
            while (running) {
                val n = r.read(buf, 0, buf.size)
                if (n > 0) synchronized(pcm) { pcm.write(buf, 0, n) } else Thread.sleep(10)
            }
        }.apply { start() }
    }

    /** Stops recording; the WAV file, or null when nothing was recorded. */
    fun stop(): File? {
        val r = record ?: return null
        record = null
        running = false
        // Joining first means the reader thread has left its loop before read could run against a
        // stopped or released recorder.
        thread?.join()
        r.stop()
        r.release()
        val data = synchronized(pcm) { pcm.toByteArray() }
        if (data.isEmpty()) return null
        // The header is 44 bytes and its RIFF size excludes the first 8 bytes, so 1 s of audio
        // (32000 bytes) gives 32036. The byte rate is RATE × 2 and the block align is 2.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size)
        }
        // The file name is fixed, so each stop overwrites the previous file.
        return File(context.cacheDir, "whisper.wav").apply { outputStream().use { it.write(header.array()); it.write(data) } }
    }

    private companion object { const val RATE = 16000 }
}
