/*
 * Fetches bitmaps through the activity's LoaderManager, answering first from MemoryBitmapCache or
 * the activity's bitmapFileStore and otherwise starting a BitmapLoader that posts params to the
 * configured image URL. Each started loader's id is recorded with its request type and a per-type
 * file path. When the loader finishes, onLoadFinished hands off to deliverBitmap, which destroys
 * the loader, looks up those entries, stores the bitmap in both caches and passes it to the
 * ImageCallback. setCallback must run before loadImage, and loadImage also sets the activity whose
 * file store deliverBitmap writes to, while map loads from loadFromUrl skip the caches entirely.
 */
package jp.gartador.deucehair.network.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.bitmapcache.MemoryBitmapCache;
import jp.gartador.deucehair.data.AppConfig;

import org.apache.commons.lang.math.NumberUtils;

public class ImageLoader implements LoaderManager.LoaderCallbacks {

    private String tag="PalletImageData";

    private Context context;
    /**
     * Read only when onCreateLoader builds a BitmapLoader, so it affects loaders created after it
     * is set.
     */
    public boolean useCache;

    private ImageCallback callback;
    /**
     * Image loader ids start at 20000, away from NetworkClient's 10000 range. The counter is
     * shared by every ImageLoader, because they all use the activity's one LoaderManager and two
     * live loaders with the same id would hand one caller's image to the other.
     */
    private static int requestId=20000;
    private HashMap<Integer,String> pendingUrls=new HashMap<>();
    /**
     * Loader id to request type, or "request_map" for loadFromUrl; entries stay after delivery and
     * a reused id overwrites its entry.
     */
    private HashMap<Integer,String> requestTypes=new HashMap<>();
    /**
     * Filled only by loadImage, so map loaders look up null here and skip the thumbnail step.
     */
    private HashMap<Integer,String> cachePaths=new HashMap<>();

    private BitmapLoader currentLoader;
    private LoaderManager loaderManager;
    private RootActivityImpl activity;

    public ImageLoader(Context context){
        this.context=context;
        context.getResources();
    }

    /**
     * If a loader with loaderID is still alive, initLoader reuses it and the new url in args is
     * ignored.
     */
    public void loadFromUrl(FragmentActivity activity,String url,int loaderID){
        activity.getResources();

        Bundle args=new Bundle();
        args.putString("url",url);
        // The caller's id names this map loader; the shared loadImage counter is left as it is.
        loaderManager=activity.getSupportLoaderManager();
        activity.getSupportLoaderManager().initLoader(loaderID,args,this);
        requestTypes.put(loaderID,"request_map");
    }

    public void deliverBitmap(Loader<Bitmap> loader, Bitmap result){
        int loder_id=loader.getId();
        // Destroyed first so a later initLoader with the same id builds a fresh loader with new
        // args instead of reusing this one.
        loaderManager.destroyLoader(loder_id);

        // With no callback the bitmap is dropped and neither cache is written.
        if(callback==null){
            return;
        }

        String requestType=requestTypes.get(loder_id);

        String cacheFilePath=cachePaths.get(loder_id);
        if(requestType.equals("request_map")) {
            callback.onImageLoaded(result,requestType);
        }else {
            // The finished loader tells whether its reply was the maintenance XML.
            if(((BitmapLoader) loader).isMaintenance){
                callback.onImageLoaded(null,"maintenance");
                return;
            }

            Bitmap resultThumbImage=null;
            if(cacheFilePath!=null){
                // A file at the cached path is decoded and then deleted, so it serves as a
                // fallback only once.
                File cacheFile=new File(cacheFilePath);
                if(cacheFile.exists()){
                    BitmapFactory.Options options=new BitmapFactory.Options();
                    // The cached thumbnail is decoded in full into resultThumbImage.
                    options.inJustDecodeBounds=false;
                    File file=cacheFile;
                    options.inDensity=context.getResources().getDisplayMetrics().densityDpi;
                    options.inScaled=true;
                    options.inSampleSize=1;
                    resultThumbImage=BitmapFactory.decodeFile(cacheFilePath,options);
                    file.delete();
                }
            }
            // The network bitmap wins over the file fallback; either is cached under requestType,
            // so a later loadImage without check is answered without a loader.
            if(result!=null){
                MemoryBitmapCache.put(requestType, result);
                try {
                    // A failed save is only logged; the memory cache still holds the bitmap for
                    // this process.
                    activity.bitmapFileStore.save(requestType,result);
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }
            }else if(resultThumbImage!=null){
                MemoryBitmapCache.put(requestType, resultThumbImage);
                try {
                    activity.bitmapFileStore.save(requestType,resultThumbImage);
                }catch (FileNotFoundException e){
                }
            }
            ImageCallback cb=this.callback;
            // If both the network result and the fallback are null, the callback still fires, with
            // a null bitmap.
            if(result==null){
                cb.onImageLoaded(resultThumbImage,requestType);
            }else{
                cb.onImageLoaded(result,requestType);
            }
        }
    }

    public void setCallback(ImageCallback callback){
        this.callback=callback;
    }

    public boolean loadImage(FragmentActivity activity, String postParams, String requestType) {
        return loadImage(activity, postParams, requestType, false);
    }
    /**
     * check=true skips both caches and always starts a network load; returns true when answered
     * from cache or a loader was started, false when the activity or callback is null or
     * postParams is empty.
     */
    public boolean loadImage(FragmentActivity activity, String postParams, String requestType,boolean check) {
        // Kept for deliverBitmap, which saves through this activity's bitmapFileStore.
        this.activity = (RootActivityImpl) activity;
        if(activity == null){
            return false;
        }
        if(callback==null){
            return false;
        }
        if(!check) {
            try {
                // Memory cache first, then the file store; a NullPointerException in either is
                // logged and the method falls through to a network load.
                if (MemoryBitmapCache.contains(requestType)) {
                    Bitmap bitmap = MemoryBitmapCache.getBitmap(requestType);
                    callback.onImageLoaded(bitmap, requestType);
                    return true;
                }
                if (this.activity.bitmapFileStore.load(requestType) != null) {
                    Bitmap bitmap = this.activity.bitmapFileStore.load(requestType);
                    callback.onImageLoaded(bitmap, requestType);
                    return true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
            context.getResources();
        String baseUrl = AppConfig.getInstance().getBaseUrl();
        baseUrl = baseUrl + AppConfig.getInstance().getImageRequest();
        // Checked after the cache lookups, so a cached image is returned even with empty params.
        if(postParams==null||postParams.isEmpty()){
            return false;
        }
        context.getResources();
        String cacheBasePath=AppConfig.getInstance().getPrefKey();
        // For example, prefKey "p" and type "12" give filesDir + "/p/12".
        cacheBasePath=context.getApplicationContext().getFilesDir() + "/"+cacheBasePath+"/";
        cacheBasePath=cacheBasePath+requestType;
        Bundle args=new Bundle();
        args.putString("url",baseUrl);
        args.putString("params",postParams);
        // positive whole-number request types offset the loader id by their own value
        if (requestType.equals("StampPlus") || !NumberUtils.isDigits(requestType) || NumberUtils.toInt(requestType) <= 0) {
            // For example, with the counter at 20000, "abc", "0", "-3" and "StampPlus" each make
            // it 20001, while "5" makes it 20005.
            requestId ++;
        } else {
            requestId += Integer.valueOf(requestType);
        }
        loaderManager =activity.getSupportLoaderManager();
        // The type and path are recorded under the id just passed to initLoader, where
        // deliverBitmap later looks them up.
        activity.getSupportLoaderManager().initLoader(requestId,args,this);
        requestTypes.put(requestId,requestType);
        cachePaths.put(requestId,cacheBasePath);
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        Loader<Bitmap> ret=null;

        if(args==null){
            return ret;
        }

        String url = args.getString("url");

        context.getResources();
        String userId = AppConfig.getInstance().getUserId();
        String userPass = AppConfig.getInstance().getUserPass();



        // Map loads carry no "params" key, so their BitmapLoader gets an empty string.
        String params="";
        if(args.containsKey("params")) {
            params = args.getString("params");
        }

        ret = new BitmapLoader(context, url, params,userId,userPass,useCache);
        currentLoader =(BitmapLoader)ret;
        return ret;
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        // The LoaderManager result is cast to Bitmap, matching what onCreateLoader builds.
        deliverBitmap(loader,(Bitmap) result);
    }

    /**
     * requestType is the cache key, "request_map" for map loads, or "maintenance" with a null
     * bitmap.
     */
    public interface ImageCallback{
        public void onImageLoaded(Bitmap result,String requestType);
    }
}
