/*
 * Shows a single-choice AlertDialog that lists the attached spinner's adapter items and moves the
 * spinner's selection to the tapped row. The title and spinner are set by setTitle and setSpinner
 * before the dialog is shown. The title can instead come from the "title" argument.
 */
package jp.gartador.deucehair.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.DialogFragment;

/**
 * The picker dialog of a DialogSpinner: lists the spinner adapter's items under the title and
 * selects the picked one on the spinner.
 */
public class SpinnerDialogFragment extends DialogFragment {
    private String title;
    private DialogSpinner spinner;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSpinner(DialogSpinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A title set through setTitle wins, and the argument is read only when none was set.
        if (title == null && getArguments() != null) {
            title = getArguments().getString("title");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // Without a spinner (after a re-creation) the dialog shows no items.
        CharSequence[] items = new CharSequence[0];
        int checked = -1;
        if (spinner != null) {
            SpinnerAdapter adapter = spinner.getAdapter();
            int count = adapter != null ? adapter.getCount() : 0;
            // Each item becomes its String.valueOf text, so a null item shows as "null" and a
            // missing adapter gives an empty list.
            items = new CharSequence[count];
            for (int i = 0; i < count; i++) {
                items[i] = String.valueOf(adapter.getItem(i));
            }
            // The spinner's current selection is pre-checked, and -1 leaves no row checked.
            checked = spinner.getSelectedItemPosition();
        }
        builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (spinner != null) {
                    // The selection is applied before dismissing, so the spinner already shows the
                    // pick when the dialog closes.
                    spinner.setSelection(which);
                }
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
