/*
 * Shows the available crop sizes as a horizontal list with apply and cancel buttons, and passes
 * the chosen size to the host context. onAttach picks up the host's CropHost and CropSizeListener
 * roles, onCreateView inflates and keeps the layout, and onViewCreated wires the buttons and the
 * list into it. A tap on a list item marks it selected in the adapter and sends its width and
 * height to the size listener. The buttons confirm or cancel the fragment through CropHost under
 * the tag FragmentCropType.
 */
package ui.crop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import files.fileexplorer.filemanager.R;

import fragment.AppFragment;

import callback.CropHost;

import com.torsavia.screenrecorder.edit.crop.CropSizeListener;

import model.CropType;

import adapter.CropTypeAdapter;

import decoration.ItemSpacingDecoration;

import listener.RecyclerItemClickListener;

public class CropFragment extends AppFragment implements View.OnClickListener {

    private Context context;
    private View rootView;
    private ImageView applyButton;
    private ImageView cancelButton;

    private CropTypeAdapter adapter;
    private CropHost cropHost;
    private CropSizeListener cropEditor;

    public static CropFragment newInstance() {
        Bundle args = new Bundle();
        CropFragment fragment = new CropFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void setupExtras() {

    }

    private void setupViews() {

        applyButton = (ImageView) rootView.findViewById(R.id.hr);
        cancelButton = (ImageView) rootView.findViewById(R.id.i0);
        applyButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        listModeTypes();
    }

    private void listModeTypes() {

        // The click listener below captures this list, so item positions map straight to the same
        // CropType objects the adapter shows.
        List<CropType> arrayList = CropType.getCropTypes(getContext());

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.xf);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(context));
        this.adapter = new CropTypeAdapter(arrayList);
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        // the listener registers itself on the RecyclerView
        new RecyclerItemClickListener(recyclerView) {

            @Override
            public void onItemClick(MotionEvent motionEvent, RecyclerView.ViewHolder holder, int pos) {
                // A tap outside any item arrives with no holder or with position -1
                // (RecyclerView.NO_POSITION).
                if (holder == null || pos == -1)
                    return;
                CropType cropType = arrayList.get(pos);
                if (cropType == null)
                    return;
                if (CropFragment.this.adapter != null)
                    CropFragment.this.adapter.setSelectedId(cropType.getId());
                // cropEditor stays null when the host does not implement CropSizeListener, and the
                // tap then only changes the selection shown.
                if (CropFragment.this.cropEditor != null)
                    CropFragment.this.cropEditor.onSizeChanged(cropType.getWidth(), cropType.getHeight());
            }
        };

    }

    private void onDone() {

    }

    /**
     * setupViews looks up views in rootView, so it relies on onCreateView having stored the inflated layout
     * first.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        setupExtras();
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.hr) {
            // cropHost is null when the host context is not a CropHost, and the click then only
            // runs onDone.
            if (this.cropHost != null)
                this.cropHost.confirmFragment("FragmentCropType");
            onDone();
        } else if (vid == R.id.i0) {
            if (this.cropHost != null) {
                this.cropHost.cancelFragment("FragmentCropType");
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the item decoration and layout manager built in listModeTypes, which runs after
        // attach.
        this.context = context;
        if (context instanceof CropHost) {
            this.cropHost = (CropHost) context;
        }
        if (context instanceof CropSizeListener) {
            this.cropEditor = (CropSizeListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        this.rootView = inflater.inflate(R.layout.d8, container, false);
        return rootView;
    }


}
