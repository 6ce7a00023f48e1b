package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * Iterates an int progression from first to last by step and yields last itself as the final
 * value; iteration ends only when nextValue equals last.
 */
public final class IntRangeIterator extends IntIterator {

    private final int step;
    private final int last;
    private boolean pending;
    private int nextValue;

    public IntRangeIterator(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // An empty progression starts out finished and parked on last.
        this.pending = step > 0 ? first <= last : first >= last;
        this.nextValue = pending ? first : last;
    }

    @Override
    public int nextInt() {
        // Example: first 1, last 7, step 3 yields 1, 4 and 7. At 7, pending becomes false, and any
        // further call throws.
        int value = nextValue;
        if (value == last) {
            if (!pending) throw new NoSuchElementException();
            pending = false;
        }
        else {
            nextValue += step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return pending;
    }
}
