/*
 * Bundles many small operations in one class that implements several callback and function
 * interfaces, and the integer passed at construction picks the branch inside each method. The
 * one-, three- and four-argument apply methods forward to java.nio.file.Files or FileUtils calls.
 * The surface provider builds a surface on a detached texture, the image-available callback drains
 * a stray image, and isMatch picks between two static tests on Rule. The methods that do not
 * switch on the kind behave the same for every kind.
 */
package app.camera.callbacks;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import androidx.arch.core.util.Function;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.internal.utils.RingBuffer$OnRemoveCallback;

import app.surface.SurfaceReleaser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.commons.codec.language.bm.Rule;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOQuadFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.function.IOTriFunction;

public final class OperationAdapter implements Function, RingBuffer$OnRemoveCallback, ImageReaderProxy.OnImageAvailableListener, Preview.SurfaceProvider, Rule.RPattern, IOFunction, IOSupplier, IOTriFunction, IOQuadFunction {

    /**
     * Kinds 0 and 6 accept only a null input and return TRUE and null respectively, because any
     * non-null input fails the cast to Void. Kinds not listed here, such as 2, fall through to
     * probeContentType.
     */
    public @Override Object apply(Object input___) {

        try {
            switch (this.operationKind) {
                case 0 -> {
                    Void __ = (Void) input___;
                    return Boolean.TRUE;
                }
                case 1 -> {
                    // An empty list gives false; the result is true only when an element equals
                    // Boolean.TRUE.
                    return ((List)input___).contains(Boolean.TRUE);
                }
                case 3 -> {
                    List<Void> emptyList = (List) input___;
                    return null;
                }
                case 4 -> {
                    List<Void> emptyList = (List) input___;
                    ImageCapture.Defaults defaults = ImageCapture.F;
                    return null;
                }
                case 6 -> {
                    Void __ = (Void) input___;
                    return null;
                }
                case 10 -> {

                    return FileUtils.lastModified((File) input___);
                }
                case 13 -> {
                    return Files.list((Path) input___);
                }
                case 15 -> {
                    return Files.readAllBytes((Path) input___);
                }
                case 18 -> {
                    return Files.readAllLines((Path) input___);
                }
                case 20 -> {
                    return Files.size((Path) input___);
                }
                case 25 -> {
                    return Files.newBufferedReader((Path) input___);
                }
                case 27 -> {
                    return Files.readSymbolicLink((Path) input___);
                }
                default -> { return Files.probeContentType((Path) input___); }
            }
        } catch (Throwable thrown) {
            // Checked IOExceptions from the Files calls leave this method unchanged and unwrapped.
            // They cannot be declared, because this same method also implements Function.apply,
            // which declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The two option arguments are cast for each kind, and varargs options must arrive as arrays
     * of the exact element type. Any kind not listed here, including the one-argument kinds,
     * copies the input path to option1.
     */
    public @Override Object apply(Object input___, Object option1, Object option2) throws IOException {

        switch (this.operationKind) {
            case 12 -> { return Files.write((Path) input___, (byte[]) option1, (OpenOption[]) option2); }
            // option1 is unboxed from Integer, so a null depth throws NullPointerException.
            case 14 -> { return Files.walk((Path) input___, (Integer) option1, (FileVisitOption[]) option2); }
            case 16 -> { return Files.getAttribute((Path) input___, (String) option1, (LinkOption[]) option2); }
            case 17 -> { return Files.move((Path) input___, (Path) option1, (CopyOption[]) option2); }
            case 19 -> { return Files.readAttributes((Path) input___, (Class) option1, (LinkOption[]) option2); }
            case 21 -> { return Files.createTempFile((String) input___, (String) option1, (FileAttribute<?>[]) option2); }
            case 22 -> { return Files.newBufferedWriter((Path) input___, (Charset) option1, (OpenOption[]) option2); }
            default -> { return Files.copy((Path) input___, (Path) option1, (CopyOption[]) option2); }
        }
    }

    /**
     * Kinds 23 and 26 search the tree or set an attribute; every other kind writes the lines in
     * option1 using the charset in option2.
     */
    public @Override Object apply(Object input___, Object option1, Object option2, Object option3) throws IOException {

        switch (this.operationKind) {
            case 23 -> {
                return Files.find((Path) input___, (Integer) option1, (BiPredicate) option2, (FileVisitOption[]) option3);
            }
            case 26 -> {
                return Files.setAttribute((Path) input___, (String) option1, option2, (LinkOption[]) option3);
            }
            default -> {
                return Files.write((Path) input___, (Iterable<? extends CharSequence>) option1, (Charset) option2, (OpenOption[]) option3);
            }
        }
    }

    public @Override Object get() {

        return IOUtils.a();
    }

    public @Override void b(SurfaceRequest request) {
        // Supplies a surface backed by a detached SurfaceTexture; the releaser frees both afterwards.

        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        // The texture's buffer size is taken from the width and height the request carries.
        surfaceTexture.setDefaultBufferSize(request.b.getWidth(), request.b.getHeight());
        surfaceTexture.detachFromGLContext();

        var surface = new Surface(surfaceTexture);
        request.a(surface, CameraXExecutors.a(), new SurfaceReleaser(surface, surfaceTexture));
    }

    public @Override boolean isMatch(CharSequence phoneme) {

        // Kind 8 uses one static test on Rule; every other kind, including the file kinds, uses
        // the other.
        switch (this.operationKind) {
            case 8 -> {
                return Rule.d(phoneme);
            }
            default -> {
                return Rule.j(phoneme);
            }
        }
    }

    /** Acquires and discards an image that was not expected to be available. */
    public @Override void d(ImageReaderProxy imageReader) {

        try {
            ImageCapture.Defaults defaults = ImageCapture.F;

            // Try-with-resources closes the acquired image once it has been logged. If acquisition
            // yields null, the log shows null and close is skipped.
            try (AutoCloseable terminatingImage = imageReader.c()) {
                Log.d("ImageCapture", "Discarding ImageProxy which was inadvertently acquired: " + terminatingImage);
            } catch (IllegalStateException exception) {
                // This catch covers both acquiring and closing, so an IllegalStateException from
                // close is also logged under this message.
                Log.e("ImageCapture", "Failed to acquire latest image.", exception);
            }
        } catch (Throwable thrown) {
            // Other exceptions, including checked ones from close, are rethrown as they are.
            throw sneakyThrow(thrown);
        }
    }

    public OperationAdapter(int operationKind) { this.operationKind = operationKind; }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T compiles to no check, so the original throwable is thrown
        // unchanged. The RuntimeException return type only lets callers write throw in front of
        // the call; the method never returns.
        throw (T) thrown;
    }

    /**
     * The kind is set once at construction and read on every call, so a given instance always
     * takes the same branch.
     */
    public final int operationKind;
}
