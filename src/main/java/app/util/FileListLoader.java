/*
 * Lists the user's apps on a background task and hands them to the callback as one list. Entries
 * whose names start with an ASCII letter are moved after all the others. Inside each group the
 * order from AppUtils.listUserApps is kept.
 */
package app.util;

import app.storage.AppEntry;

import filemanger.manager.iostudio.manager.MyApplication;

import loader.LoadCallback;
import loader.Loader;

import java.util.ArrayList;
import java.util.List;

public class FileListLoader implements Loader<AppEntry> {

    public FileListLoader() { }

    @Override
    public void load(LoadCallback<AppEntry> callback) {
        // onLoaded runs on the thread that runOnBackground uses.
        MyApplication.requireApp().runOnBackground(() -> {
            deliverSortedFiles(callback);
        });
    }

    private void deliverSortedFiles(LoadCallback<AppEntry> callback) {
        List<AppEntry> files = AppUtils.listUserApps();
        List<AppEntry> others = new ArrayList<>();
        for (AppEntry app: files) {
            if (CommonUtils.startsWithLetter(app.name)) {
                others.add(app);
            }
        }
        // removeAll matches by equals, so an entry equal to a letter-named one leaves the first
        // group as well.
        files.removeAll(others);
        ArrayList<AppEntry> items = new ArrayList<>();
        items.addAll(files);
        items.addAll(others);

        // With a null callback the list is built and then dropped.
        if (callback != null) {
            callback.onLoaded(items, this);
        }
    }
}
