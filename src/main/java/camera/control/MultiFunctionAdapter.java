/*
 * One object that implements many single-method functional interfaces. Each method forwards to a
 * static helper, passing the two captured values first and second plus any call arguments. The
 * mode field chooses between helpers only where one method serves several adapters: get,
 * getAsBoolean, the three-argument apply and the three-argument accept. The remaining methods
 * ignore mode. The creator must supply a mode and values whose types match the method that will be
 * called, because the casts in each method throw ClassCastException on a mismatch.
 */
package camera.control;

import android.content.Context;
import android.os.SystemClock;

import androidx.camera.core.CameraX;
import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.io.File;
import java.nio.file.Path;
import java.time.chrono.ChronoZonedDateTime;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.EmptyFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SizeFileFilter;
import org.apache.commons.io.function.IOBiConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOQuadFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.function.IOTriConsumer;
import org.apache.commons.io.function.IOTriFunction;
import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableBooleanSupplier;
import org.apache.commons.lang3.function.FailablePredicate;
import org.apache.commons.lang3.function.TriConsumer;
import org.apache.commons.lang3.function.TriFunction;

public final class MultiFunctionAdapter implements CallbackToFutureAdapter.Resolver, ImageReaderProxy.OnImageAvailableListener, IOSupplier, IOBiConsumer, IOQuadFunction, IOTriConsumer, IOTriFunction, FailableBooleanSupplier, Functions.FailableSupplier, Functions.FailableRunnable, TriConsumer, TriFunction {
    public final Object first;
    public final Object second;
    public final int mode;

    public MultiFunctionAdapter(Object first, int i, Object second) {
        mode = i;
        this.first = first;
        this.second = second;
    }

    @Override
    public final String b(CallbackToFutureAdapter.Completer completer) {
        // The elapsedRealtime reading is taken when the future is resolved and handed unchanged to
        // the init task. That task also receives the context held in second and the executor
        // cameraX.d. InitOrForwardTask mode 0 builds the same task from CameraX's own context
        // field.
        CameraX cameraX = (CameraX) first;
        Executor executor = cameraX.d;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        executor.execute(new androidx.camera.core.d_2(cameraX, (Context) second, executor, completer, elapsedRealtime));
        return "CameraX initInternal";
    }

    @Override
    public final void d(ImageReaderProxy imageReaderProxy) {
        // Whichever reader fires, the listener in second always receives the
        // SafeCloseImageReaderProxy held in first. A null first throws NullPointerException here
        // instead of inside the listener.
        SafeCloseImageReaderProxy safeCloseImageReaderProxy = (SafeCloseImageReaderProxy) first;
        safeCloseImageReaderProxy.getClass();
        ((ImageReaderProxy.OnImageAvailableListener) second).d(safeCloseImageReaderProxy);
    }

    @Override
    public Object get() {
        // Modes 3 to 7, 9 and 10 choose a file helper or an IOFunction composition. Every other
        // mode, including 8, falls through to Functions.c with second passed uncast.
        switch (mode) {
            case 3:
                return FileUtils.j((File) first, (ChronoZonedDateTime) second);
            case 4:
                return AgeFileFilter.a((AgeFileFilter) first, (Path) second);
            case 5:
                return EmptyFileFilter.a((EmptyFileFilter) first, (Path) second);
            case 6:
                return HiddenFileFilter.a((HiddenFileFilter) first, (Path) second);
            case 7:
                return SizeFileFilter.a((SizeFileFilter) first, (Path) second);
            case 9:
                return IOFunction.a((IOFunction) first, (IOSupplier) second);
            case 10:
                return IOFunction.w((IOFunction) first, (Supplier) second);
            default:
                return Functions.c((Functions.FailableFunction) first, second);
        }
    }

    @Override
    public final boolean getAsBoolean() {
        // Mode 14 uses the Functions predicate helper. Every other mode uses Failable.q.
        switch (mode) {
            case 14:
                return Functions.k((Functions.FailablePredicate) first, second);
            default:
                return Failable.q((FailablePredicate) first, second);
        }
    }

    @Override
    public final void run() {
        // Ignores mode and always calls the consumer in first with second.
        Functions.g((Functions.FailableConsumer) first, second);
    }

    @Override
    public final void accept(Object arg1, Object arg2) {
        // Ignores mode and always chains the two IOBiConsumers over both arguments.
        IOBiConsumer.m((IOBiConsumer) first, (IOBiConsumer) second, arg1, arg2);
    }

    @Override
    public final Object apply(Object arg1, Object arg2, Object arg3) {
        // Mode 13 composes an IOTriFunction with an IOFunction. Any other mode composes a
        // TriFunction with a java.util.function.Function.
        switch (mode) {
            case 13:
                return IOTriFunction.h((IOTriFunction) first, (IOFunction) second, arg1, arg2, arg3);
            default:
                return TriFunction.c((TriFunction) first, (Function) second, arg1, arg2, arg3);
        }
    }

    @Override
    public final void accept(Object arg1, Object arg2, Object arg3) {
        // Mode 12 chains IOTriConsumers. Every other mode chains plain TriConsumers.
        if (mode != 12) {
            TriConsumer.a((TriConsumer) first, (TriConsumer) second, arg1, arg2, arg3);
        } else {
            IOTriConsumer.k((IOTriConsumer) first, (IOTriConsumer) second, arg1, arg2, arg3);
        }
    }

    @Override
    public final Object apply(Object arg1, Object arg2, Object arg3, Object arg4) {
        // Ignores mode and always composes the IOQuadFunction in first with the IOFunction in
        // second.
        return IOQuadFunction.p((IOQuadFunction) first, (IOFunction) second, arg1, arg2, arg3, arg4);
    }
}
