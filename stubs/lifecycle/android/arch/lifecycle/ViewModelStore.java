// Stand-in for android.arch.lifecycle (not served): only what support library 28.0.0 calls.
package android.arch.lifecycle;

import java.util.HashMap;

/** The view models of one owner, cleared when the owner goes for good. */
public class ViewModelStore {
    final HashMap<String, ViewModel> models = new HashMap<>();

    public final void clear() {
        for (ViewModel model : models.values()) {
            model.onCleared();
        }
        models.clear();
    }
}
