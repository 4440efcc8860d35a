/*
 * Device behaviour (host side, not part of the app): android.widget.Filter as a device runs it.
 * Robolectric's own shadow filters and publishes at once, inside the caller; a device filters on
 * its "Filter" thread and publishes on the caller's looper later. Adapters that filter while their
 * RecyclerView lays out (e.g. a search row's text watcher) rely on that. AppHost installs it.
 */
package host;

import android.os.Handler;
import android.os.Looper;
import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Filter.class)
public class DeviceFilter {
    @RealObject
    private Filter realObject;

    @Implementation
    protected void filter(final CharSequence constraint, final Filter.FilterListener listener) {
        final Handler caller = new Handler(Looper.myLooper());
        new Thread(() -> {
            final Object results = ReflectionHelpers.callInstanceMethod(Filter.class, realObject, "performFiltering",
                    ClassParameter.from(CharSequence.class, constraint));
            final Class<?> type = ReflectionHelpers.loadClass(Filter.class.getClassLoader(), "android.widget.Filter$FilterResults");
            caller.post(() -> {
                ReflectionHelpers.callInstanceMethod(Filter.class, realObject, "publishResults",
                        ClassParameter.from(CharSequence.class, constraint), ClassParameter.from(type, results));
                if (listener != null) listener.onFilterComplete(results == null ? -1 : (int) ReflectionHelpers.getField(results, "count"));
            });
        }).start();
    }
}
