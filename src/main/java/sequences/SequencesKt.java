/*
 * Static entry points for sequence operations. asSequence and both generateSequence overloads
 * forward to SequencesKt__SequencesKt, while the other methods forward to the inherited
 * SequencesKt___SequencesKt. Every method passes its arguments through unchanged and returns the
 * callee's result.
 */
package sequences;

import functions.Function0;
import functions.Function1;

import java.util.Iterator;
import java.util.List;

public abstract class SequencesKt extends SequencesKt___SequencesKt {
    public static Sequence asSequence(Iterator iterator) {
        return SequencesKt__SequencesKt.asSequence(iterator);
    }

    public static Sequence generateSequence(Object seed, Function1 nextFunction) {
        return SequencesKt__SequencesKt.generateSequence(seed, nextFunction);
    }

    public static Sequence generateSequence(Function0 seedFunction, Function1 nextFunction) {
        return SequencesKt__SequencesKt.generateSequence(seedFunction, nextFunction);
    }

    public static Iterable asIterable(Sequence sequence) {
        return SequencesKt___SequencesKt.asIterable(sequence);
    }

    /**
     * f, i, m, n and p each forward to the method of the same name on SequencesKt___SequencesKt,
     * with the same arguments.
     */
    public static Sequence f(Sequence sequence, int n) {
        return SequencesKt___SequencesKt.f(sequence, n);
    }

    public static Object i(Sequence sequence) {
        return SequencesKt___SequencesKt.i(sequence);
    }

    /**
     * In Kotlin's $default convention, bits in mask mark which parameters take their default
     * values. Both mask and marker are forwarded untouched.
     */
    public static String joinToString$default(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        return SequencesKt___SequencesKt.joinToString$default(sequence, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static Sequence m(Sequence sequence, Function1 function) {
        return SequencesKt___SequencesKt.m(sequence, function);
    }

    public static Sequence n(Sequence sequence, Function1 function) {
        return SequencesKt___SequencesKt.n(sequence, function);
    }

    public static List p(Sequence sequence) {
        return SequencesKt___SequencesKt.p(sequence);
    }
}
