/*
 * Wraps a native gesture decoder behind a handle. The constructor loads the shared library once
 * per process, allocates the handle, then feeds it configuration messages read from .pb files in
 * the given directory, replacing the language entries, paths and dictionary sizes before sending.
 * suggest sends the text before the cursor and a touch trace, then candidates pulls unique words
 * out of the decode response. Instance methods that use the handle are synchronized, and close
 * releases the handle so that suggest refuses further work.
 */
package helium314.keyboard.latin.gesture;

import com.google.android.keyboard.client.delight5.Decoder;
import com.google.android.keyboard.client.delight5.JniUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public final class NativeSwipeEngine implements AutoCloseable {
    /**
     * Process-wide flag guarded by the class lock, so the library load and JniUtil.init run once
     * even with several engines, using the first engine's directory.
     */
    public static boolean initialized;
    public final File directory;
    public long handle;
    public byte[] lastLayout;
    public Boolean blockOffensive;
    public long sequence;

    public NativeSwipeEngine(File directory, List<String> languages) throws IOException {
        this.directory = directory;
        // Accepts one or two entries drawn from en and fr; anything else fails before any native
        // call.
        if (languages.isEmpty() || languages.size() > 2 || !Arrays.asList("en", "fr").containsAll(languages))
            throw new IllegalArgumentException("Unsupported swipe languages");
        synchronized (NativeSwipeEngine.class) {
            if (!initialized) {
                System.loadLibrary("integrated_shared_object");
                if (JniUtil.init(directory.getAbsolutePath().getBytes(StandardCharsets.UTF_8), false, false) == 0)
                    throw new IllegalStateException("Cannot initialize swipe engine");
                initialized = true;
            }
        }
        handle = Decoder.createCrankDispatcherNative();
        // Zero means allocation failed, and it doubles as the released marker that close and
        // suggest check.
        if (handle == 0) throw new IllegalStateException("Cannot allocate decoder");
        try {
            byte[] bundledSettings = read("create");
            // Field 1 of the bundled settings holds the preferences message, which is rebuilt here
            // and put back as field 1 after the remaining settings fields.
            byte[] bundledPreferences = Wire.payload(1, bundledSettings);
            ProtoBuf preferences = new ProtoBuf();
            // keep only the bundled language entries that were requested, in request order
            for (String language : languages) {
                for (WireField field : Wire.fields(bundledPreferences)) {
                    if (field.number == 1 && language.equals(
                            new String(Wire.payload(1, field.bytes), StandardCharsets.UTF_8)))
                        preferences.bytes(1, field.bytes);
                }
            }
            // Keeps every other preference field except 1, already filtered above, and 3, which is
            // replaced by this directory's path.
            preferences.raw(Wire.without(bundledPreferences, 1, 3));
            preferences.bytes(3, directory.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            ProtoBuf settings = new ProtoBuf();
            settings.raw(Wire.without(bundledSettings, 1));
            settings.bytes(1, preferences.toByteArray());
            // The handle is configured in this fixed sequence, then each model is loaded, and only
            // afterwards is tryInitialize asked whether it is ready.
            Decoder.createDecoderWithHandleNative(handle, settings.toByteArray());
            Decoder.setDecoderExperimentParamsWithHandleNative(handle, read("experiment"));
            Decoder.beginSessionWithHandleNative(handle, read("begin-session"));
            Decoder.setDecodeModeWithHandleNative(handle, read("mode"));
            Decoder.setRuntimeParamsWithHandleNative(handle, read("runtime"));
            Decoder.setDispatcherRuntimeParamsWithHandleNative(handle, read("dispatcher"));
            Decoder.setEngineRuntimeParamsWithHandleNative(handle, read("engine"));
            Decoder.setKeyboardLayoutWithHandleNative(handle, read("layout"));
            for (String language : languages) {
                // Anything other than en maps to the French files, which the constructor's
                // language check makes sufficient.
                String shortName = language.equals("en") ? "english" : "french";
                String dictionaryFile = language.equals("en") ? "main_en_us_d3.dict" : "main_fr_fr_d3.dict";
                File dictionary = new File(directory, dictionaryFile);
                ProtoBuf model = new ProtoBuf();
                // point the bundled model description at the dictionary file on disk
                model.raw(Wire.without(read("model-" + shortName), 4, 5, 6));
                model.bytes(4, dictionary.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
                model.integer(5, 0L);
                // Fields 5 and 6 give offset 0 and the file's length in bytes; File.length returns
                // 0 for a missing file.
                model.integer(6, dictionary.length());
                ProtoBuf loaded = new ProtoBuf();
                loaded.bytes(1, model.toByteArray());
                if (!Decoder.loadLanguageModelWithHandleNative(handle, loaded.toByteArray()))
                    throw new IllegalStateException("Cannot load " + language + " swipe model");
            }
            if (!Decoder.tryInitializeWithHandleNative(handle, 0))
                throw new IllegalStateException("Swipe models not ready");
        } catch (IOException | RuntimeException | LinkageError error) {
            close();
            throw error;
        }
    }

    public synchronized void setBlockOffensive(boolean block) throws IOException {
        // Null means no value has been sent yet, so the first call always pushes parameters, while
        // repeating the current value skips the file read and native call.
        if (blockOffensive != null && blockOffensive == block) return;
        // Starts from the bundled runtime file each time, so only field 4 of the nested parameters
        // differs from what the constructor sent.
        byte[] current = read("runtime");
        byte[] params = Wire.payload(1, current);
        ProtoBuf updated = new ProtoBuf();
        updated.raw(Wire.without(params, 4));
        updated.integer(4, block ? 1L : 0L);
        ProtoBuf message = new ProtoBuf();
        message.raw(Wire.without(current, 1));
        message.bytes(1, updated.toByteArray());
        Decoder.setRuntimeParamsWithHandleNative(handle, message.toByteArray());
        blockOffensive = block;
    }

    public synchronized ArrayList<String> suggest(
            byte[] layout,
            String after,
            int[] x,
            int[] y,
            int[] time,
            int count,
            boolean last) throws IOException {
        if (handle == 0) throw new IllegalStateException("Decoder closed");
        // Fewer than two points, or a count beyond any array's length, returns an empty list
        // without touching the decoder.
        if (count < 2 || count > x.length || count > y.length || count > time.length) return new ArrayList<>();
        if (!Arrays.equals(lastLayout, layout)) {
            Decoder.setKeyboardLayoutWithHandleNative(handle, layout);
            // Copied so that later changes to the caller's array cannot make a different layout
            // compare equal.
            lastLayout = layout.clone();
        }
        long now = System.currentTimeMillis();
        ProtoBuf shiftContext = new ProtoBuf();
        shiftContext.raw(Wire.without(read("context-001"), 1, 7));
        shiftContext.bytes(1, after.getBytes(StandardCharsets.UTF_8));
        // Each suggest consumes two sequence numbers sharing one timestamp: the first call uses 1
        // for the context and 2 for the request.
        shiftContext.bytes(7, metadata(++sequence, now));
        Decoder.parseInputContextWithHandleNative(handle, shiftContext.toByteArray());

        ProtoBuf request = new ProtoBuf();
        request.integer(1, 10L);
        request.bytes(2, touchInput(x, y, time, count, last));
        request.integer(6, 0L);
        request.bytes(7, metadata(++sequence, now));
        request.integer(8, 17L);
        request.integer(9, 0L);
        request.integer(10, now);
        request.integer(11, 7_200_000L);
        request.integer(12, 3_600_000L);
        request.integer(14, 0L);
        return candidates(Decoder.decodeWithHandleNative(handle, request.toByteArray()));
    }

    @Override
    public synchronized void close() {
        // Repeated calls are harmless because the handle is zeroed after release.
        if (handle != 0) {
            Decoder.releaseCrankDispatcherNative(handle);
            handle = 0;
        }
    }

    public byte[] read(String name) throws IOException {
        // A name such as runtime resolves to runtime.pb in the engine directory; a missing file
        // throws IOException.
        return Files.readAllBytes(new File(directory, name + ".pb").toPath());
    }

    public static byte[] metadata(long sequence, long timestamp) {
        ProtoBuf message = new ProtoBuf();
        message.integer(1, 0L);
        message.integer(2, 10_000L);
        message.integer(3, sequence);
        message.integer(9, 0L);
        message.integer(10, timestamp);
        return message.toByteArray();
    }

    public static byte[] touchInput(int[] x, int[] y, int[] time, int count, boolean last) {
        ProtoBuf input = new ProtoBuf();
        for (int index = 0; index < count; index++) {
            // Times are made relative to the first point and clamped at zero; the long cast keeps
            // the subtraction from overflowing int. Times 1000, 1016, 1040 become 0, 16, 40.
            long elapsed = Math.max(0, time[index] - (long) time[0]);
            ProtoBuf point = new ProtoBuf();
            // 0 = first point, 1 = final point of a finished gesture, 2 = any other point
            point.integer(1, index == 0 ? 0L : (!last || index != count - 1 ? 2L : 1L));
            point.integer(2, 0L);
            // floating takes the value before the field number, the reverse of integer and bytes.
            point.floating(x[index], 3);
            point.floating(y[index], 4);
            point.integer(5, elapsed);
            point.integer(25, elapsed);
            input.bytes(1, point.toByteArray());
        }
        input.integer(2, 1L);
        return input.toByteArray();
    }

    public static ArrayList<String> candidates(byte[] response) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        // The usable result sits in field 3 inside field 2 of the response.
        byte[] result = Wire.payload(3, Wire.payload(2, response));
        // The word in field 2 of field 9 goes in first, so it leads the list when non-empty.
        String selected = new String(Wire.payload(2, Wire.payload(9, result)), StandardCharsets.UTF_8);
        if (!selected.isEmpty()) values.add(selected);
        for (WireField field : Wire.fields(result)) {
            // Only length-delimited field 1 entries are read; LinkedHashSet keeps first-seen order
            // and drops repeats, including a repeat of the selected word.
            if (field.number == 1 && field.type == 2) {
                String value = new String(Wire.payload(2, field.bytes), StandardCharsets.UTF_8);
                if (!value.isEmpty()) values.add(value);
            }
        }
        return new ArrayList<>(values);
    }
}
