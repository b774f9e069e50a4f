/*
 * Applies one of ten actions to the received object, chosen by the kind. The actions schedule a
 * file for deletion, call other file or stream helpers, close a Closeable, delete a Path, notify
 * an input-stream observer, rethrow an IOException, or close or flush a Writer. Any throwable
 * raised inside, checked or not, leaves accept unchanged through the generic rethrow helper, which
 * is why accept declares no checked exception.
 */
package org.apache.commons.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.function.Erase;
import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.input.ObservableInputStream;
import org.apache.commons.io.output.ThresholdingOutputStream;

public final class h_2 implements IOConsumer {

    public final int a;

    public h_2(final int kind) {
        this.a = kind;
    }

    @Override
    public void accept(final Object obj) {
        // A cast that does not fit the kind raises ClassCastException, which the catch passes on
        // unchanged.
        try {
            switch (a) {
                case 0:
                    FileUtils.forceDeleteOnExit((File) obj);
                    break;
                case 1:
                    FileUtils.g((File) obj);
                    break;
                case 2:
                    IOUtils.close((Closeable) obj);
                    break;
                case 3:
                    IOUtils.c((ThresholdingOutputStream) obj);
                    break;
                case 4:
                    Files.delete((Path) obj);
                    break;
                case 5:
                    ((ObservableInputStream.Observer) obj).finished();
                    break;
                case 6:
                    ((ObservableInputStream.Observer) obj).closed();
                    break;
                case 7:
                    // Whatever Erase.rethrow throws is caught below and passed on like any other
                    // throwable.
                    Erase.rethrow((IOException) obj);
                    break;
                case 8:
                    ((Writer) obj).close();
                    break;
                default:
                    ((Writer) obj).flush();
            }
        } catch (final Throwable throwable) {
            // rethrow always throws, so this throw is never reached; writing it as a throw only
            // ends the catch block under Java's reachability rules.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast targets an inferred type parameter that is erased at run time. The cast is
     * therefore unchecked, and the original throwable propagates as is, without wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable)
        throws T {
        throw (T) throwable;
    }
}
