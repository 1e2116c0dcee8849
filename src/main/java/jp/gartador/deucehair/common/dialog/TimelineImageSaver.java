/*
 * Shows a two-button dialog for saving a timeline bitmap and writes the chosen image to the
 * device's shared image store. The save button calls saveToGallery. saveToGallery picks PNG or
 * JPEG by whether the bitmap has alpha, then finds a free numbered title by querying the store
 * through containsImageTitle. It then inserts a new entry and streams the compressed bitmap into
 * it. The activity given to the constructor must be a RootActivityImpl, since sizing, the content
 * resolver and the error alert come from it.
 */
package jp.gartador.deucehair.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class TimelineImageSaver {
    RootActivityImpl rootActivity;
    Activity activity;
    public TimelineImageSaver(Activity activity) {
        this.activity = activity;
        rootActivity = (RootActivityImpl)activity;
    }

    /**
     * Scans the TITLE column of every external image and returns true as soon as one title
     * contains the given text. Because it matches substrings, "timeline_img_0001" also matches
     * "timeline_img_0001.png". The cursor is closed in the finally block even when the column
     * lookup throws.
     */
    static public boolean containsImageTitle(Activity activity, String title) {
        boolean found = false;
        ArrayList<String> al = new ArrayList<>();
        //データ保存フォルダのユーリ（外部ストレージ）
        Uri contentUri  = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        //データ保存フォルダの列指定（imageのタイトルが格納されている）
        String[] columnsLeft = { MediaStore.Images.Media.TITLE };
        //保存フォルダからデータベースとして必要な情報を所得
        Cursor cursor = activity.getContentResolver().query(contentUri, columnsLeft,null,null,null);
        //列タイトルの場所を示す変数
        int index = 0;
        //columnsLeft[0]のタイトル、列位置を引数にして、セル情報をゲット
        try {
        index = cursor.getColumnIndexOrThrow(columnsLeft[0]);

        //テーブルを一行ごとに呼び出す
        while (cursor.moveToNext()){
            //現在カーソルが参照しているセル情報の場所を取得
            String value = cursor.getString(index);

            al.add(value);

            if( value.contains(title) ) {
                found = true;
                break;
            }
        }
        } finally {
            cursor.close();
        }

        return found == true;
    }
    public void showSaveDialog(Bitmap bitmap){
        final Bitmap _bitmap = bitmap;
        // The horizontal view scale times the scale factor; both button offsets below are
        // multiples of it.
        float scale = rootActivity.getScaleX() * rootActivity.scaleFactor;
        // Popup window
        final Dialog dialog = new Dialog(rootActivity);

        View view = rootActivity.getLayoutInflater().inflate(R.layout.custom_dialog_timeline, null);
        dialog.setContentView(view);

        // A transparent window background means only the inflated layout is drawn, without the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
        // Outer touch close not possible
        dialog.setCancelable(false);

        //  -----------------------------------------------------------
        //  イメージ保存ボタン
        //  -----------------------------------------------------------
        Button btn1 = (Button) view.findViewById(R.id.btn_save_image);
        // The save button spans 98% of screen width and 8.5% of screen height, with its top 740
        // scaled pixels down.
        RelativeLayout.LayoutParams btnParams1 = new  RelativeLayout.LayoutParams((int)(rootActivity.getScreenWidth() * 0.98), (int)(rootActivity.getScreenHeight() * 0.085));

        int marginTop = (int)( ( 740 * scale ) );


        btnParams1.setMargins(0, marginTop, 0, (int)(scale*0.03) );
        btn1.setGravity(Gravity.CENTER);
        btn1.setLayoutParams(btnParams1);
        //ボタンを押すと、ダイアログを閉じて画像を保存
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog first, then saves; any write error is reported by
                // saveToGallery with its own alert.
                dialog.dismiss();

                saveToGallery(_bitmap);
            }
        });
        //  -----------------------------------------------------------
        //  キャンセルボタン
        //  -----------------------------------------------------------
        Button btn2 = (Button) view.findViewById(R.id.btn_cancel);
        RelativeLayout.LayoutParams btnParams2 = new  RelativeLayout.LayoutParams((int)(rootActivity.getScreenWidth() * 0.98), (int)(rootActivity.getScreenHeight() * 0.08));
        // The cancel button sits 774 scaled pixels plus 8% of screen height down. At scale 1 on a
        // 1920-pixel-high screen that is 774+153 = 927.
        marginTop = (int)( 774 * scale ) + (int)( rootActivity.getScreenHeight() * 0.08 );

        btnParams2.setMargins(0, marginTop, 0, (int)(scale*0.03) );
        btn2.setGravity(Gravity.CENTER);
        btn2.setLayoutParams(btnParams2);
        //ボタンを押すと、ダイアログを閉じる
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        //  -----------------------------------------------------------
        //  背景色処理
        //  -----------------------------------------------------------
        // 背景に角丸と色を設定
        GradientDrawable btngradientDrawable = new GradientDrawable();
        btngradientDrawable.setShape(GradientDrawable.RECTANGLE);
        btngradientDrawable.setCornerRadius(10);
        btngradientDrawable.setColor(Color.WHITE);

        // Both buttons share one white drawable with 10-pixel rounded corners.
        btn1.setBackgroundDrawable(btngradientDrawable);
        btn2.setBackgroundDrawable(btngradientDrawable);

        dialog.show();
    }
    public void saveToGallery(Bitmap bitmap){
        ContentValues values = new ContentValues();
        String extension;
        //saveする画像がpngかjpgを選択
        if( bitmap.hasAlpha() ) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            extension = ".png";
        }
        else {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            extension = ".jpg";
        }
        String imageName = "timeline_img_0001";
        //名前が重複する場合の処理
        int nameIndex = 1;
        //スマフォ内の全画像と比べてimageNameが重複するかチェック
        while( containsImageTitle(activity, imageName) ) {
            //有重複の場合、重複ナンバーの頭に０を付けるか付けないか
            nameIndex++;
            if(nameIndex >= 2 && nameIndex <= 9)
                imageName = "timeline_img_000"+nameIndex;
            else if(nameIndex >= 10 && nameIndex <= 99)
                imageName = "timeline_img_00"+nameIndex;
            else if(nameIndex >= 100 && nameIndex <= 999)
                imageName = "timeline_img_0"+nameIndex;
            else if(nameIndex > 999)
                imageName = "timeline_img_"+nameIndex;
        }

        //画像のタイトル属性を付ける（拡張子付き）
        values.put(MediaStore.Images.Media.TITLE, imageName + extension);
        //ファイルの名前を付ける
        values.put(MediaStore.Images.Media.DISPLAY_NAME, imageName);

        //画像保存先の指定（外部ストレージ）
        Uri url = rootActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
        //保存先に描く（bitmapを保存）
        if ( bitmap != null ){
            // Get the file output stream.
            OutputStream outputStream = null;
            try {

                // The stream is closed after the write so the image is flushed to the store.
                outputStream = rootActivity.getContentResolver().openOutputStream(url);
                // Write the compressed bitmap at the destination specified by uri.
                //保存先とbitmapを渡して、写真を保存
                if( extension.equals(".png") )
                    bitmap.compress(Bitmap.CompressFormat.PNG,0, outputStream);
                else
                    bitmap.compress(Bitmap.CompressFormat.JPEG,100,outputStream);
                outputStream.close();

            } catch (IOException e) {
                e.printStackTrace();
                rootActivity.getContentResolver().delete(url, null, null);
                rootActivity.showAlert(rootActivity.getString(R.string.dialog_confirm_title),
                        rootActivity.getString(R.string.dialog_timeline_error), rootActivity.getString(R.string.dialog_button_close));
            } finally {
                // Also closes the stream on the paths where the explicit close above was not
                // reached.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

    }
}
