/*
 * Serves as an int predicate whose test depends on the kind. Kind 0 passes the target, as a
 * FileSystem, with the value to FileSystem.b, and any other kind passes the target, as a Set, to
 * CharacterSetFilterReader.f0.
 */
package org.apache.commons.io;

import java.util.Set;
import java.util.function.IntPredicate;

import org.apache.commons.io.input.CharacterSetFilterReader;

public final class b implements IntPredicate {

    public final int a;
    public final Object b;

    public b(
        final int kind,
        final Object target
    ) {
        this.a = kind;
        this.b = target;
    }

    @Override
    public boolean test(final int num) {
        // A target whose type does not fit the kind fails with ClassCastException at the cast.
        switch (a) {
            case 0:
                return FileSystem.b((FileSystem) b, num);
            default:
                return CharacterSetFilterReader.f0((Set) b, num);
        }
    }
}
