/*
 * Retrofit declarations for branch lookups, each returning an RxJava Observable. Two methods call
 * the same branch path: one sends coordinates plus a free-form query map, and the other sends
 * coordinates with a single branch_id.
 */
package com.es.CEdev.api;

import com.es.CEdev.models.branch.BranchListResponse;
import com.es.CEdev.models.branch.BranchResponse;

import java.util.HashMap;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface BranchApi {

    @GET("/api/v1.1/branch")
    rx.Observable<BranchListResponse> getBranches(@Query("latitude") double latitude, @Query("longitude") double longitude, @QueryMap HashMap<String, Object> map);

    @GET("/api/v1.1/branch/{branch_id}")
    rx.Observable<BranchResponse> getBranch(@Path("branch_id") String branchId);

    /**
     * Same path as getBranches, but it sends a branch_id query alongside the coordinates instead
     * of a map of extra parameters.
     */
    @GET("/api/v1.1/branch")
    rx.Observable<BranchListResponse> getBranchesNearLocation(@Query("branch_id") String branchId, @Query("latitude") double latitude, @Query("longitude") double longitude);
}
