package androidx.databinding;

/**
 * The data-binding component interface. The data-binding generator writes it per app, with one
 * getter for each class that holds instance {@code @BindingAdapter} methods; the checked-in
 * bindings of this app use only static adapters, so it declares no getters. ViewDataBinding,
 * DataBindingUtil and the generated bindings take it as the component handed to inflation.
 */
public interface DataBindingComponent {
}
