/*
 * Sets up the process-wide Universal Image Loader once, when the application is created. It builds
 * default display options and a loader configuration with memory and disk caches, then initializes
 * the singleton, so every later image request uses these settings.
 */
package th.brivonix.shopicc;

import android.app.Application;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ShopiccApplication extends  Application {


    @Override
    public void onCreate() {
        super.onCreate();
        ASLog.v("HMusicGreenApplication", "onCreate # ENTER...");

        // Loaded images are cached in memory and on disk, and decoding downsamples by an integer
        // factor. A stub image shows while loading, and the launcher icon shows for an empty URI
        // or a failed load. ARGB_8888 costs 4 bytes per pixel.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showStubImage(R.drawable.default_img_item)
                .showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
        File cacheDir = StorageUtils.getCacheDirectory(this);

        // Loader threads run at priority 5 - 2 = 3, and the memory cache is capped at 2 * 1024 *
        // 1024 = 2,097,152 bytes. The disk cache has no size limit, and files are named by MD5 of
        // the URI. Only one size per image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())

                .threadPriority(Thread.NORM_PRIORITY - 2)
                .memoryCacheSize(2 * 1024 * 1024)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheExtraOptions(480, 300, Bitmap.CompressFormat.PNG, 75, null)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .imageDownloader(new BaseImageDownloader(getApplicationContext()) {
                    // This hook only delegates to the base class, so URIs of other schemes load as
                    // in the default downloader.
                    @Override
                    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
                        return super.getStreamFromOtherSource(imageUri, extra);
                    }
                })
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Init must run before any ImageLoader use. Application.onCreate runs before any activity
        // starts.
        ImageLoader.getInstance().init(config);
        ASLog.v("HMusicGreenApplication", "onCreate # EXIT...");
    }
}
