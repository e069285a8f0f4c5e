// Stand-in for android.arch.lifecycle (not served): only what support library 28.0.0 calls.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
