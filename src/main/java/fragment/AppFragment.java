/*
 * Base fragment that keeps its instance across configuration changes and offers isAlive, which is
 * true only while attached, not being removed, and while the host activity is neither finishing
 * nor destroyed.
 */
package fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class AppFragment extends Fragment {

    public boolean isAlive() {
        return isAdded() && !isRemoving() && !isDetached() && getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true); // 核心：旋转屏幕时保留Fragment实例
    }


}
