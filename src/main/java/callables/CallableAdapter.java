/*
 * Adapts a fixed value or a failable callable to java.util.concurrent.Callable. Kind 0 returns the
 * stored value unchanged, kind 1 goes through Functions.call, and any other kind goes through
 * Failable.call, so call declares no checked exception. The no-argument constructor yields a
 * callable returning Boolean.TRUE.
 */
package callables;

import java.util.concurrent.Callable;

import org.apache.commons.lang3.Functions;
import org.apache.commons.lang3.function.Failable;
import org.apache.commons.lang3.function.FailableCallable;

/** Callable whose behaviour is chosen by {@code kind}: a constant value or a wrapped failable callable. */
public final class CallableAdapter implements Callable {
    public final int kind;
    public final Object value;

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.kind) {
            case 0:
                return this.value;
            case 1:
                return Functions.call((Functions.FailableCallable) this.value);
            default:
                return Failable.call((FailableCallable) this.value);
        }
    }

    public CallableAdapter() {
        this.kind = 0;
        this.value = Boolean.TRUE;
    }

    /**
     * No check ties kind to value's type; a mismatch fails as a ClassCastException on the first
     * call.
     */
    public CallableAdapter(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
