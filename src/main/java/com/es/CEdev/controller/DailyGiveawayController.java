/*
 * Wraps the giveaway endpoints of ContractorAssistApi in methods that return nothing and instead
 * publish their outcome on a pair of PublishSubjects, one for results and one for errors. Each
 * network method builds its own OkHttpClient with a logging interceptor and the shared
 * ServerErrorInterceptor, creates the service for AppConfig.baseUrl, runs the call on a new thread
 * and delivers callbacks on the Android main thread. PublishSubject does not replay, so a caller
 * must subscribe to the relevant subject before invoking the method or it misses the emission.
 * Reading or saving the stored profile and matching a prize to a day are synchronous and make no
 * request.
 */
package com.es.CEdev.controller;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.es.CEdev.api.ContractorAssistApi;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.giveaway.BonusEntryRequest;
import com.es.CEdev.models.giveaway.BonusEntryResponse;
import com.es.CEdev.models.giveaway.DailyGiveawayPrize;
import com.es.CEdev.models.giveaway.DailyGiveawayPrizesResponse;
import com.es.CEdev.models.giveaway.DailyGiveawayProfile;
import com.es.CEdev.models.giveaway.DropdownOptionsResponse;
import com.es.CEdev.models.giveaway.LeaderboardResponse;
import com.es.CEdev.models.giveaway.ProfileResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class DailyGiveawayController {
    /**
     * Each subject is shared by every call of its method, so a subscriber sees the outcome of all
     * requests made through this instance. The error subjects in this group receive only
     * e.getMessage(), not the exception.
     */
    public rx.subjects.PublishSubject<Object> submitProfileResult = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> submitProfileError = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> profileLoaded = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> profileError = rx.subjects.PublishSubject.create();
    /**
     * Receives just the first element of the prize list returned by getPrizes, never the whole
     * list.
     */
    public rx.subjects.PublishSubject<DailyGiveawayPrizesResponse.DailyGiveawayPrizes> prizeLoaded = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> prizeError = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Object> dropdownOptionsError = rx.subjects.PublishSubject.create();
    /**
     * Emits response.options from getDropdownOptions rather than the full response object.
     */
    public rx.subjects.PublishSubject<Object> dropdownOptionsLoaded = rx.subjects.PublishSubject.create();

    /**
     * These four subjects are created in the constructor rather than at declaration. Their error
     * subjects receive the Throwable itself, so subscribers can inspect its type.
     */
    public rx.subjects.PublishSubject<BonusEntryResponse> bonusEntryResult;
    public rx.subjects.PublishSubject<Object> bonusEntryError;

    public rx.subjects.PublishSubject<LeaderboardResponse> leaderboardLoaded;
    public rx.subjects.PublishSubject<Object> leaderboardError;

    public Logger logger;
    public ContractorAssistController preferenceStore;
    /**
     * Session manager from the service locator; getStoredProfile reads the giveaway profile from
     * it and saveProfile writes to it, both keyed by the stored context.
     */
    public AppPreferences profileStore;
    /**
     * One ServerErrorInterceptor, built from the context, is added to every OkHttpClient this
     * controller creates.
     */
    public ServerErrorInterceptor authInterceptor;
    private Context context;

    /**
     * Resolves its collaborators from AppServiceLocator once, so the locator must be able to
     * supply them at construction time. The context is kept for preferences, the locale lookup and
     * the debuggable-flag check.
     */
    public DailyGiveawayController(Context context) {
        this.context = context;
        this.authInterceptor = new ServerErrorInterceptor(context);
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        this.preferenceStore = AppServiceLocator.getInstance().getGiftService(context);
        this.profileStore = AppServiceLocator.getInstance().getSessionManager();

        this.bonusEntryResult = rx.subjects.PublishSubject.create();
        this.bonusEntryError = rx.subjects.PublishSubject.create();
        this.leaderboardLoaded = rx.subjects.PublishSubject.create();
        this.leaderboardError = rx.subjects.PublishSubject.create();
    }

    /**
     * Synchronous read from the session manager; no network request is made.
     */
    public DailyGiveawayProfile getStoredProfile() {
        return this.profileStore.getGiveawayProfile(this.context);
    }

    public void saveProfile(DailyGiveawayProfile profile) {
        this.profileStore.saveGiveawayProfile(context, profile);
    }

    /**
     * Chooses BODY logging, which prints full request and response bodies, only when
     * FLAG_DEBUGGABLE is set in the app's ApplicationInfo. Otherwise it returns NONE and nothing
     * is logged by this interceptor.
     */
    private HttpLoggingInterceptor.Level httpLogLevel() {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
    }

    /**
     * Sends the profile through updateUserInfo together with the stored preview date. The
     * ProfileResponse goes to submitProfileResult, and a failure puts its message on
     * submitProfileError.
     */
    public void submitProfile(DailyGiveawayProfile profile) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(httpLogLevel());
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        // A nickname that is empty or only whitespace is sent as null. This changes the caller's
        // profile object in place, and nickname must not be null or trim() throws before any
        // request is made.
        if (profile.nickname.trim().isEmpty()) {
            profile.nickname = null;
        }

        String date = AppServiceLocator.getInstance().getSessionManager().getPreviewDate(context);
        // A preview date made only of whitespace becomes null, so the request carries no date
        // value. getPreviewDate must not return null here.
        date = date.trim().isEmpty() ? null : date;

        // A new client and service are built per call, so nothing is cached between requests.
        ContractorAssistApi infoService = ApiClientFactory.createService(ContractorAssistApi.class, AppConfig.baseUrl, httpClient);
        infoService.updateUserInfo(date, profile)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("DailyGiveawayController", 'v', "onCompleted/submitProfile");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("DailyGiveawayController", 'v', "onError/submitProfile");
                        // Only the message is forwarded, so subscribers cannot see the exception
                        // type or the HTTP status.
                        submitProfileError.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        // The raw Subscriber receives Object, so this cast routes each item to the
                        // typed overload below. A response of another type would throw
                        // ClassCastException here.
                        onNext((ProfileResponse) o);
                    }

                    // An overload, not an override; it is reached only through the bridge above.
                    public void onNext(ProfileResponse profileResponse) {
                        logger.log("DailyGiveawayController", 'v', "onSuccess/submitProfile");
                        submitProfileResult.onNext(profileResponse);
                    }
                });
    }

    /**
     * Requests options through getContractorProfile and emits the options list on
     * dropdownOptionsLoaded. Errors send their message to dropdownOptionsError.
     */
    public void getDropdownOptions() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(httpLogLevel());
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ContractorAssistApi infoService = ApiClientFactory.createService(ContractorAssistApi.class, AppConfig.baseUrl, httpClient);
        infoService.getContractorProfile()
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("DailyGiveawayController", 'v', "onCompleted/getDropdownOptions");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("DailyGiveawayController", 'v', "onError/getDropdownOptions");
                        dropdownOptionsError.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((DropdownOptionsResponse) o);
                    }

                    public void onNext(DropdownOptionsResponse response) {
                        logger.log("DailyGiveawayController", 'v', "onSuccess/getDropdownOptions");
                        dropdownOptionsLoaded.onNext(response.options);
                    }
                });
    }

    /**
     * Passes uid and token straight to getUserInfo. Only the nested profile field of the
     * ProfileResponse is emitted on profileLoaded.
     */
    public void getProfile(String uid, String token) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(httpLogLevel());
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ContractorAssistApi infoService = ApiClientFactory.createService(ContractorAssistApi.class, AppConfig.baseUrl, httpClient);
        infoService.getUserInfo(uid, token)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("DailyGiveawayController", 'v', "onCompleted/getProfile");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("DailyGiveawayController", 'v', "onError/getProfile");
                        profileError.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((ProfileResponse) o);
                    }

                    public void onNext(ProfileResponse response) {
                        logger.log("DailyGiveawayController", 'v', "onSuccess/getProfile");
                        profileLoaded.onNext(response.profile);
                    }
                });
    }

    /**
     * Fetches the prize list and emits only its first prize on prizeLoaded. An empty list produces
     * neither prizeLoaded nor prizeError, so a subscriber waiting on either receives nothing.
     */
    public void getPrize() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(httpLogLevel());
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ContractorAssistApi infoService = ApiClientFactory.createService(ContractorAssistApi.class, AppConfig.baseUrl, httpClient);
        infoService.getPrizes()
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("DailyGiveawayController", 'v', "onCompleted/getPrize");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("DailyGiveawayController", 'v', "onError/getPrize");
                        prizeError.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((DailyGiveawayPrizesResponse) o);
                    }

                    public void onNext(DailyGiveawayPrizesResponse response) {
                        logger.log("DailyGiveawayController", 'v', "onSuccess/getPrize");
                        // The size check guards get(0) against an empty list.
                        if (response.prizes.size() > 0) {
                            prizeLoaded.onNext(response.prizes.get(0));
                        }
                    }
                });
    }

    /**
     * Returns the first prize whose date falls on the same day as the given Calendar, as judged by
     * AppUtils.isSameDay. It returns null when the list is empty or no prize matches, and an
     * unparseable date only skips that one prize.
     */
    public DailyGiveawayPrize findPrizeForDate(List<DailyGiveawayPrize> prizes, Calendar date) {
        // The quoted 'Z' is matched as a literal letter, so no zone offset is read from the string
        // and the time is parsed in the formatter's default zone. For example, a value ending in
        // T23:30:00.000Z is read as 23:30 device time, and that decides which day it matches.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", AppUtils.getLocale(context));
        for (DailyGiveawayPrize prize : prizes) {
            try {
                Date drawDate = dateFormat.parse(prize.date);
                // A new Calendar per prize holds the parsed instant in the default zone so it can
                // be compared day by day.
                Calendar localDate = Calendar.getInstance();
                localDate.setTime(drawDate);

                if (AppUtils.isSameDay(date, localDate)) {
                    return prize;
                }
            } catch (ParseException e) {
                // The failure is only printed and the loop moves on to the next prize.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Posts a BonusEntryRequest with the entry id, and with the option only when option is
     * non-empty. An empty option leaves the request field at its default. option must not be null.
     */
    public void submitBonusEntryRequest(String entryId, String option) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(httpLogLevel());
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ContractorAssistApi infoService = ApiClientFactory.createService(ContractorAssistApi.class, AppConfig.baseUrl, httpClient);
        BonusEntryRequest entryRequest = new BonusEntryRequest();
        entryRequest.entryId = entryId;
        if (!option.isEmpty()) {
            entryRequest.option = option;
        }
        infoService.postBonusEntry(entryRequest)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("DailyGiveawayController", 'v', "onComplete/submitBonusEntryRequest");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors here are logged at level 'e' with the extra true argument, unlike
                        // the 'v' logging above, and the whole Throwable is forwarded.
                        logger.log("DailyGiveawayController", 'e', e.getMessage(), true);
                        bonusEntryError.onNext(e);

                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((BonusEntryResponse) o);
                    }

                    public void onNext(BonusEntryResponse response) {
                        logger.log("DailyGiveawayController", 'v', "onSuccess/submitBonusEntryRequest");
                        bonusEntryResult.onNext(response);
                    }
                });
    }

    /**
     * Requests the leaderboard for the given id and period and emits the full LeaderboardResponse
     * on leaderboardLoaded. Errors go to leaderboardError as Throwables.
     */
    public void getLeaderBoardParticipants(Integer id, String period) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(httpLogLevel());
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ContractorAssistApi infoService = ApiClientFactory.createService(ContractorAssistApi.class, AppConfig.baseUrl, httpClient);

        infoService.getLeaderboard(id, period)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("DailyGiveawayController", 'v', "onComplete/getLeaderBoardParticipantsRequest");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("DailyGiveawayController", 'e', e.getMessage(), true);
                        // The Throwable, not just its message, reaches subscribers, as with
                        // bonusEntryError.
                        leaderboardError.onNext(e);

                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((LeaderboardResponse) o);
                    }

                    public void onNext(LeaderboardResponse response) {
                        logger.log("DailyGiveawayController", 'v', "onSuccess/getLeaderBoardParticipantsRequest");
                        leaderboardLoaded.onNext(response);
                    }
                });
    }
}
