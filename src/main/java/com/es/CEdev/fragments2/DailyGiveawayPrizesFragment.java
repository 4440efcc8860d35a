/*
 * Shows one daily giveaway prize chosen by date, with its name, date, winner, sponsor, image and
 * shop link. onCreate reads the DailyGiveawayPrizes argument and gets a DailyGiveawayController,
 * and onCreateView picks today's prize through findPrizeForDate and binds it. Tapping the date row
 * rebuilds dateOptions from every prize's API date and lists them in a MaterialDialog. A selection
 * goes back through the same controller before the views are bound again. The host activity must
 * implement ResponseListener and is sent this fragment's name on resume and pause.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.enums.Region;
import com.es.CEdev.controller.DailyGiveawayController;
import com.es.CEdev.models.giveaway.DailyGiveawayPrize;
import com.es.CEdev.models.giveaway.DailyGiveawayPrizesResponse.DailyGiveawayPrizes;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.AppServiceLocator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows one prize at a time. The date picker switches currentPrize among prizes.prizes, and
 * bindViews redraws every field.
 */
public class DailyGiveawayPrizesFragment extends BaseFragment {

    private ResponseListener screenListener;
    private Context context;
    private Typeface typeface;
    private Typeface boldTypeface;
    private GlideImageLoader imageLoader;
    private View rootView;
    private TextView prizeName;
    private LinearLayout dateSelect;
    private TextView dateText;
    private TextView winnerText;
    private TextView sponsorName;
    private TextView sponsorDesc;
    private TextView shopLink;
    private ImageView prizeImage;
    private DailyGiveawayPrizes prizes;
    private DailyGiveawayPrize currentPrize;
    private ArrayList<DateOption> dateOptions;
    private DailyGiveawayController prizeScheduler;


    /**
     * Opens the sponsor's shop page for the current region in WebViewActivity; when the URL fails
     * URLUtil.isValidUrl, for example an empty string, the tap does nothing.
     */
    private View.OnClickListener shopLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent webViewIntent = new Intent(context, WebViewActivity.class);
            String shopUrl = getShopUrl();

            if (URLUtil.isValidUrl(shopUrl)) {
                webViewIntent.putExtra("urlString", shopUrl);
                webViewIntent.putExtra("source", "Form_Claims");
                context.startActivity(webViewIntent);
            }
        }
    };

    /**
     * dateOptions is rebuilt on every tap, so a clicked position always indexes the list that was
     * just shown; the chosen option's Calendar, not its label, is passed to findPrizeForDate.
     */
    private View.OnClickListener dateSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            loadDateOptions();

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.claim_form_general_date_hint)
                    .items(dateOptions)
                    .negativeText(R.string.button_cancel)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                            currentPrize = prizeScheduler.findPrizeForDate(prizes.prizes, dateOptions.get(position).calendar);
                            bindViews();
                        }
                    }).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The cast throws ClassCastException at creation if the host activity does not implement
        // ResponseListener.
        screenListener = (ResponseListener) getActivity();
        prizeScheduler = AppServiceLocator.getInstance().getInventoryService(getActivity());
        typeface = RobotoTypefaces.getRegular(context);
        boldTypeface = RobotoTypefaces.getBold(context);
        imageLoader = new GlideImageLoader(context);
        // Arguments must carry "dailyGiveawayPrizes", because onCreateView dereferences
        // prizes.prizes without a null check.
        prizes = getArguments() != null ? (DailyGiveawayPrizes) getArguments().get("dailyGiveawayPrizes") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The current Calendar picks the prize shown on first display.
        currentPrize = prizeScheduler.findPrizeForDate(prizes.prizes, Calendar.getInstance());
        bindViews();
        return rootView;
    }

    /**
     * Looks each view up again on every call, so it can run repeatedly after a new date is picked;
     * currentPrize and the text fields it reads must be non-null.
     */
    private void bindViews() {
        prizeName = (TextView) rootView.findViewById(R.id.daily_giveaway_card_prize_name);
        prizeName.setTypeface(typeface);
        prizeName.setText(currentPrize.title + " " + currentPrize.subtitle);

        dateSelect = (LinearLayout) rootView.findViewById(R.id.daily_giveaway_prizes_date_select);
        TextView dateSelectText = (TextView) rootView.findViewById(R.id.daily_giveaway_prizes_date_select_tv);
        dateSelectText.setTypeface(typeface);
        dateSelect.setOnClickListener(dateSelectListener);

        dateText = (TextView) rootView.findViewById(R.id.daily_giveaway_prizes_date_tv);
        dateText.setTypeface(typeface);
        dateText.setText(formatApiDate(currentPrize.date));

        winnerText = (TextView) rootView.findViewById(R.id.daily_giveaway_prizes_winner_tv);
        winnerText.setTypeface(typeface);
        // An empty winner leaves the line blank instead of showing the label alone.
        winnerText.setText(currentPrize.winner.isEmpty() ? "" :
                getResources().getString(R.string.daily_giveaway_winner) + " " + currentPrize.winner);

        sponsorName = (TextView) rootView.findViewById(R.id.daily_giveaway_sponsor_name);
        sponsorName.setTypeface(boldTypeface);
        sponsorName.setText(currentPrize.sponsorName);

        sponsorDesc = (TextView) rootView.findViewById(R.id.daily_giveaway_card_sponsor_desc);
        sponsorDesc.setTypeface(typeface);
        sponsorDesc.setText(currentPrize.sponsorDescription);

        shopLink = (TextView) rootView.findViewById(R.id.daily_giveaway_card_sponsor_shop_link);
        shopLink.setTypeface(typeface);
        // The sponsor name, upper-cased, fills the format placeholder of the shop-link string
        // resource.
        shopLink.setText(String.format(getResources().getString(R.string.daily_giveaway_shop_sponsor), currentPrize.sponsorName.toUpperCase()));
        shopLink.setVisibility(View.VISIBLE);
        shopLink.setOnClickListener(shopLinkListener);

        prizeImage = (ImageView) rootView.findViewById(R.id.daily_giveaway_card_prize_img);
        // Image paths without the image server base URL get it prepended
        String imageUrl = currentPrize.image;
        // The check lower-cases only the image path and prefixes the base only when it is absent.
        // A bare file name becomes base plus name, while a full catalog URL is kept as is. The
        // load is skipped if the result is not a valid URL.
        if (!imageUrl.toLowerCase().contains("http://images.example/is/image/catalog/")) {
            imageUrl = "http://images.example/is/image/catalog/" + currentPrize.image;
        }
        if (URLUtil.isValidUrl(imageUrl)) {
            imageLoader.loadUrl(context, imageUrl, prizeImage);
        }
    }

    /**
     * Parses the API timestamp and returns its display form; a string that does not match the
     * pattern yields "" after the stack trace is printed. 'T' and 'Z' are quoted literals, so the
     * time is read in the formatter's default time zone.
     */
    private String formatApiDate(String date) {
        String formattedDate = "";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", AppUtils.getLocale(context));
            formattedDate = formatDisplayDate(sdf.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /**
     * Formats as weekday, month and day, then appends an English ordinal chosen from the trailing
     * digits; because the pattern ends with the day, endsWith sees the day number.
     */
    private String formatDisplayDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMMM d", AppUtils.getLocale(context));
        String formattedDate = sdf.format(date);

        // 11, 12 and 13 must be tested before the single-digit checks. "March 12" would otherwise
        // end in "2" and become "12nd"; here it gets "th", while "March 22" gets "nd" and "March
        // 21" gets "st".
        if (formattedDate.endsWith("11") || formattedDate.endsWith("12") || formattedDate.endsWith("13")) {
            formattedDate += "th";
        } else if (formattedDate.endsWith("1")) {
            formattedDate += "st";
        } else if (formattedDate.endsWith("2")) {
            formattedDate += "nd";
        } else if (formattedDate.endsWith("3")) {
            formattedDate += "rd";
        } else {
            formattedDate += "th";
        }

        return formattedDate;
    }

    /**
     * Builds one DateOption per prize in prizes.prizes order, pairing the display label with a
     * Calendar set to the parsed time. A ParseException ends the loop and keeps only the options
     * parsed before the bad date, so the picker can list fewer entries than there are prizes.
     */
    private void loadDateOptions() {
        dateOptions = new ArrayList<DateOption>();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", AppUtils.getLocale(context));

            for (DailyGiveawayPrize prize : prizes.prizes) {
                Date prizeDate = sdf.parse(prize.date);
                Calendar prizeDateCal = Calendar.getInstance();
                prizeDateCal.setTime(prizeDate);

                dateOptions.add(new DateOption(formatDisplayDate(prizeDate), prizeDateCal));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares AppConfig.region case-insensitively against each Region name in turn; any region
     * not listed falls back to the CE link.
     */
    private String getShopUrl() {
        if (AppConfig.region.equalsIgnoreCase(Region.CE.toString())) {
            return currentPrize.shopLinks.ceUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.BK.toString())) {
            return currentPrize.shopLinks.bkUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.GM.toString())) {
            return currentPrize.shopLinks.gmUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.ECM.toString())) {
            return currentPrize.shopLinks.ecmUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.FCS.toString())) {
            return currentPrize.shopLinks.fcsUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.HC.toString())) {
            return currentPrize.shopLinks.hcUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.HM.toString())) {
            return currentPrize.shopLinks.hmUrl;
        } else {
            return currentPrize.shopLinks.ceUrl;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this fragment's name to the host's resolveColor each time the fragment returns to
        // the foreground.
        screenListener.resolveColor("DailyGiveawayPrizesFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        screenListener.onFailure("DailyGiveawayPrizesFragment");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.daily_giveaway_prizes_fragment;
    }

    /**
     * Picker entry whose toString returns label, the text the list shows, while calendar is what a
     * selection hands to findPrizeForDate.
     */
    class DateOption {
        public String label;
        public Calendar calendar;

        public DateOption(String label, Calendar calendar) {
            this.label = label;
            this.calendar = calendar;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
