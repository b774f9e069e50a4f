/*
 * Adapts one stored delegate object to many callback and functional interfaces from CameraX,
 * OkHttp, Commons IO, Commons Lang and AndroidX core, so a single class can be passed wherever any
 * of them is expected. The constructor fixes kind and delegate. Each interface method casts
 * delegate to the type its kind branch needs and forwards the arguments. Switches fall to a
 * default branch for any unlisted kind, and some methods ignore kind altogether, so a mismatched
 * pair shows up only as a ClassCastException when a method runs. Throwables caught in get and
 * onImageAvailable leave unchanged through sneakyThrow.
 */
package adapters;

import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.camera.camera2.internal.Camera2CameraControlImpl;
import androidx.camera.camera2.internal.compat.workaround.WaitForRepeatingRequestStart;
import androidx.camera.core.CameraX;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MetadataImageReader;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.impl.utils.ContextUtil;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.internal.YuvToJpegProcessor;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.view.inputmethod.InputConnectionCompat;

import com.ixravio.ion.util.TriggerTask;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.concurrent.Executor;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.internal.Util;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.MagicNumberFileFilter;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.function.IOTriConsumer;
import org.apache.commons.io.function.IOTriFunction;
import org.apache.commons.io.input.CharSequenceInputStream;
import org.apache.commons.io.input.SequenceReader;
import org.apache.commons.io.input.UncheckedBufferedReader;
import org.apache.commons.io.input.UncheckedFilterInputStream;
import org.apache.commons.io.input.UncheckedFilterReader;
import org.apache.commons.io.output.ThresholdingOutputStream;
import org.apache.commons.io.output.UncheckedFilterOutputStream;
import org.apache.commons.io.output.UnsynchronizedByteArrayOutputStream;
import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.reflect.TypeUtils;
import org.apache.commons.lang3.reflect.Typed;

/** One class backing several small callbacks; {@code kind} selects which behaviour runs. */
public final class InterfaceBridge implements EventListener.Factory, Function, AsyncFunction, CallbackToFutureAdapter.Resolver, ImageReaderProxy.OnImageAvailableListener, IOSupplier, IOTriFunction, IOFunction, IOTriConsumer, Functions.FailableSupplier, Typed, InputConnectionCompat.OnCommitContentListener {
    /**
     * Selects the branch in each switching method, and the same number means different things per
     * method: 1 and 12 matter only to applyFunction, 3, 4, 7 and 8 only to attachCompleter, 5 only
     * to onImageAvailable, 10 and 15 to 19 only to get, and 11 only to the three-argument apply.
     */
    public final int kind;
    /**
     * Target of every call. Its runtime class must match what the method and kind expect, for
     * example a URL for get with kind 10 or a CameraX for apply(Object).
     */
    public final Object delegate;

    @Override // androidx.core.view.inputmethod.InputConnectionCompat.OnCommitContentListener
    public boolean onCommitContent(androidx.core.view.inputmethod.InputContentInfoCompat inputContentInfoCompat, int flags, android.os.Bundle bundle) {
        // There is no kind check, so delegate must itself be an OnCommitContentListener; its
        // boolean result is returned as is.
        return ((InputConnectionCompat.OnCommitContentListener) this.delegate).onCommitContent(inputContentInfoCompat, flags, bundle);
    }

    @Override // org.apache.commons.io.function.IOSupplier
    public Object get() {
        // Kind 10 opens the URL's stream, kinds 15 to 19 pass the builder or reader delegate to a
        // static helper, and every other kind calls delegate as a Functions.FailableCallable. For
        // example, kind 10 with an unreachable URL throws an IOException that reaches the caller
        // unwrapped.
        try {
            switch (this.kind) {
                case 10:
                    return ((URL) this.delegate).openStream();
                case 15:
                    return CharSequenceInputStream.Builder.b((CharSequenceInputStream.Builder) this.delegate);
                case 16:
                    return SequenceReader.e0((SequenceReader) this.delegate);
                case 17:
                    return UncheckedBufferedReader.Builder.b((UncheckedBufferedReader.Builder) this.delegate);
                case 18:
                    return UncheckedFilterInputStream.Builder.b((UncheckedFilterInputStream.Builder) this.delegate);
                case 19:
                    return UncheckedFilterReader.Builder.b((UncheckedFilterReader.Builder) this.delegate);
                default:
                    return ((Functions.FailableCallable) this.delegate).call();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword only tells the compiler the branch
            // ends, and the caught throwable keeps its own type, even a checked one that get does
            // not declare.
            throw sneakyThrow(thrown);
        }
    }

    @Override // org.apache.commons.lang3.reflect.Typed
    public Type getType() {
        // Ignores kind. Delegate must be a java.lang.reflect.Type, which is handed to TypeUtils.a.
        return TypeUtils.a((Type) this.delegate);
    }

    /**
     * Neither argument is checked. Whether kind and delegate fit together is tested only by the
     * casts when a method runs.
     */
    public InterfaceBridge(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /** Plain function behaviour: maps the argument according to {@code kind}. */
    public Object applyFunction(Object obj) {
        // Kind 1 expects obj to be a CameraX, kind 12 a ThresholdingOutputStream, and any other
        // kind a RandomAccessFile, each used together with the delegate.
        switch (this.kind) {
            case 1:
                CameraX cameraX = (CameraX) obj;
                // Kind 1 writes the CameraX into field e of the static ProcessCameraProvider.f, so
                // every holder of that instance sees the change. It then calls ContextUtil.a with
                // the Context delegate and returns that same shared instance, not a new one.
                ProcessCameraProvider processCameraProvider = ProcessCameraProvider.f;
                processCameraProvider.e = cameraX;
                ContextUtil.a((Context) this.delegate);
                return processCameraProvider;
            case 12:
                return IOUtils.b((UnsynchronizedByteArrayOutputStream) this.delegate, (ThresholdingOutputStream) obj);
            default:
                return MagicNumberFileFilter.a((MagicNumberFileFilter) this.delegate, (RandomAccessFile) obj);
        }
    }

    @Override // androidx.camera.core.impl.utils.futures.AsyncFunction
    public ListenableFuture apply(Object obj) {
        // The cast accepts only null or a Void, so in practice obj is null. Kind is ignored, and
        // the CameraX delegate's field j is returned as the future.
        Void input = (Void) obj;
        ProcessCameraProvider processCameraProvider = ProcessCameraProvider.f;
        return ((CameraX) this.delegate).j;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public String attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Each branch ties the completer to the delegate and returns text naming the operation,
        // which CallbackToFutureAdapter keeps as the future's label. The future completes only
        // when the stored or forwarded completer is set.
        switch (this.kind) {
            case 3: {
                Camera2CameraControlImpl cameraControl = (Camera2CameraControlImpl) this.delegate;
                // The completer goes into a TriggerTask with mode 1, which is then submitted to
                // cameraControl.c.
                TriggerTask task = new TriggerTask(cameraControl, 1, completer);
                cameraControl.c.execute(task);
                return "updateSessionConfigAsync";
            }
            case 4: {
                WaitForRepeatingRequestStart waitForRepeatingRequestStart = (WaitForRepeatingRequestStart) this.delegate;
                // Only stores the completer in field d. Nothing completes it here, so the returned
                // future stays pending until code holding d finishes it.
                waitForRepeatingRequestStart.d = completer;
                return "WaitForRepeatingRequestStart[" + waitForRepeatingRequestStart + "]";
            }
            case 7: {
                DeferrableSurface deferrableSurface = (DeferrableSurface) this.delegate;
                // The store is made while holding deferrableSurface.a, so it cannot interleave
                // with other code that locks the same object.
                synchronized (deferrableSurface.a) {
                    deferrableSurface.d = completer;
                }
                return "DeferrableSurface-termination(" + deferrableSurface + ")";
            }
            case 8: {
                Function function = Futures.a;
                Executor executor = CameraXExecutors.a();
                ListenableFuture future = (ListenableFuture) this.delegate;
                Futures.i(false, future, function, completer, executor);
                // The label embeds the wrapped future's toString, so the new future can be matched
                // to its source when debugging.
                return "nonCancellationPropagating[" + future + "]";
            }
            default: {
                YuvToJpegProcessor processor = (YuvToJpegProcessor) this.delegate;
                // The completer is stored and the label returned inside the lock on processor.b;
                // leaving by return releases the monitor.
                synchronized (processor.b) {
                    processor.i = completer;
                    return "YuvToJpegProcessor-close";
                }
            }
        }
    }

    @Override // okhttp3.EventListener.Factory
    public EventListener create(Call call) {
        // Kind is ignored. The delegate listener and the call go to Util.a, and its result is
        // returned.
        return Util.a((EventListener) this.delegate, call);
    }

    @Override // org.apache.commons.io.function.IOTriConsumer
    public void accept(Object buffer, Object offset, Object length) {
        // Unboxing offset and length means a null Integer throws NullPointerException before the
        // delegate is reached.
        UncheckedFilterOutputStream.g0((UncheckedFilterOutputStream) this.delegate, (byte[]) buffer, ((Integer) offset).intValue(), ((Integer) length).intValue());
    }

    @Override // org.apache.commons.io.function.IOTriFunction
    public Object apply(Object buffer, Object offset, Object length) throws IOException {
        // Kind 11 reads from an InputStream delegate and any other kind from a RandomAccessFile.
        // For example, a 10-byte buffer with offset 2 and length 5 receives at most 5 bytes at
        // indices 2 to 6 and returns that count boxed, or -1 at end of input. IOException
        // propagates as declared.
        byte[] bytes = (byte[]) buffer;
        int off = ((Integer) offset).intValue();
        int len = ((Integer) length).intValue();
        switch (this.kind) {
            case 11:
                return Integer.valueOf(((InputStream) this.delegate).read(bytes, off, len));
            default:
                return Integer.valueOf(((RandomAccessFile) this.delegate).read(bytes, off, len));
        }
    }

    @Override // androidx.camera.core.impl.ImageReaderProxy.OnImageAvailableListener
    public void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        try {
            switch (this.kind) {
                case 5: {
                    // Kind 5 fulfils a pending completer with the next image from the reader; any
                    // other kind forwards the reader to a MetadataImageReader.
                    CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) this.delegate;
                    ImageCapture.Defaults defaults = ImageCapture.F;
                    try {
                        AutoCloseable image = imageReaderProxy.c();
                        // A null image is turned into an IllegalStateException on the future
                        // rather than leaving the future pending.
                        if (image != null) {
                            // Close the image when the completer does not take it.
                            if (!completer.set(image)) {
                                // Reached when the future is already done, for example cancelled;
                                // without this close, the image would stay held with no owner.
                                image.close();
                            }
                        } else {
                            completer.setException(new IllegalStateException("Unable to acquire image"));
                        }
                    } catch (IllegalStateException e) {
                        // An IllegalStateException from acquiring or setting fails the future
                        // instead of propagating to the reader's caller.
                        completer.setException(e);
                    }
                    return;
                }
                default: {
                    MetadataImageReader metadataImageReader = (MetadataImageReader) this.delegate;
                    synchronized (metadataImageReader.a) {
                        // The counter is raised under the lock on metadataImageReader.a before k
                        // is called, so by the time k runs the count already includes this
                        // callback.
                        metadataImageReader.c++;
                    }
                    metadataImageReader.k(imageReaderProxy);
                    return;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked or not, without declaring it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call and the cast is erased, so the compiler
        // accepts the throw while the original throwable escapes unchanged. The RuntimeException
        // return type is never actually produced.
        throw (T) thrown;
    }
}
