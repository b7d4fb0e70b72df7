package com.brasazo.play.videoplayer.music;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.a.a.b.a.g;
import com.a.a.b.c.c;
import com.a.a.b.c_2;
import com.a.a.b.d_2;
import com.a.a.b.e_2;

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
        MultiDex.install(base);
    }

    private void initApp() {
        initImageLoader();
    }

    public void initImageLoader() {
        c_2 imageLoaderOptions = new c_2.a_2()
                .a(new c(200))
                .d(false)
                .b(false)
                .d();

        e_2.a_2 config = new e_2.a_2(this);
        config.b(3);
        config.a();
        config.a(g.LIFO);
        config.a(imageLoaderOptions);
        d_2.a().a(config.c());

    }

}
