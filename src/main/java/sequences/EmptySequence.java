package sequences;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

/**
 * A sequence which returns no values.
 */
final class EmptySequence implements Sequence, DropTakeSequence {
    /** Singleton instance of empty sequence. */
    public static final EmptySequence a = new EmptySequence();

    // Any count applied to the empty sequence leaves it empty.
    @Override
    public EmptySequence a(int n) {
        return a;
    }

    /**
     * Every call returns the same empty iterator, so iteration yields nothing.
     */
    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    private EmptySequence() {
    }
}
