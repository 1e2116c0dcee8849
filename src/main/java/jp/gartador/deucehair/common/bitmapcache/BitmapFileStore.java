/*
 * Stores bitmaps as image files in a subdirectory of the app's internal files directory, named
 * after the configured preference key. The constructor works out that directory and creates it if
 * needed, and load and save both find a file inside it through resolvePath. save writes PNG for
 * bitmaps with alpha and JPEG otherwise.
 */
package jp.gartador.deucehair.common.bitmapcache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.gartador.deucehair.data.AppConfig;

public class BitmapFileStore {

    private Context context ;

    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private int quality = 100;

    private File directory ;
    private String directoryPath ;

    public BitmapFileStore(Context context) {
        this.context = context;
        context.getResources();
        String prefKey = AppConfig.getInstance().getPrefKey();
        // mkdir creates only the last level of this path, so it relies on the files directory
        // already existing.
        directoryPath =  context.getApplicationContext().getFilesDir() + "/" + prefKey + "/";
        directory = new File(directoryPath);
        if(!directory.exists()) directory.mkdir();
    }

    /**
     * getAbsolutePath drops the trailing slash kept in directoryPath, so the name is joined with
     * exactly one separator.
     */
    public static String resolvePath(File directory, String name) {
        return directory.getAbsolutePath() + File.separator + name;
    }

    /**
     * Returns null when the file is absent; decodeFile also yields null when the file cannot be
     * decoded.
     */
    public Bitmap load(String filename) {
        String path = resolvePath(directory, filename);
        File file = new File(path);
        if(file.exists()) {
            return BitmapFactory.decodeFile(path);
        }
        return null;
    }

    public void save(String filename, Bitmap bitmap) throws FileNotFoundException {
        // The format field is overwritten on every call, so the previous save never decides the
        // format of the next one.
        if (bitmap.hasAlpha()) {
            format = Bitmap.CompressFormat.PNG;
        }
        else {
            format = Bitmap.CompressFormat.JPEG;
        }
        String path = resolvePath(directory, filename);
        // An unopenable path throws FileNotFoundException here, before anything is written.
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(path), 1024);
        bitmap.compress(format, quality, stream);
        // If close fails, the partly written file is deleted and the IOException is wrapped as its
        // cause, so callers handle a single exception type.
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            new File(path).delete();
            FileNotFoundException failure = new FileNotFoundException(path);
            failure.initCause(e);
            throw failure;
        }
    }

}
