package com.es.CEdev.api;

import com.es.CEdev.models.giveaway.BonusEntryRequest;
import com.es.CEdev.models.giveaway.BonusEntryResponse;
import com.es.CEdev.models.giveaway.DailyGiveawayPrizesResponse;
import com.es.CEdev.models.giveaway.DailyGiveawayProfile;
import com.es.CEdev.models.giveaway.DropdownOptionsResponse;
import com.es.CEdev.models.giveaway.LeaderboardResponse;
import com.es.CEdev.models.giveaway.ProfileResponse;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * service_provider=DG and include_all_prizes=true are fixed in the paths. Query parameters passed
 * in are appended after them.
 */
public interface ContractorAssistApi {
	/**
	 * Get the contractor profile for the
	 * DG service provider.
	 */
	@GET("/apps/contractor_assist/v1/profile?service_provider=DG")
	rx.Observable<DropdownOptionsResponse> getContractorProfile();

	/**
	 * Endpoint to get the user info of a particular user
	 *
	 * @param userId user id
	 */
	@GET("/apps/contractor_assist/v1/userinfo/{user_id}")
	rx.Observable<ProfileResponse> getUserInfo(@Path("user_id") String userId, @Query("app_id") String app_id);

	/**
	 * Endpoint to update the user info
	 *
	 * @param previewDate  optional preview date
	 */
	@PUT("/apps/contractor_assist/v1/userinfo/")
	rx.Observable<ProfileResponse> updateUserInfo(@Query("preview_date") String previewDate, @Body DailyGiveawayProfile model);

	/**
	 * Endpoint to get the leaderboard
	 */
	@GET("/apps/contractor_assist/v1/game/leaderboard")
	rx.Observable<LeaderboardResponse> getLeaderboard(@Query("top") Integer top, @Query("preview_date") String previewDate);

	/**
	 * Endpoint to get the prize list
	 */
	@GET("/apps/contractor_assist/v1/prize?include_all_prizes=true")
	rx.Observable<DailyGiveawayPrizesResponse> getPrizes();

	/**
	 * Endpoint to post a bonus entry
	 */
	@POST("/apps/contractor_assist/v1/bonus_entry")
	rx.Observable<BonusEntryResponse> postBonusEntry(@Body BonusEntryRequest body);
}
