/*
 * Turns Retrofit's callback API into a CompletableFuture: the call is enqueued, so fetchMoreApps
 * returns at once, and one of the two callbacks later completes the future.
 */
package com.obralix.fast.charger.data.moreapps;

import com.obralix.fast.charger.data.models.MoreApps;
import com.obralix.fast.charger.data.remote.api.ApiService;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class AppsRemoteSourceImp implements AppsRemoteSource {
    private final ApiService service;

    public AppsRemoteSourceImp(ApiService service) {
        this.service = service;
    }

    @Override
    public CompletableFuture<MoreApps> fetchMoreApps(Map<String, String> params) {
        CompletableFuture<MoreApps> result = new CompletableFuture<>();
        service.getMoreApps(params).enqueue(new Callback<MoreApps>() {
            @Override
            public void onResponse(Call<MoreApps> call, Response<MoreApps> response) {
                // A reply outside 200 to 299 fails the future too, with an HttpException that
                // keeps the response and its status code.
                if (response.isSuccessful()) {
                    result.complete(response.body());
                } else {
                    result.completeExceptionally(new HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<MoreApps> call, Throwable t) {
                // Network or conversion errors; get() on the future then throws ExecutionException
                // wrapping t.
                result.completeExceptionally(t);
            }
        });
        return result;
    }
}
