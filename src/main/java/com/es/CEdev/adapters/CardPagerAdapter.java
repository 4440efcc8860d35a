/*
 * Shows a pager of banner cards and builds one fragment for each entry in cards. The fragment
 * class is chosen from the card's cardType string, and each fragment gets its data as Bundle
 * arguments. The three daily-giveaway card types take their image from giveawayData, picked by the
 * current night mode, along with an empty uri and the giveawayData parcelable. Any other type
 * becomes a billboard image fragment that carries the banner's own image, link and sizing fields.
 * FragmentStatePagerAdapter calls getItem only when a page needs a fresh fragment.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.es.CEdev.fragments.BillboardImageFragment;
import com.es.CEdev.fragments.DailyGiveawayComingSoonFragment;
import com.es.CEdev.fragments.DailyGiveawayPrizeFragment;
import com.es.CEdev.fragments.DailyGiveawayStatisticFragment;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.models.banner.Banner;
import com.es.CEdev.utils.NightModeUtils;

import java.util.List;

public class CardPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * The list is held by reference and getCount reads its size directly, so a change to the list
     * shows up in the pager only after the pager is told that its data changed.
     */
    public List<Banner> cards;
    private Context context;
    private LandingType landingPageType;

    public CardPagerAdapter(Context context, FragmentManager fragmentManager, List<Banner> cards, LandingType landingPageType) {
        super(fragmentManager);
        this.context = context;
        this.cards = cards;
        this.landingPageType = landingPageType;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Fragment getItem(int position) {
        // cardType is compared with equals on the card's value, so a null cardType throws here
        // instead of falling through to the billboard branch.
        if(cards.get(position).cardType.equals("dg_statistics_card")){
            DailyGiveawayStatisticFragment painFragment = new DailyGiveawayStatisticFragment();
            Bundle painBundle = new Bundle();
            painBundle.putString("image", cards.get(position).giveawayData.pickImage(NightModeUtils.isNightMode(context)));
            painBundle.putString("uri", "");
            // The statistics fragment reads the giveaway data under its own key, while the
            // coming-soon and prize fragments both use "daily_giveaway_data".
            painBundle.putParcelable("dg_statistics_card", cards.get(position).giveawayData);
            painFragment.setArguments(painBundle);
            return painFragment;
        }else if(cards.get(position).cardType.equals("dg_coming_soon_card")){
            DailyGiveawayComingSoonFragment painFragment = new DailyGiveawayComingSoonFragment();
            Bundle painBundle = new Bundle();
            painBundle.putString("image", cards.get(position).giveawayData.pickImage(NightModeUtils.isNightMode(context)));
            painBundle.putString("uri", "");
            painBundle.putParcelable("daily_giveaway_data", cards.get(position).giveawayData);
            painFragment.setArguments(painBundle);
            return painFragment;
        }else if(cards.get(position).cardType.equals("dg_prize_card")){
            DailyGiveawayPrizeFragment painFragment = new DailyGiveawayPrizeFragment();
            Bundle painBundle = new Bundle();
            painBundle.putString("image", cards.get(position).giveawayData.pickImage(NightModeUtils.isNightMode(context)));
            painBundle.putString("uri", "");
            painBundle.putParcelable("daily_giveaway_data", cards.get(position).giveawayData);
            // Only the prize card is told which landing page it sits on; the enum goes in as a
            // Serializable.
            painBundle.putSerializable("landingPageType", this.landingPageType);
            painFragment.setArguments(painBundle);
            return painFragment;
        }else {
            // Any unrecognised cardType lands here, and giveawayData is not read for it.
            BillboardImageFragment painFragment = new BillboardImageFragment();
            Bundle painBundle = new Bundle();
            painBundle.putString("image", cards.get(position).getImage(NightModeUtils.isNightMode(context)));
            painBundle.putString("uri", cards.get(position).uri);
            painBundle.putInt("height", cards.get(position).height);
            painBundle.putInt("aspectWidth", cards.get(position).aspectWidth);
            painBundle.putInt("aspectHeight", cards.get(position).aspectHeight);
            painBundle.putBoolean("isBrowserTargeted", cards.get(position).isBrowserTargeted);
            painFragment.setArguments(painBundle);
            return painFragment;
        }
    }
}
