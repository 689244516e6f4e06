package fragment;

/**
 * Base of the screens and controllers that act on files: a toolbar fragment (getLayoutId,
 * initViews, getTitle) with a coroutine scope that ends in onDestroy.
 */
public abstract class BaseFileFragment extends ScopedToolbarFragment {
}
