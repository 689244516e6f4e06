/*
 * Adds to BaseListAdapter the hooks a thumbnail row needs: checked state, title and thumbnail
 * loading. It also provides one Glide cross-fade factory shared by the adapter's loads. It
 * declares the check, click and long-click listener interfaces but leaves their methods to
 * concrete subclasses.
 */
package app.adapter;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import kotlin.Lazy;
import kotlin.LazyKt;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

public abstract class ImageListAdapter<T> extends BaseListAdapter<T>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Built once, on the first getRequestOptions call.
     */
    private final Lazy<DrawableCrossFadeFactory> optionsLazy = LazyKt.lazy(ImageListAdapter::createDefaultOptions);

    /**
     * @return 是否处于选中状态
     */
    protected abstract boolean isChecked(T item);

    protected final DrawableCrossFadeFactory getRequestOptions() {
        return optionsLazy.getValue();
    }

    /** 供子类加载图标。 */
    protected abstract void loadThumbnail(ImageView imageView, T item);

    @NonNull
    private static DrawableCrossFadeFactory createDefaultOptions() {
        return new DrawableCrossFadeFactory.Builder()
                .setCrossFadeEnabled(true)
                .build();
    }

    protected abstract String getTitle(T item);
}
