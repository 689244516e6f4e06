/*
 * Shows or clears an error on a Material TextInputLayout, and when it shows one it lifts the
 * layout's error text view up by 3 dp.
 */
package app.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import files.fileexplorer.filemanager.R;

public final class InputErrorHelper {

  public static final void setErrorWithMargin(TextInputLayout textInputLayout, String str) {
    // A null message disables the error and returns before any margin change.
    if (str == null) {
      if (textInputLayout != null) {
        textInputLayout.setErrorEnabled(false);
      }
      return;
    }
    if (textInputLayout != null) {
      textInputLayout.setError(str);
    }
    TextView textView = (textInputLayout == null) ? null : (TextView) textInputLayout.findViewById(R.id.a3u);
    ViewGroup.LayoutParams layoutParams = (textView == null) ? null : textView.getLayoutParams();
    // instanceof is false for null, so a missing view or params of another type leave the margin
    // as it is; the negative margin takes effect only once setLayoutParams is called.
    if (layoutParams instanceof FrameLayout.LayoutParams) {
      ((FrameLayout.LayoutParams) layoutParams).topMargin = -DimenUtils.dpToPx(3.0f);
      textView.setLayoutParams(layoutParams);
    }
  }
}
