/*
 * Adapts TextWatcher to hooks that also receive the watched EditText. Each of the three callbacks
 * forwards its arguments to a matching on-method with an empty body, which subclasses override to
 * react.
 */
package jp.gartador.deucehair.common.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class EditTextWatcher implements TextWatcher {

    private EditText editText;
    private Context context;

    public EditTextWatcher(Context context, EditText editText) {
        this.editText = editText;
        this.context = context;

    }

    public void afterTextChanged(Editable s) {
        onAfterText(editText, s);
    }

    /**
     * v is always the EditText given to the constructor, so attach each watcher to that one
     * EditText only.
     */
    public void onAfterText(View v, Editable s) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        onBeforeText(editText, s, start, count, after);
    }

    public void onBeforeText(View v, CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChange(editText, s, start, before, count);
    }

    public void onTextChange(View v, CharSequence s, int start, int before, int count) {

    }

}
