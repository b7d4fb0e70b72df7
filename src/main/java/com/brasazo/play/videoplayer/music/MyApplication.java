/*
 * Installs MultiDex as soon as the base context is attached, then configures the process-wide
 * Universal Image Loader singleton once in onCreate. The platform calls attachBaseContext before
 * onCreate, so MultiDex is in place before initApp runs. Any later
 * ImageLoader.getInstance().loadImage call, such as the one in AlbumAdapter, depends on this
 * initialization having run first.
 */
package com.brasazo.play.videoplayer.music;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class MyApplication extends Application {
    public static final String PRO_PACKAGE_NAME = "com.brasazo.play.videoplayer.music.pro";
    public static final boolean DEBUG = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes outside the primary
        // dex can be loaded during startup.
        MultiDex.install(base);
    }

    private void initApp() {
        initImageLoader();
    }

    public void initImageLoader() {
        // These options fade each image in over 200 ms and cache nothing on disk or in memory, so
        // every request decodes its image again.
        DisplayImageOptions imageLoaderOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(200))
                .cacheOnDisk(false)
                .cacheInMemory(false)
                .build();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        config.threadPriority(3);
        config.denyCacheImageMultipleSizesInMemory();
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.defaultDisplayImageOptions(imageLoaderOptions);
        // These options become the defaults for any request made without its own options,
        // including AlbumAdapter's loadImage call.
        ImageLoader.getInstance().init(config.build());

    }

}
