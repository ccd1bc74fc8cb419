/*
 * Forwards each text change in one EditText to a callback, passing that EditText along with its
 * full new text, so a single callback can tell several fields apart.
 */
package com.valronor.elseviercp.text;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextWatcher implements TextWatcher {

    private final EditText           editText;
    private final TextChangeCallback callback;

    public EditTextWatcher(EditText editText, TextChangeCallback callback) {
        this.editText = editText;
        this.callback = callback;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires while the change happens and sends the whole current text rather than only the
        // changed range.
        callback.onValueChanged(editText, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    public interface TextChangeCallback {
        void onValueChanged(EditText editText, String newText);
    }
}
