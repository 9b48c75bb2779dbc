package androidx.databinding;

/** Stands in for the interface the data binding processor generates; the app declares no binding adapters. */
public interface DataBindingComponent {
}
