/*
 * An EditText with autofill turned off whose input connection turns two deletes that have nothing
 * to remove into real key events. When the IME asks to delete one character before the cursor at
 * position 0, or one character after the cursor at the end of the text, the wrapper sends a DEL or
 * FORWARD_DEL down/up pair instead. Key listeners therefore see the press even though there is no
 * text to delete. Every other delete passes through to the wrapped connection unchanged.
 */
package filemanger.manager.iostudio.manager.func.doc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;

import androidx.appcompat.widget.AppCompatEditText;

public class TextEditorEditText extends AppCompatEditText {

    public TextEditorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getAutofillType() {
        // AUTOFILL_TYPE_NONE tells autofill services the content is not fillable.
        return AUTOFILL_TYPE_NONE;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // mutable is true, so the wrapped target can later be replaced with setTarget.
        return new KeyAwareInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    class KeyAwareInputConnection extends InputConnectionWrapper {
        public KeyAwareInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // getSelectionStart and length belong to the enclosing EditText, not to the
            // connection. The key-up is sent only if the key-down returned true, and the return
            // value reports whether both were sent.
            if (beforeLength == 1 && afterLength == 0 && getSelectionStart() == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            if (beforeLength == 0 && afterLength == 1 && getSelectionStart() == length()) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FORWARD_DEL))
                        && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_FORWARD_DEL));
            }
            // fallback to defaults
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
