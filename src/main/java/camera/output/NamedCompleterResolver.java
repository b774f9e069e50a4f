/*
 * Stores the future's completer in a shared AtomicReference so other code can complete or cancel
 * it later. It returns name plus a mode-specific suffix as the future's label. Mode 0 adds
 * "-cancellation", mode 1 adds "-status" and any other mode adds "-Surface". For example, name
 * "preview" with mode 1 yields "preview-status".
 */
package camera.output;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

import strutil.StringBuilders;

public final class NamedCompleterResolver implements CallbackToFutureAdapter.Resolver {
    public final AtomicReference completerRef;
    public final String name;
    public final int mode;

    public NamedCompleterResolver(AtomicReference completerRef, String name, int mode) {
        this.mode = mode;
        this.completerRef = completerRef;
        this.name = name;
    }

    @Override
    public final String attachCompleter(CallbackToFutureAdapter.Completer completer) {
        switch (mode) {
            case 0: {
                // set overwrites any completer already in the reference, so only the latest future
                // can be reached through it.
                completerRef.set(completer);
                return StringBuilders.appendTwoStrings(new StringBuilder(), name, "-cancellation");
            }
            case 1: {
                completerRef.set(completer);
                return StringBuilders.appendTwoStrings(new StringBuilder(), name, "-status");
            }
            default: {
                completerRef.set(completer);
                return StringBuilders.appendTwoStrings(new StringBuilder(), name, "-Surface");
            }
        }
    }
}
