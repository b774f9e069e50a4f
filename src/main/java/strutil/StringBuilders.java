/*
 * Static helpers that build strings and builders by concatenation and create one-entry
 * unmodifiable maps under fixed keys. A few also add CameraX surface configs, fail a completer
 * with a cancellation, or append a TIFF field type name. Helpers that start with new
 * StringBuilder(first argument) throw NullPointerException for a null first string, while those
 * using append render null as "null".
 */
package strutil;

import androidx.camera.core.CameraControl;
import androidx.camera.core.impl.SurfaceCombination;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.PrintWriter;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.imaging.formats.tiff.TiffField;

public abstract class StringBuilders {
    public static String concatWithInt(int value, String prefix) {
        // The prefix comes first in the output although it is the second parameter:
        // concatWithInt(5, "id=") gives "id=5".
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatWithLong(long value, String prefix) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static Map singletonProvisions(String str) {
        Map.Entry simpleEntry = new AbstractMap.SimpleEntry("provisions", str);
        // A null str is rejected by requireNonNull with NullPointerException. The returned map is
        // unmodifiable, so put on it throws UnsupportedOperationException.
        HashMap hashMap = new HashMap(1);
        Object key = simpleEntry.getKey();
        Objects.requireNonNull(key);
        Object value = simpleEntry.getValue();
        Objects.requireNonNull(value);
        if (hashMap.put(key, value) != null) {
            throw new IllegalArgumentException(concatWithObject(key, "duplicate key: "));
        }
        return Collections.unmodifiableMap(hashMap);
    }

    public static String appendViewState(RecyclerView recyclerView, StringBuilder sb) {
        // Mutates the caller's builder and returns its whole content, not only the appended part.
        sb.append(recyclerView.toString());
        return sb.toString();
    }

    public static int linearIndex(int index, int start, int stride, int offset) {
        // Example: linearIndex(7, 2, 4, 10) computes (7 - 2) * 4 + 10 = 30. Int overflow wraps
        // silently.
        return ((index - start) * stride) + offset;
    }

    public static void addConfigPair(SurfaceConfig.ConfigType configType, SurfaceConfig.ConfigSize configSize, SurfaceCombination surfaceCombination, SurfaceConfig.ConfigType secondType, SurfaceConfig.ConfigSize secondSize) {
        // The first pair is added before the second, so the combination holds them in argument
        // order.
        surfaceCombination.addSurfaceConfig(SurfaceConfig.create(configType, configSize));
        surfaceCombination.addSurfaceConfig(SurfaceConfig.create(secondType, secondSize));
    }

    public static Map singletonCertificates(String str) {
        // Same pattern as singletonProvisions, under the key "certificates".
        Map.Entry simpleEntry = new AbstractMap.SimpleEntry("certificates", str);
        HashMap hashMap = new HashMap(1);
        Object key = simpleEntry.getKey();
        Objects.requireNonNull(key);
        Object value = simpleEntry.getValue();
        Objects.requireNonNull(value);
        if (hashMap.put(key, value) != null) {
            throw new IllegalArgumentException(concatWithObject(key, "duplicate key: "));
        }
        return Collections.unmodifiableMap(hashMap);
    }

    /** Fails with a ClassCastException for any non-null argument. */
    public static void requireNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    public static void cancelCompleter(String message, CallbackToFutureAdapter.Completer completer) {
        // Fails the completer's future with OperationCanceledException carrying the message. If
        // the future is already done, setException returns false and that result is ignored.
        completer.setException(new CameraControl.OperationCanceledException(message));
    }

    public static String concatWithObject(Object obj, String prefix) {
        // A null obj appends "null": concatWithObject(null, "duplicate key: ") gives "duplicate
        // key: null".
        return new StringBuilder(prefix).append(obj).toString();
    }

    public static Map singletonError(String str) {
        // Same pattern as singletonProvisions, under the key "error".
        Map.Entry simpleEntry = new AbstractMap.SimpleEntry("error", str);
        HashMap hashMap = new HashMap(1);
        Object key = simpleEntry.getKey();
        Objects.requireNonNull(key);
        Object value = simpleEntry.getValue();
        Objects.requireNonNull(value);
        if (hashMap.put(key, value) != null) {
            throw new IllegalArgumentException(concatWithObject(key, "duplicate key: "));
        }
        return Collections.unmodifiableMap(hashMap);
    }

    public static String concatIntPair(String prefix, int first, int second, String separator) {
        // Output order is prefix, first, separator, second: concatIntPair("size ", 640, 480, "x")
        // gives "size 640x480".
        return new StringBuilder(prefix).append(first).append(separator).append(second).toString();
    }

    public static String concatWithIntAndString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return new StringBuilder(prefix).append(fragment).append(suffix).toString();
    }

    public static String concatStrings(String first, String second) {
        return new StringBuilder(first).append(second).toString();
    }

    public static String concatThreeStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third).toString();
    }

    public static String appendIntAndString(StringBuilder sb, int value, String suffix) {
        // Both this and appendTwoStrings change the caller's builder in place before returning its
        // full text.
        sb.append(value);
        sb.append(suffix);
        return sb.toString();
    }

    public static String appendTwoStrings(StringBuilder sb, String first, String second) {
        sb.append(first);
        sb.append(second);
        return sb.toString();
    }

    public static String appendTiffFieldType(StringBuilder sb, String first, String second, TiffField tiffField) {
        sb.append(first);
        sb.append(second);
        // Throws NullPointerException if tiffField or its field type is null, after the two
        // strings have already been appended.
        sb.append(tiffField.getFieldType().getName());
        return sb.toString();
    }

    public static StringBuilder newBuilder(String str) {
        // Unlike the constructor form, append accepts null, so newBuilder(null) holds "null".
        return new StringBuilder().append(str);
    }

    public static StringBuilder newBuilderWithIntAndString(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder newBuilderTwoStrings(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder newBuilderThreeStrings(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    /** Appends the value, prints the line and starts a new builder with the given text. */
    public static StringBuilder printAndReset(StringBuilder sb, int value, PrintWriter printWriter, String next) {
        // Callers must continue with the returned builder; the old one still holds the printed
        // line.
        sb.append(value);
        printWriter.println(sb.toString());
        return new StringBuilder(next);
    }

    public static void appendHex(StringBuilder sb, int value, String suffix) {
        // Lowercase hex with no prefix, treating negatives as unsigned: 255 gives "ff" and -1
        // gives "ffffffff".
        sb.append(Integer.toHexString(value));
        sb.append(suffix);
    }

    public static String concatPlain(String first, String second) {
        // String concatenation turns a null operand into "null" instead of throwing.
        return first + second;
    }
}
