/*
 * Reflects over every class file in the folder that holds ToolbarOnlyBinding and keeps the names
 * ending in Binding or Binding2. For each kept class that has a static inflate(LayoutInflater,
 * ViewGroup, boolean), the test calls that method under the app theme and checks that a root view
 * comes back. A failure inside inflate surfaces from invoke as an exception, which fails the test.
 * The last assertion keeps the test from passing when nothing was inflated at all.
 */
package app.binding;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewbinding.ViewBinding;
import files.fileexplorer.filemanager.R;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each binding class in the build inflates its layout: every view it binds is there, with its type. */
@RunWith(RobolectricTestRunner.class)
public class BindingLayoutsTest {
    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        // Layouts resolve theme attributes, so the inflater needs the application context wrapped
        // in AppTheme.
        Context ctx = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Finds the binding classes by resolving one known class file to its folder; toURI only
        // gives a usable File when the classes sit on disk as separate files.
        String[] names = new File(ClassLoader.getSystemResource("app/binding/ToolbarOnlyBinding.class").toURI()).getParentFile().list();
        List<String> inflated = new ArrayList<>();
        for (String name : names) {
            if (!name.endsWith("Binding.class") && !name.endsWith("Binding2.class")) continue;
            // Drops the six-character ".class" suffix, so "ToolbarOnlyBinding.class" becomes
            // "ToolbarOnlyBinding".
            Class<?> cls = Class.forName("app.binding." + name.substring(0, name.length() - 6));
            Method inflate;
            try {
                inflate = cls.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            } catch (NoSuchMethodException includedOnly) {
                // Classes without that inflate signature are skipped, not failed.
                continue;
            }
            // The receiver is null because inflate is static; with attachToParent false the
            // FrameLayout only supplies layout params.
            ViewBinding binding = (ViewBinding) inflate.invoke(null, inflater, new FrameLayout(ctx), false);
            assertTrue(cls.getName(), binding.getRoot() != null);
            inflated.add(cls.getSimpleName());
        }
        assertTrue(inflated.toString(), inflated.size() > 0);
    }
}
