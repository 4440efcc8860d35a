/*
 * Builds a branch list in which a preferred-branch row sits above one row per branch, and lets the
 * screen switch between browsing and picking a branch. Every getView call inflates a fresh row,
 * and each live row subscribes to radioToggleSubject. setRadioSelected feeds that subject, so one
 * call redraws the radios of all rows that are alive. Tapping the preferred row's change link
 * flips selectionMode and announces the new mode on clickEvents. Tapping the preferred row itself
 * either opens branch details or cancels selection. Branch data and formatting come from
 * branchStore, the cart service found through AppServiceLocator.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adapter position 0 is always the preferred-branch row, and adapter position n shows
 * branches.get(n - 1). The radio state is shared by every row still shown through
 * radioToggleSubject.
 */
public class BranchLookupAdapter extends ArrayAdapter<Branch>{
    /**
     * Decides whether branch rows start with an empty radio visible; the constructor also derives
     * the starting selectionMode from it.
     */
    private boolean showRadioButtons = false;
    // 256: tapping the preferred branch opens its details; 512: a branch is being selected
    private int selectionMode;
    private ArrayList<Branch> branches;
    private int itemLayoutId;
    /**
     * Emits 512 when the change link starts selection and 256 when it cancels it; code outside the
     * adapter subscribes to react.
     */
    public rx.subjects.PublishSubject clickEvents;
    private Context context;
    private Typeface typeface;
    private LayoutInflater inflater;
    private Logger logger;
    /**
     * Supplies the saved branch, branch name normalization, and the distance and hours text for
     * every row.
     */
    public BranchInformationController branchStore;
    /**
     * Set by bindPreferredBranch only when a branch is saved. The preferred row's click handler
     * sends it to the details screen, so it keeps its last value, or null, until that row is
     * bound.
     */
    public Branch selectedBranch;

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a row created after
     * setRadioSelected shows the current radio state at once. Until the first onNext, new rows
     * keep the look their layout and bind code give them.
     */
    private rx.subjects.BehaviorSubject<Boolean> radioToggleSubject;

    public BranchLookupAdapter(Context context, int resLayoutId, List<Branch> objects, boolean showRadioButtons) {
        super(context, resLayoutId, objects);
        this.context = context;
        this.itemLayoutId = resLayoutId;
        // The cast requires the caller to pass an ArrayList; any other List type fails here with
        // ClassCastException.
        this.branches = (ArrayList<Branch>) objects;
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        this.showRadioButtons = showRadioButtons;
        rx.subjects.BehaviorSubject.create();
        this.radioToggleSubject = rx.subjects.BehaviorSubject.create();
        this.branchStore = AppServiceLocator.getInstance().getCartService(context);
        this.clickEvents = rx.subjects.PublishSubject.create();
        this.typeface = RobotoTypefaces.getRegular(context);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With radios shown the adapter starts in mode 512, otherwise in 256, the same values
        // setRadioSelected sets for true and false.
        if(!showRadioButtons) {
            selectionMode = 256;
        } else {
            selectionMode = 512;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // No view is reused, because both paths below inflate a new one. The old row's
        // subscription is dropped first so a discarded view stops receiving radio updates. The
        // null check covers rows whose branch normalized to null, since those never subscribe.
        if(convertView != null && convertView.getTag() instanceof BranchRowViewHolder
                && ((BranchRowViewHolder) convertView.getTag()).subscription != null) {
            ((BranchRowViewHolder) convertView.getTag()).subscription.unsubscribe();
        }
        if(convertView != null && convertView.getTag() instanceof PreferredBranchViewHolder) {
            ((PreferredBranchViewHolder) convertView.getTag()).subscription.unsubscribe();
        }
        // Only position 0 has type 0, so only it gets the preferred layout. Every other position
        // shifts down by one; for example, position 3 binds branches.get(2).
        if(getItemViewType(position) == 0) {
            return createPreferredBranchView(parent, this.inflater);
        }

        return bindBranchView(parent, position - 1);

    }

    /**
     * position is already an index into branches, not an adapter position.
     */
    private View bindBranchView(ViewGroup parent, int position) {
        final View view = this.inflater.inflate(itemLayoutId, parent, false);
        final BranchRowViewHolder holder = new BranchRowViewHolder();
        Branch branch = branches.get(position);
        // When normalization yields null, the row keeps its bare inflated layout with no text, no
        // radio handling and no subscription.
        final Branch normalizedBranch = branchStore.normalizeBranchName(branch);

        holder.radioImage = (ImageView) view.findViewById(R.id.iv_branch_lookup_radio_button_image);

        if(normalizedBranch != null) {
            if (showRadioButtons) {
                holder.radioImage.setVisibility(View.VISIBLE);
                holder.radioImage.setImageResource(R.drawable.radiobutton_empty);
            }

            // true shows an empty radio on this row and false hides it; branch rows never show the
            // checked image, which only the preferred row uses.
            holder.subscription = radioToggleSubject.subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object o) {
                    updateRadio((Boolean) o);
                }

                public void updateRadio(Boolean showRadio) {
                    if (showRadio) {
                        holder.radioImage = (ImageView) view.findViewById(R.id.iv_branch_lookup_radio_button_image);
                        holder.radioImage.setVisibility(View.VISIBLE);
                        holder.radioImage.setImageResource(R.drawable.radiobutton_empty);
                    } else {
                        holder.radioImage = (ImageView) view.findViewById(R.id.iv_branch_lookup_radio_button_image);
                        holder.radioImage.setVisibility(View.GONE);
                    }
                }
            });

            holder.headerText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_header);
            holder.headerText.setTypeface(RobotoTypefaces.getRegular(view.getContext()));
            holder.addressText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_address);
            holder.addressText.setTypeface(RobotoTypefaces.getRegular(view.getContext()));
            holder.distanceText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_distance);
            holder.distanceText.setTypeface(RobotoTypefaces.getRegular(view.getContext()));
            holder.hoursText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_hours);
            holder.hoursText.setTypeface(RobotoTypefaces.getRegular(view.getContext()));

            bindBranchRow(holder, normalizedBranch);
        }

        view.setTag(holder);

        return view;
    }

    /**
     * Shared by every preferred row. In mode 256 it first switches to selection (mode becomes 512,
     * radios shown) and then emits 512. In mode 512 it emits 256 while the mode is still 512, and
     * only then cancels selection, so subscribers see a different mode in each case.
     */
    private View.OnClickListener changeLinkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(selectionMode == 256) {
                setRadioSelected(true);
                clickEvents.onNext(512);
            } else if(selectionMode == 512) {
                clickEvents.onNext(256);
                setRadioSelected(false);
            }
        }
    };

    /**
     * Wires the top row: the change link, a radio that follows radioToggleSubject, and a container
     * click whose effect depends on selectionMode at tap time.
     */
    private View createPreferredBranchView(final ViewGroup parent, final LayoutInflater inflater) {
        final View view = inflater.inflate(R.layout.lookup_preferred_branch_info, parent, false);
        final PreferredBranchViewHolder holder = new PreferredBranchViewHolder();
        if (holder.changeLinkText == null) {
            holder.changeLinkText = (TextView) view.findViewById(R.id.tv_branch_lookup_mybranch_change_link);
            holder.changeLinkText.setTypeface(typeface);
            holder.changeLinkText.setOnClickListener(changeLinkClickListener);
        }

        holder.headerText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_header);
        holder.headerText.setTypeface(typeface);
        holder.addressText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_address);
        holder.addressText.setTypeface(typeface);
        holder.hoursText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_hours);
        holder.hoursText.setTypeface(typeface);

        holder.radioImage = (ImageView) view.findViewById(R.id.iv_branch_lookup_radio_button_image);
        // true puts the cancel label on the link and shows a checked radio; false restores the
        // change label and hides the radio.
        holder.subscription = radioToggleSubject.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                updateRadio((Boolean) o);
            }

            public void updateRadio(Boolean isChecked) {
                if (isChecked) {
                    holder.changeLinkText.setText(context.getResources().getString(R.string.button_cancel));
                    holder.checkedIcon = (ImageView) view.findViewById(R.id.iv_branch_lookup_radio_button_image);
                    holder.checkedIcon.setVisibility(View.VISIBLE);
                    holder.checkedIcon.setImageResource(R.drawable.radiobutton_checked);
                } else {
                    holder.changeLinkText.setText(context.getResources().getString(R.string.bu_branch_information_change_link));
                    holder.checkedIcon = (ImageView) view.findViewById(R.id.iv_branch_lookup_radio_button_image);
                    holder.checkedIcon.setVisibility(View.GONE);

                }
            }
        });

        holder.iconImage = (ImageView) view.findViewById(R.id.iv_branch_lookup_mybranch_icon);
        holder.titleText = (TextView) view.findViewById(R.id.tv_branch_lookup_mybranch_title);
        holder.titleText.setTypeface(typeface);
        holder.distanceText = (TextView) view.findViewById(R.id.tv_branch_lookup_branch_distance);
        holder.distanceText.setTypeface(typeface);
        holder.rowContainer = (LinearLayout) view.findViewById(R.id.ll_branch_lookup_row_container);
        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 256 the saved branch's details open in BranchInformationActivity, with
                // selectedBranch as an extra. In mode 512 tapping the row ends selection like the
                // cancel link does, but nothing is emitted on clickEvents.
                if(selectionMode == 256) {
                    Intent i = new Intent(context, BranchInformationActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    i.putExtra("currentFragment", "branchDetails");
                    i.putExtra("branchDetailsData", selectedBranch);
                    context.startActivity(i);
                } else if(selectionMode == 512) {
                    setRadioSelected(false);
                }
            }
        });

        // This call must follow the findViewById calls above, because binding reads rowContainer
        // and the text fields from the holder.
        bindPreferredBranch(holder);

        view.setTag(holder);

        return view;
    }

    private void bindPreferredBranch(final PreferredBranchViewHolder holder) {
        holder.titleText.setText(context.getResources().getString(R.string.branch_information_my_default_branch_title));
        // With a saved branch the row shows its name, trimmed address, distance and today's hours,
        // and it is enabled. Without one, only the uppercased not-set text shows and the other
        // lines are gone.
        if(branchStore.hasBranch()) {
            selectedBranch = branchStore.getSavedBranchModel();
            holder.headerText.setText(selectedBranch.branchName);
            holder.addressText.setText(selectedBranch.address.getFullAddress().toString().trim());
            holder.distanceText.setText(branchStore.formatDistanceForBranch(selectedBranch));

            try {
                Calendar calendar = Calendar.getInstance();
                // DAY_OF_WEEK yields 1 for Sunday through 7 for Saturday in the device's default
                // time zone. If formatHours throws ParseException, the unknown-hours text is shown
                // and the message is logged.
                holder.hoursText.setText(branchStore.formatHours(context, calendar.get(Calendar.DAY_OF_WEEK), selectedBranch, true));
            } catch (final ParseException e) {
                holder.hoursText.setText(context.getResources().getString(R.string.error_unknown_hours));
                logger.log("BranchLookupAdapter", 'e', "Failed to Parse Hours of Operation: " + e.getMessage());
            }
            holder.rowContainer.setEnabled(true);
            holder.addressText.setVisibility(View.VISIBLE);
            holder.distanceText.setVisibility(View.VISIBLE);
            holder.hoursText.setVisibility(View.VISIBLE);
        } else {
            // A disabled container does not fire its click listener, so the details screen cannot
            // open without a selectedBranch to send.
            holder.rowContainer.setEnabled(false);
            holder.headerText.setText(context.getResources().getString(R.string.branch_information_branch_not_set).toUpperCase());
            holder.addressText.setVisibility(View.GONE);
            holder.distanceText.setVisibility(View.GONE);
            holder.hoursText.setVisibility(View.GONE);
        }
    }

    /**
     * Hours are handled as in the preferred row, but here the address is set without trimming.
     */
    private void bindBranchRow(final BranchRowViewHolder holder, final Branch branch) {
        holder.headerText.setText(branch.branchName);
        holder.addressText.setText(branch.address.getFullAddress());
        holder.distanceText.setText(branchStore.formatDistanceForBranch(branch));

        try {
            Calendar calendar = Calendar.getInstance();
            holder.hoursText.setText(branchStore.formatHours(context, calendar.get(Calendar.DAY_OF_WEEK), branch, true));
        } catch (final ParseException e) {
            holder.hoursText.setText(context.getResources().getString(R.string.error_unknown_hours));
            logger.log("BranchLookupAdapter", 'e', "Failed to Parse Hours of Operation: " + e.getMessage());
        }
    }

    /**
     * Apart from the constructor, this is the only place selectionMode changes. The mode is stored
     * before onNext, and each live row's subscriber then redraws its radio synchronously on the
     * calling thread.
     */
    public void setRadioSelected(boolean isSelected) {
        if(isSelected) {
            selectionMode = 512;
        } else {
            selectionMode = 256;
        }

        radioToggleSubject.onNext(isSelected);
    }

    /**
     * Holds one branch row's views and its radio subscription, so getView can unsubscribe when
     * this view comes back as convertView.
     */
    static class BranchRowViewHolder {
        public rx.Subscription subscription;
        public ImageView radioImage;
        public TextView headerText;
        public TextView addressText;
        public TextView distanceText;
        public TextView hoursText;
    }

    /**
     * Plays the same role for the preferred row; radioImage and checkedIcon both end up pointing
     * at the same radio ImageView.
     */
    static class PreferredBranchViewHolder {
        public rx.Subscription subscription;
        public ImageView radioImage;
        public ImageView checkedIcon;
        public ImageView iconImage;
        public TextView changeLinkText;
        public TextView titleText;
        public TextView headerText;
        public TextView addressText;
        public TextView distanceText;
        public TextView hoursText;
        public LinearLayout rowContainer;
    }

    @Override
    public int getCount() {
        // The extra slot is the preferred row, so an empty branch list still shows that one row.
        return branches.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is type 0, and every other position is its own type equal to the position;
        // getView only tests for 0.
        if(position == 0) {
            return 0;
        }
        return position;
    }

}
