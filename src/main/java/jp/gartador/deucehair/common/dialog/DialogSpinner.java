/*
 * Replaces the spinner's own dropdown with a SpinnerDialogFragment that opens on each tap, and
 * passes every setSelection call to a second listener even when the position stays the same. The
 * title and the cancel flag must be set before the tap, because performClick reads them each time
 * it builds the dialog.
 */
package jp.gartador.deucehair.common.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

public class DialogSpinner extends Spinner {
    private Context context;

    //アイテムが選択されたときのリスナー
    OnItemSelectedListener itemSelectedListener;

    //ダイアログ用変数
    SpinnerDialogFragment dialog;
    private String title = "メニュー設定";          //ダイアログタイトル
    private boolean cancelable = true;              //ダイアログをキャンセル可能か

    public DialogSpinner(Context context) {
        super(context);
        this.context = context;
    }

    //スピナーをタッチしたときに動作
    @Override
    public boolean performClick() {
        // A new fragment is built on every tap, so changes to the title or the cancel flag show on
        // the next open. The cast requires the context to be a FragmentActivity.
        Bundle args = new Bundle();
        args.putString("title", title);
        dialog = new SpinnerDialogFragment();
        dialog.setArguments(args);
        dialog.setTitle(title);
        dialog.setSpinner(this);
        dialog.setCancelable(cancelable);
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "spinner");
        return true;
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            OnItemSelectedListener listener) {
        itemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (itemSelectedListener != null) {
            // Parent and view are null and id is 0, so this listener can rely only on position.
            itemSelectedListener.onItemSelected(null, null, position, 0);
        }
    }
    public void set_title(String title){
        this.title = title;
    }
    public void set_cancelable(boolean flag){
        this.cancelable = flag;
    }
}
