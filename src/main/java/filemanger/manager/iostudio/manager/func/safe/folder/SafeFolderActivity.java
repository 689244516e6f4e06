/*
 * Hosts the safe folder screens in one container and holds static flags that its fragments share.
 * onCreate picks the first fragment from the mode extra: without a mode it shows the PIN lock in
 * mode 0 if a PIN exists, or the file list if not; with a mode it shows the PIN lock in that mode.
 * The nested navigator swaps fragments and exposes the unlocked flag, while pendingMove is read
 * and cleared by PinSetupFragment when setup completes.
 */
package filemanger.manager.iostudio.manager.func.safe.folder;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import filemanger.manager.iostudio.manager.ThemedActivity;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class SafeFolderActivity extends ThemedActivity {

    /**
     * Static, so it outlives any one activity instance and is shared with the fragments through
     * navigator; it resets only when the process restarts.
     */
    private static boolean unlocked = false;
    public static final SafeFolderActivity.SafeFolderNavigator navigator = new SafeFolderActivity.SafeFolderNavigator((DefaultConstructorMarker) null);

    public static final boolean isUnlocked() {
        return unlocked;
    }

    public static final void setUnlocked(boolean value) {
        unlocked = value;
    }

    /** Set when the folder is opened to receive a move that waits for a PIN to be set up. */
    private static boolean pendingMove = false;

    public static void setPendingMove(boolean value) {
        pendingMove = value;
    }

    public static boolean isPendingMove() {
        return pendingMove;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the value used when the extra is absent.
        int mode = this.getIntent().getIntExtra("mode", -1);
        if (mode == -1) {
            boolean hasPin;
            if (PinLockFragment.hasPin()) {
                hasPin = true;
            } else {
                hasPin = false;
            }

            if (hasPin) {
                SafeFolderActivity.SafeFolderNavigator navigator = SafeFolderActivity.navigator;
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                Intrinsics.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
                PinLockFragment pinLock = PinLockFragment.newInstance(0);
                Intrinsics.checkNotNullExpressionValue(pinLock, "newInstance(...)");
                // None of the first fragments are added to the back stack.
                navigator.showFragment(fragmentManager, pinLock, false);
            } else {
                SafeFolderActivity.SafeFolderNavigator navigator = SafeFolderActivity.navigator;
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                Intrinsics.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
                navigator.showFragment(fragmentManager, (Fragment) (new SafeFileFragment()), false);
            }
        } else {
            SafeFolderActivity.SafeFolderNavigator fragment = SafeFolderActivity.navigator;
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            Intrinsics.checkNotNullExpressionValue(fragmentManager, "getSupportFragmentManager(...)");
            PinLockFragment pinLock = PinLockFragment.newInstance(mode);
            Intrinsics.checkNotNullExpressionValue(pinLock, "newInstance(...)");
            fragment.showFragment(fragmentManager, pinLock, false);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.ak;
    }

    public static final class SafeFolderNavigator {
        public final boolean isUnlocked() {
            return SafeFolderActivity.isUnlocked();
        }

        public final void setUnlocked(boolean value) {
            SafeFolderActivity.setUnlocked(value);
        }

        public final void showFragment(FragmentManager fragmentManager, Fragment newFragment, boolean saveBackStack) {
            Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
            Intrinsics.checkNotNullParameter(newFragment, "newFragment");
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Intrinsics.checkNotNullExpressionValue(transaction, "beginTransaction(...)");
            // Each call replaces whatever R.id.mk holds. With saveBackStack the entry is named
            // after the fragment's simple class name, which PinSetupFragment compares against
            // PinLockFragment's name when unwinding the stack.
            transaction.replace(R.id.mk, newFragment);
            if (saveBackStack) {
                transaction.addToBackStack(newFragment.getClass().getSimpleName());
            }

            // commit is asynchronous, so the new fragment is not yet in place when showFragment
            // returns.
            transaction.commit();
        }

        private SafeFolderNavigator() {
        }

        /**
         * The marker argument is ignored; this constructor is what builds the static navigator
         * above.
         */
        public SafeFolderNavigator(DefaultConstructorMarker marker) {
            this();
        }
    }

}
