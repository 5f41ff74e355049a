/*
 * Builds process-wide state once, when the app process starts: a static handle to itself, a
 * Handler on the main thread, a Retrofit more-apps client wrapped in the repository, and the
 * registration of the battery charge receiver. Other code reaches these through getInstance(),
 * which returns null until onCreate has run, so no caller may use it earlier.
 */
package com.obralix.fast.charger;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;
import com.ftsooht.chargerfast.R;
import com.obralix.fast.charger.data.moreapps.AppsRemoteSourceImp;
import com.obralix.fast.charger.data.moreapps.MoreAppsRepository;
import com.obralix.fast.charger.data.remote.api.ApiService;
import com.obralix.fast.charger.receivers.BatteryChargeStateReceiver;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    private Handler handler;
    private MoreAppsRepository moreAppsRepository;

    public static BaseApplication getInstance() {
        return instance;
    }

    public Handler getHandler() {
        return handler;
    }

    public MoreAppsRepository getMoreAppsRepository() {
        return moreAppsRepository;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        // Lets ActivityUtils know the open activities.
        Utils.init(this);
        // Retrofit needs the base URL from the string resource to end in a slash, or build()
        // throws; the Gson converter turns the JSON reply into MoreApps.
        ApiService service = new Retrofit.Builder()
                .baseUrl(getString(R.string.more_apps_base_url))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
        moreAppsRepository = new MoreAppsRepository(new AppsRemoteSourceImp(service), service);
        BatteryChargeStateReceiver.register(this);
    }
}
