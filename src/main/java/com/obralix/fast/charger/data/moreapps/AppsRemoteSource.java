/*
 * Fetches the more-apps list for the given query parameters as a future that completes later.
 */
package com.obralix.fast.charger.data.moreapps;

import com.obralix.fast.charger.data.models.MoreApps;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface AppsRemoteSource {
    CompletableFuture<MoreApps> fetchMoreApps(Map<String, String> params);
}
