package com.obralix.fast.charger.data.moreapps;

import async.core.AsyncResult;

import com.obralix.fast.charger.data.models.MoreApps;

import java.util.Map;

public interface AppsRemoteSource {
    AsyncResult<MoreApps> fetchMoreApps(Map<String, String> params);
}
