// Stands in for the androidx data-binding runtime (androidx.databinding:databinding-runtime),
// which no Maven registry serves. Only the members this app calls are present.
package androidx.databinding;

/**
 * Marker passed through to the generated bindings. The app declares no binding adapters, so the
 * component carries nothing.
 */
public interface DataBindingComponent {
}
