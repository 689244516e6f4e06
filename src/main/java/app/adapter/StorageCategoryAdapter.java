/*
 * Binds the storage analysis page. Each category card shows an icon, title and size, then either a
 * loading indicator, an empty message, or a nested list of sub items built by StorageItemAdapter.
 * A tap on a card's button or click area maps the category type to an activity, or for the cache
 * category on Android 11 and later to the system clear-app-cache request, and starts it from a
 * callback handed to AdManager. Sub items pick a plain or progress layout by their progress value
 * and load file thumbnails through Glide by file type.
 */
package app.adapter;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;

import analytics2.Analytics;
import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.FileUtil;
import app.util.ThemeManager;


import fragment.AnalyzeFragment;

import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.func.cleaner.AllFileActivity;
import filemanger.manager.iostudio.manager.func.cleaner.DuplicateActivity;

import files.fileexplorer.filemanager.R;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import kotlin.Lazy;
import kotlin.LazyKt;

import java.util.List;

import category.StorageCategory;

import ads.AdManager;
import videomodel.AppIconModel;
import audiomodel.ApkIconModel;
import apkthumb.ApkThumbnailModel;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import kotlin.math.MathKt;

/**
 * 存储分析页的分类列表适配器，每个分类可带一个子项列表。
 */
public final class StorageCategoryAdapter extends BaseListAdapter<StorageCategory>
        implements View.OnClickListener {

    private final AnalyzeFragment fragment;
    /**
     * The secondary text color is resolved from the theme on first use and reused afterwards.
     */
    private final Lazy<Integer> lazyColor = LazyKt.lazy(() ->
            ThemeManager.getThemeColor(R.attr.secondaryTextColor));

    public StorageCategoryAdapter(@NonNull AnalyzeFragment cleanerFragment) {
        this.fragment = cleanerFragment;
    }

    @Override public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        final StorageCategory item = getItem(position);
        // A null entry returns early, so the reused row keeps its previous content.
        if (item == null) return;

        holder.findImageView(R.id.category_icon).setImageResource(item.getIconRes());
        holder.findTextView(R.id.category_title).setText(item.getTitle());

        final TextView tvSize = holder.findTextView(R.id.category_size);
        // A negative size leaves the size text empty, while 0 or more is formatted.
        tvSize.setText(item.getSize() >= 0 ? FileUtil.formatFileSize(item.getSize()) : "");

        final View progressView = holder.getView(R.id.category_loading);
        final RecyclerView rv = holder.getView(R.id.category_list);
        final MaterialButton button = holder.getView(R.id.category_button);
        final TextView tvEmpty = holder.findTextView(R.id.category_empty);
        final TextView tvSubtitle = holder.findTextView(R.id.category_subtitle);
        final View clickTarget = holder.getView(R.id.category_click_area);

        // 重置所有子视图状态，防止ViewHolder复用导致残留
        tvEmpty.setVisibility(View.GONE);
        rv.setVisibility(View.GONE);
        button.setVisibility(View.GONE);
        tvSubtitle.setVisibility(View.GONE);

        // Null and empty are separate states. Null keeps the progress view and clears both
        // listeners, while empty shows the empty text.
        if (item.getSubItemList() == null) {
            // 子项列表未就绪：显示进度
            progressView.setVisibility(View.VISIBLE);
            button.setOnClickListener(null);
            clickTarget.setOnClickListener(null);
        } else {
            progressView.setVisibility(View.GONE);
            // The click area is only given a listener again in the non-empty branch, so an empty
            // card responds only through its button, if one is shown.
            clickTarget.setOnClickListener(null);
            if (item.getSubItemList().isEmpty()) {
                // 无数据
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText(item.getEmptyText());
                if (item.isButtonShownWhenEmpty()) {
                    // 无子项时也显示按钮
                    button.setVisibility(View.VISIBLE);
                    button.setText(item.getButtonText());
                    button.setTag(item);
                    button.setOnClickListener(this);
                } else {
                    // 大小为 0 时用次要颜色显示
                    if (item.getSize() == 0) {
                        tvSize.setText(FileUtil.formatFileSize(0L));
                        tvSize.setTextColor(getColor());
                    }
                }
            } else {
                // 有数据：显示子列表 + 按钮
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    tvSubtitle.setVisibility(View.VISIBLE);
                    tvSubtitle.setText(item.getSubtitle());
                }
                rv.setVisibility(View.VISIBLE);
                button.setVisibility(View.VISIBLE);
                button.setText(item.getButtonText());
                button.setTag(item);
                button.setOnClickListener(this);
                // The button and the click area carry the category as tag so onClick can dispatch
                // on its type.
                clickTarget.setTag(item);
                clickTarget.setOnClickListener(this);

                List<StorageCategory.StorageSubItem> subItemList = item.getSubItemList();
                bindSubItems(rv, subItemList);
            }
        }
    }

    /**
     * Each bind creates a new LinearLayoutManager and a new StorageItemAdapter for the sub list.
     */
    private void bindSubItems(@Nullable RecyclerView rv, List<StorageCategory.StorageSubItem> subItemList) {
        if (rv != null) {
            rv.setLayoutManager(new LinearLayoutManager(fragment.requireContext()));
        }
        final StorageItemAdapter itemAdapter = new StorageItemAdapter(fragment);
        itemAdapter.setItems(subItemList);
        if (rv != null) {
            rv.setAdapter(itemAdapter);
        }
        if (rv != null) {
            // Layout suppression makes the nested list ignore scrolling and defer later layout
            // requests.
            rv.suppressLayout(true);
        }
    }

    private int getColor() {
        return lazyColor.getValue();
    }

    @NonNull
    @Override public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater
                .from(parent.getContext()).inflate(R.layout.item_storage_category, parent, false));
    }

    @Override public void onClick(View v) {
        // Returns early for a view without a category tag, or when the fragment reports it is not
        // alive.
        final Object tag = v != null ? v.getTag() : null;
        if (!(tag instanceof StorageCategory) || !fragment.isAlive()) {
            return;
        }
        Intent intent = null;
        final StorageCategory category = (StorageCategory) tag;
        final StorageCategory.CategoryType type = category.getType();
        // A null type and types without a case, such as CACHE_FILE, leave the intent null, and
        // launchCacheClear then decides from the tag.
        if (type != null) {
            switch (type) {
                // ALL_FILE opens AllFileActivity without a start path, while the internal storage
                // and SD entries pass the category's path as initPath.
                case ALL_FILE: {
                    Analytics.trackEvent("StorageAnalysis", "AllFiles");
                    intent = new Intent(v.getContext(), AllFileActivity.class);
                    break;
                }
                case ALL_FILE_INTERNAL: {
                    Analytics.trackEvent("StorageAnalysis", "InternalStorage");
                    intent = new Intent(v.getContext(), AllFileActivity.class)
                            .putExtra("initPath", category.getPath());
                    break;
                }
                case ALL_FILE_SD: {
                    Analytics.trackEvent("StorageAnalysis", "SD");
                    intent = new Intent(v.getContext(), AllFileActivity.class)
                            .putExtra("initPath", category.getPath());
                    break;
                }
                case DUPLICATE_FILE: {
                    Analytics.trackEvent("StorageAnalysis", "DuplicateFiles");
                    intent = new Intent(v.getContext(), DuplicateActivity.class);
                    break;
                }
                case LARGE_FILE: {
                    Analytics.trackEvent("StorageAnalysis", "LargeFiles");
                    // SortedActivity receives its listing type as an int extra, and the app
                    // manager entry also sets isFromAnalyze.
                    intent = new Intent(v.getContext(), SortedActivity.class).putExtra("type", 12);
                    break;
                }
                case APP_MANAGER: {
                    Analytics.trackEvent("StorageAnalysis", "APPManager");
                    intent = new Intent(v.getContext(), SortedActivity.class)
                            .putExtra("type", 6)
                            .putExtra("isFromAnalyze", true);
                    break;
                }
                default:
                    break;
            }
        }
        // The adapter itself is passed so the static helper can reach the fragment.
        launchCacheClear(intent, tag, this);
    }

    /** 广告流程结束后打开目标页面；没有目标页面的缓存分类在 Android 11 及以上请求清理应用缓存。 */
    private static void launchCacheClear(
            @Nullable Intent intent, Object tag, StorageCategoryAdapter carrier) {
        AdManager.getInstance().showAndRun(carrier.fragment.getActivity(), () -> {
            if (intent != null) {
                carrier.fragment.startActivity(intent);
                return;
            }
            // A null type also returns here.
            if (StorageCategory.CategoryType.CACHE_FILE != ((StorageCategory) tag).getType()) {
                return;
            }
            // SDK 30 is Android 11, so below it a cache category tap does nothing.
            if (Build.VERSION.SDK_INT >= 30) {
                Analytics.trackEvent("StorageAnalysis", "CacheFiles");
                // The request is started through the fragment's clean launcher rather than through
                // startActivity.
                carrier.fragment.getCleanLauncher().launch(
                        new Intent("android.os.storage.action.CLEAR_APP_CACHE"));
            }
        });
    }

    /**
     * Adapter for one category's sub items. As an inner class, each instance also holds a
     * reference to the enclosing StorageCategoryAdapter, and it keeps its own fragment for Glide.
     */
    public final class StorageItemAdapter extends BaseListAdapter<StorageCategory.StorageSubItem> {

        private final AnalyzeFragment fragment;

        public StorageItemAdapter(@NonNull AnalyzeFragment fragment) {
            this.fragment = fragment;
        }

        @Override public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            final StorageCategory.StorageSubItem item = getItem(position);
            final ImageView imageView = holder.findImageView(R.id.sub_icon);
            // 隐藏文件的图标半透明显示
            if (item.getType() == StorageCategory.CategoryType.ALL_FILE
                    && CommonUtils.hasHiddenPathSegment(item.getName())) {
                imageView.setAlpha(0.5f);
            } else {
                imageView.setAlpha(1f);
            }
            // An icon resource of -1 hides the icon, 0 loads a thumbnail from the item's path, and
            // any other value is used as a drawable resource.
            if (item.getIconRes() == -1) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                if (item.getIconRes() == 0) {
                    final String iconTag = item.getPath();
                    loadIcon(iconTag, imageView);
                } else {
                    imageView.setImageResource(item.getIconRes());
                }
            }
            holder.findTextView(R.id.sub_name).setText(item.getName());
            // 仅在有路径且需要显示时显示路径行
            if (TextUtils.isEmpty(item.getPath()) || !item.isPathVisible()) {
                holder.findTextView(R.id.sub_path).setVisibility(View.GONE);
            } else {
                holder.findTextView(R.id.sub_path).setVisibility(View.VISIBLE);
                holder.findTextView(R.id.sub_path).setText(item.getPath());
            }
            // Sizes of 0 or below hide the size text.
            if (item.getSize() > 0) {
                holder.findTextView(R.id.sub_size).setVisibility(View.VISIBLE);
                holder.findTextView(R.id.sub_size).setText(FileUtil.formatFileSize(item.getSize()));
            } else {
                holder.findTextView(R.id.sub_size).setVisibility(View.GONE);
            }
            // Only the progress layout contains sub_progress. The fraction is scaled to a percent
            // and rounded, so 0.456 shows as 46.
            if (getItemViewType(position) == 1) {
                // 有进度值：显示水平进度条
                final ProgressBar progressBar = holder.getView(R.id.sub_progress);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(MathKt.roundToInt(item.getProgress() * 100f));
            }
        }

        /**
         * Picks a loader by the path's file type. Video, audio, image and APK paths go through
         * Glide with a matching placeholder and 4 dp corners, and anything else gets a static icon
         * chosen by file type. A null path leaves whatever image the view already had.
         */
        private void loadIcon(String iconTag, ImageView imageView) {
            if (iconTag != null) {
                final DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                final int radius = DimenUtils.dpToPx(4.0f);
                // Video and audio paths load through their model objects, while images load from
                // the path string itself.
                if (FileUtil.isVideo(iconTag)) {
                    Glide.with(fragment)
                            .load(new AppIconModel(iconTag))
                            .placeholder(R.drawable.ic_thumb_video)
                            .error(R.drawable.ic_thumb_video)
                            .transform(new FitCenter(), new RoundedCorners(radius))
                            .transition(DrawableTransitionOptions.withCrossFade(options))
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                } else if (FileUtil.isAudio(iconTag)) {
                    Glide.with(fragment)
                            .load(new ApkIconModel(iconTag))
                            .placeholder(R.drawable.ic_thumb_audio)
                            .transform(new FitCenter(), new RoundedCorners(radius))
                            .transition(DrawableTransitionOptions.withCrossFade(options))
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                } else if (FileUtil.isImage(iconTag)) {
                    Glide.with(fragment)
                            .load(iconTag)
                            .placeholder(R.drawable.ic_thumb_image)
                            .transform(new FitCenter(), new RoundedCorners(radius))
                            .transition(DrawableTransitionOptions.withCrossFade(options))
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                } else if (FileUtil.isApk(iconTag)) {
                    // APK icons are center-cropped while the other types are fit-centered before
                    // rounding.
                    Glide.with(fragment)
                            .load(new ApkThumbnailModel(iconTag))
                            .placeholder(R.drawable.ic_thumb_apk)
                            .transform(new CenterCrop(), new RoundedCorners(radius))
                            .transition(DrawableTransitionOptions.withCrossFade(options))
                            .skipMemoryCache(false)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(imageView);
                } else {
                    imageView.setImageResource(FileUtil.getFileIconRes(iconTag));
                }
            }
        }

        @NonNull
        @Override public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1, returned by getItemViewType, selects the layout with a progress bar.
            if (viewType == 1) {
                return new ItemViewHolder(LayoutInflater
                        .from(parent.getContext()).inflate(R.layout.item_storage_sub_progress, parent, false));
            } else {
                return new ItemViewHolder(LayoutInflater
                        .from(parent.getContext()).inflate(R.layout.item_storage_sub, parent, false));
            }
        }

        @Override public int getItemViewType(int position) {
            // Any progress above 0 switches the row to the progress layout, while 0 or below keeps
            // the default type 0.
            if (getItem(position).getProgress() > 0f) {
                // 有进度值：使用带进度条的布局
                return 1;
            }
            return super.getItemViewType(position);
        }
    }
}
