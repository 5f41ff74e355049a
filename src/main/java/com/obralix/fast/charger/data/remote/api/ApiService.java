/*
 * Retrofit call for GET more_apps, resolved against the base URL; each map entry is sent as a
 * query parameter.
 */
package com.obralix.fast.charger.data.remote.api;

import com.obralix.fast.charger.data.models.MoreApps;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

public interface ApiService {
    @GET("more_apps")
    Call<MoreApps> getMoreApps(@QueryMap Map<String, String> params);
}
