/*
 * Shows a centred dialog with an image, a line of text and two buttons, and routes button clicks
 * to a MultiOptionDialog.ActionListener. The constructor inflates the layout and wires the
 * buttons. setImageResource, setText and setListener each return the dialog so they can be chained
 * after construction.
 */
package app.dialog2;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.dialog.SizedDialog;

import app.util.DimenUtils;
import app.util.DlgUtils;

import files.fileexplorer.filemanager.R;

public final class ImageDialog extends SizedDialog implements View.OnClickListener {

    private TextView textView;
    private ImageView imageView;
    /**
     * Only its positive and negative callbacks are used here. With no listener set, either button
     * just dismisses the dialog.
     */
    private MultiOptionDialog.ActionListener listener;

    public ImageDialog(Context context) {
        super(context, -2, R.style.u8);
        setGravity(Gravity.CENTER);
        setHorizontalMargin(DimenUtils.dpToPx(24.0F));

        // The layout must contain tp and w6, or the listener calls below throw; ze and oc are
        // instead null-checked by the setters.
        View view = LayoutInflater.from(context).inflate(R.layout.ck, null);
        this.setContentView(view);

        ((TextView) view.findViewById(R.id.tp)).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.w6)).setOnClickListener(this);

        this.textView = view.findViewById(R.id.ze);
        this.imageView = view.findViewById(R.id.oc);
    }

    public final ImageDialog setImageResource(int resId) {
        ImageView image = this.imageView;
        if (image != null) {
            image.setImageResource(resId);
        }

        return this;
    }

    @Override
    public void onClick(View v) {
        Integer id = v != null ? v.getId() : null;
        // w6 is routed to onPositiveClick and tp to onNegativeClick; any other id, or a null view,
        // does nothing.
        if (id == null || id != R.id.w6) {
            if (id != null && id == R.id.tp) {
                MultiOptionDialog.ActionListener listener = this.listener;
                if (listener != null) {
                    listener.onNegativeClick((SizedDialog) this);
                } else {
                    DlgUtils.instance.dismiss(this);
                }
            }
        } else {
            MultiOptionDialog.ActionListener listener = this.listener;
            if (listener != null) {
                listener.onPositiveClick((SizedDialog) this);
            } else {
                DlgUtils.instance.dismiss(this);
            }
        }
    }

    public final ImageDialog setText(CharSequence text) {
        TextView label = this.textView;
        if (label != null) {
            label.setText(text);
        }

        return this;
    }

    public final ImageDialog setListener(MultiOptionDialog.ActionListener listener) {
        this.listener = listener;
        return this;
    }
}
