package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

/**
 * Inflates getLayoutId() and passes the root to initViews before the view is returned.
 */
public abstract class ToolbarFragment extends AppFragment {

    protected @LayoutRes
    abstract int getLayoutId();


    protected abstract void initViews(View root);

    @Nullable
    protected String getTitle() {
        return null;
    }


    /**
     * Set true in onSaveInstanceState and onStop, cleared in onStart and onResume; wasResumed()
     * returns this flag.
     */
    private boolean resumed = false;

    @Override
    public void onResume() {
        resumed = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        resumed = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        resumed = false;
    }

    @Override
    public void onStop() {
        resumed = true;
        super.onStop();
    }

    protected boolean wasResumed() {
        return resumed;
    }


    /**
     * No-op unless the fragment is alive and the host is an AppCompatActivity with a support
     * action bar.
     */
    protected void setTitle(final String title) {
        if (!isAlive()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Applies getTitle() once at creation. A null title leaves the action bar title unchanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if(actionBar != null && getTitle() != null) {
                actionBar.setTitle(getTitle());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view);
        return view;
    }


}
