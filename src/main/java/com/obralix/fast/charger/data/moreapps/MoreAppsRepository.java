/*
 * Builds a fresh request-parameter map holding an app_id entry and passes it to the remote source,
 * returning that source's asynchronous MoreApps result unchanged.
 */
package com.obralix.fast.charger.data.moreapps;

import com.obralix.fast.charger.data.models.MoreApps;
import com.obralix.fast.charger.data.remote.api.ApiService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class MoreAppsRepository {
    private AppsRemoteSource source;
    private ApiService service;

    public MoreAppsRepository(AppsRemoteSource source, ApiService service) {
        this.source = source;
        this.service = service;
    }

    public CompletableFuture<MoreApps> getMoreApps() {
        // A new map is built for every call, so parameters from one request never carry over into
        // the next.
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_APP_ID");
        return source.fetchMoreApps(params);
    }
}
