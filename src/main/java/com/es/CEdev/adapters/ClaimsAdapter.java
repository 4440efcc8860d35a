/*
 * Shows claims in a RecyclerView as status groups, each led by a header item, and lets the user
 * filter by owner and delete editable claims by swiping. claims holds every loaded item, while
 * filteredClaims is what is displayed. AppUtils.groupClaimsByStatus rebuilds the displayed list
 * from claims or from a filter result, and that grouped list decides each position's view type.
 * Rows with no status use a swipeable layout whose action deletes the claim through the favorite
 * service and from both lists; other rows use a static layout. Taps on either row kind reach the
 * ClaimSelectionListener with the tapped item.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.ClaimsItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class ClaimsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
    /**
     * Every loaded item. Filtering and regrouping read from it, while deletes and addClaims change
     * it.
     */
    private List<ClaimsItem> claims;
    /**
     * The grouped list behind every position, count and click, with header items placed among the
     * rows.
     */
    private List<ClaimsItem> filteredClaims;
    private Context context;
    private ClaimSelectionListener itemClickListener;
    private Typeface typeface;

    /**
     * Receives the item whose info area was tapped, from either row kind.
     */
    public interface ClaimSelectionListener {
        void onItemClick(ClaimsItem claimToShow);
    }

    public ClaimsAdapter(Context context, List<ClaimsItem> claims, ClaimSelectionListener listener) {
        this.context = context;
        this.itemClickListener = listener;
        this.claims = claims;
        // The first display shows all claims, grouped, with no filter applied.
        this.filteredClaims = AppUtils.groupClaimsByStatus(claims);
        this.typeface = RobotoTypefaces.getRegular(context);
    }

    @Override
    public int getItemViewType(int position) {
        // Header items are checked first, so a header is type 2 whatever its status. Of the other
        // items, a null status gives the swipeable row (1) and any status gives the static row
        // (3).
        if(filteredClaims.get(position).showHeader) {
            return 2;
        }

        if(filteredClaims.get(position).status == null) {
            return 1;
        }

        return 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder holder;

        // Types match getItemViewType: 2 is a header, 1 a swipeable row, 3 a static row; any other
        // value falls back to the swipeable row.
        switch(viewType) {
            case 2:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.claim_header_item, parent, false);
                holder = new ClaimHeaderViewHolder(v);
                return holder;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.claim_item_row, parent, false);
                holder = new ClaimRowViewHolder(v);
                return holder;
            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.claim_item_row_static, parent, false);
                holder = new StaticClaimViewHolder(v);
                return holder;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.claim_item_row, parent, false);
                holder = new ClaimRowViewHolder(v);
                return holder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        // Both row kinds bind the same way. The owner line uses the company name when it is
        // non-empty, else the last name, and falls back to the unit's serial number when that is
        // also null or empty. For example, an empty company name and a null last name show the
        // serial number.
        if(viewType == 1) {
            Claim.ClaimCustomerDetails customerDetails = filteredClaims.get(position).claim.customerDetails;
            String creator = customerDetails.companyName != null && !customerDetails.companyName.isEmpty() ? customerDetails.companyName : customerDetails.lastName;
            ClaimRowViewHolder viewHolder = (ClaimRowViewHolder) holder;
            viewHolder.ownerText.setText(creator != null && !creator.isEmpty() ? creator: filteredClaims.get(position).claim.unitDetails.serialNumber);
            viewHolder.addressText.setText(filteredClaims.get(position).address);
            // The claim number is shown after its label only when present; otherwise the line is
            // blank.
            viewHolder.claimNumberText.setText(filteredClaims.get(position).number != null && !filteredClaims.get(position).number.isEmpty() ? context.getResources().getString(R.string.service_bench_view_claim_number) + " " + filteredClaims.get(position).number : "");
            viewHolder.dateText.setText(filteredClaims.get(position).date);
            // Closing the swipe layout on bind keeps a reused holder from appearing open on a
            // different claim.
            viewHolder.swipeLayout.close(false);
        } else if(viewType == 3) {
            Claim.ClaimCustomerDetails customerDetails = filteredClaims.get(position).claim.customerDetails;
            String creator = customerDetails.companyName != null && !customerDetails.companyName.isEmpty() ? customerDetails.companyName : customerDetails.lastName;
            StaticClaimViewHolder viewHolder = (StaticClaimViewHolder) holder;
            viewHolder.ownerText.setText(creator != null && !creator.isEmpty() ? creator: filteredClaims.get(position).claim.unitDetails.serialNumber);
            viewHolder.addressText.setText(filteredClaims.get(position).address);
            viewHolder.claimNumberText.setText(filteredClaims.get(position).number != null && !filteredClaims.get(position).number.isEmpty() ? context.getResources().getString(R.string.service_bench_view_claim_number) + " " + filteredClaims.get(position).number : "");
            viewHolder.dateText.setText(filteredClaims.get(position).date);
            viewHolder.swipeLayout.close(false);
        } else {
            ClaimHeaderViewHolder viewHolder = (ClaimHeaderViewHolder) holder;
            // Header items carry the status that names their group.
            updateStatusView(viewHolder.statusIcon, viewHolder.titleText, filteredClaims.get(position).status);
        }
    }

    /**
     * Matching ignores case, and several statuses share one look. For example, paid and closed
     * both get the approved icon and title, while rejected and duplicate reuse the incomplete icon
     * with the rejected title. A status outside every group changes nothing, so a reused header
     * keeps its previous icon and title.
     */
    private void updateStatusView(ImageView statusIcon, TextView headerText, String status) {
        GlideImageLoader imageLoader = AppServiceLocator.getInstance().getResourceManager(context);

        if(status.equalsIgnoreCase("shared") || status.equalsIgnoreCase("transferred")) {
            imageLoader.loadResourceSafe(context, R.drawable.ic_shared_status, statusIcon);
            headerText.setText(context.getResources().getString(R.string.claim_shared_but_not_submitted));
        } else if(status.equalsIgnoreCase("not_shared") || status.equalsIgnoreCase("saved")) {
            imageLoader.loadResourceSafe(context, R.drawable.ic_not_shared_status, statusIcon);
            headerText.setText(context.getResources().getString(R.string.claim_not_shared_or_submitted));
        } else if(status.equalsIgnoreCase("local")) {
            imageLoader.loadResourceSafe(context, R.drawable.ic_not_shared_status, statusIcon);
            headerText.setText(context.getResources().getString(R.string.claim_local));
        } else if(status.equalsIgnoreCase("approved") ||
                  status.equalsIgnoreCase("paid") ||
                  status.equalsIgnoreCase("closed") ||
                  status.equalsIgnoreCase("corrected")) {
            imageLoader.loadResourceSafe(context, R.drawable.ic_approved_status, statusIcon);
            headerText.setText(context.getResources().getString(R.string.claim_approved));
        } else if(status.equalsIgnoreCase("incomplete") ||
                  status.equalsIgnoreCase("under review")) {
            imageLoader.loadResourceSafe(context, R.drawable.ic_incomplete_status, statusIcon);
            headerText.setText(context.getResources().getString(R.string.claim_incomplete));
        } else if (status.equalsIgnoreCase("rejected") || status.equalsIgnoreCase("duplicate")) {
            imageLoader.loadResourceSafe(context, R.drawable.ic_incomplete_status, statusIcon);
            headerText.setText(context.getResources().getString(R.string.claim_rejected));
        } 
    }

    @Override
    public int getItemCount() {
        return filteredClaims.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on each call. Under the Filter contract, performFiltering runs on
        // a worker thread and publishResults on the main thread, so only publishResults touches
        // filteredClaims.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                List<ClaimsItem> filteredResult;

                // An empty query keeps every claim. Otherwise an item matches when its owner
                // contains the query, compared in lower case or exactly as typed, and an item with
                // a null owner never matches. For example, the query "HOME" matches the owner
                // "Homestead" because both are lowercased first.
                if (charString.isEmpty()) {
                    filteredResult = claims;
                } else {
                    List<ClaimsItem> filteredClaimsList = new ArrayList<>();
                    for (ClaimsItem claim : claims) {

                        // match on the claim owner
                        if (claim.owner != null && (claim.owner.toLowerCase().contains(charString.toLowerCase()) || claim.owner.contains(charSequence))) {
                            filteredClaimsList.add(claim);
                        }
                    }
                    filteredResult = filteredClaimsList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = filteredResult;
                return filterResults;
            }


            @Override
            protected void publishResults(CharSequence sequence, FilterResults results) {
                // Matches are regrouped by status so filtered results still show their headers; an
                // empty query regroups the full claims list rather than the result.
                ArrayList<ClaimsItem> resultsList = (ArrayList<ClaimsItem>) results.values;

                if(sequence.toString().isEmpty()) {
                    filteredClaims = AppUtils.groupClaimsByStatus(claims);
                    notifyDataSetChanged();
                    return;
                }

                filteredClaims = AppUtils.groupClaimsByStatus(resultsList);
                notifyDataSetChanged();
            }
        };
    }

    public class ClaimHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public ImageView statusIcon;

        /**
         * The title and status icon are looked up once per holder; updateStatusView fills them on
         * each bind.
         */
        public ClaimHeaderViewHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.tv_claim_item_top_header_title);
            titleText.setTypeface(typeface);
            statusIcon = (ImageView) v.findViewById(R.id.iv_claim_item_header_icon);
        }
    }

    public class ClaimRowViewHolder extends RecyclerView.ViewHolder {
        public TextView ownerText;
        public TextView addressText;
        public TextView claimNumberText;
        public TextView dateText;
        private View actionContainer;
        private SwipeRevealLayout swipeLayout;

        public ClaimRowViewHolder(View v) {
            super(v);
            ownerText = (TextView) v.findViewById(R.id.tv_claim_item_owner);
            addressText = (TextView) v.findViewById(R.id.tv_claim_item_address);
            claimNumberText = (TextView) v.findViewById(R.id.tv_claim_item_claim_number);
            dateText = (TextView) v.findViewById(R.id.tv_claim_item_date);
            ownerText.setTypeface(typeface);
            addressText.setTypeface(typeface);
            claimNumberText.setTypeface(typeface);
            dateText.setTypeface(typeface);

            // getAdapterPosition is read at tap time, so the listener gets the item now at this
            // holder's position in filteredClaims.
            v.findViewById(R.id.ll_item_info_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(filteredClaims.get(getAdapterPosition()));
                }
            });

            swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipe_layout);

            // The action revealed by the swipe; tapping it deletes this claim.
            actionContainer = itemView.findViewById(R.id.fl_claim_row_action_container);

            actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is removed from both claims and filteredClaims. The
                    // removal comes before notifyItemRemoved so getItemCount already reflects it.
                    int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The stored claim is deleted through the favorite service first.
                    // claims.remove then drops the same item from the full list, so a later filter
                    // or regroup does not bring it back.
                    AppServiceLocator.getInstance().getFavoriteService(context).deleteClaim(filteredClaims.get(position).claim);
                    claims.remove(filteredClaims.get(position));
                    filteredClaims.remove(position);
                    swipeLayout.close(false);
                    notifyItemRemoved(position);
                }
            });
        }
    }

    /**
     * Binds like the swipeable row, but no action is wired to its swipe layout, so claims with a
     * status cannot be deleted from this list.
     */
    public class StaticClaimViewHolder extends RecyclerView.ViewHolder {
        public TextView ownerText;
        public TextView addressText;
        public TextView claimNumberText;
        public TextView dateText;
        private SwipeRevealLayout swipeLayout;

        public StaticClaimViewHolder(View v) {
            super(v);
            ownerText = (TextView) v.findViewById(R.id.tv_claim_item_owner);
            addressText = (TextView) v.findViewById(R.id.tv_claim_item_address);
            claimNumberText = (TextView) v.findViewById(R.id.tv_claim_item_claim_number);
            dateText = (TextView) v.findViewById(R.id.tv_claim_item_date);
            ownerText.setTypeface(typeface);
            addressText.setTypeface(typeface);
            claimNumberText.setTypeface(typeface);
            dateText.setTypeface(typeface);
            swipeLayout = (SwipeRevealLayout) v.findViewById(R.id.swipe_layout);

            v.findViewById(R.id.ll_item_info_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position is read at tap time, as in the swipeable row.
                    itemClickListener.onItemClick(filteredClaims.get(getAdapterPosition()));
                }
            });
        }
    }

    /**
     * New claims are appended to the full list and the whole display is regrouped from it, so any
     * filter query in effect stops applying until filtering runs again.
     */
    public void addClaims(List<ClaimsItem> newClaims) {
        this.claims.addAll(newClaims);
        this.filteredClaims = AppUtils.groupClaimsByStatus(claims);
        notifyDataSetChanged();
    }
 }
