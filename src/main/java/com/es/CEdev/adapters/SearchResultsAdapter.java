/*
 * Shows one of five kinds of search result in a RecyclerView, choosing the row layout and holder
 * from the searchType string given at construction. The raw data object is cast to a product,
 * part, matchup or document container when a holder is created, and kept in the matching typed
 * field, which binding then reads by adapter position. Product rows ask for another page through
 * loadMoreSubject when binding nears the end of the loaded pages. The "InStore" filter trims the
 * product or matchup list in place and keeps a backup to restore from. itemCount is set only by
 * the constructor and the two filter helpers, so a changed data list is not counted until one of
 * them runs.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.search.AhriMatchupHolder;
import com.es.CEdev.adapters.search.DocumentViewHolder;
import com.es.CEdev.adapters.search.PartSearchViewHolder;
import com.es.CEdev.adapters.search.ProductRowHolder;
import com.es.CEdev.adapters.search.ProductViewHolder;
import com.es.CEdev.models.parts.typeahead.ModelListResponse;
import com.es.CEdev.models.parts.PartDetails;
import com.es.CEdev.models.product2.ProductModel;
import com.es.CEdev.models.supersession.SupersessionState;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the search results list
 */
@SuppressWarnings("unchecked")
public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public Activity activity;
    public ArrayList<PartDetails> bomItems;
    public ArrayList<ProductModel> productList;
    public ModelListResponse docsResult;
    public ArrayList<SupersessionState> matchupList;
    /** Copy of the unfiltered products, used to restore them */
    public ArrayList<ProductModel> productBackup = new ArrayList<>();
    /**
     * Source data for the whole list; its runtime type must match searchType: an ArrayList for the
     * list searches, a ModelListResponse for searchDocs.
     */
    public Object data;
    /** Type of search */
    private String searchType;
    /** Position of object in list */
    public int position;
    public String tag;
    /**
     * Row count returned to RecyclerView; it stays 0 when searchType is none of the five values
     * updateItemCount recognises.
     */
    int itemCount = 0;
    /**
     * Assigned by the owner; checkLoadMore emits false on it to ask for the next page, and does
     * nothing while it is null.
     */
    public PublishSubject<Object> loadMoreSubject;
    /**
     * Emits the first product each time a product add-cart holder is created.
     */
    public PublishSubject<Object> selectionSubject = PublishSubject.create();
    public ArrayList<SupersessionState> matchupBackup = new ArrayList<>();
    /**
     * Each of these holder fields holds the last holder of its view type bound in
     * onBindViewHolder.
     */
    private ProductViewHolder addCartHolder;
    private PartSearchViewHolder bomHolder;
    private DocumentViewHolder docsHolder;
    private ProductRowHolder productHolder;
    private AhriMatchupHolder matchupHolder;
    /**
     * Set through setPageSize; checkLoadMore multiplies it by 25 to get the number of items loaded
     * so far.
     */
    private int pageSize;
    /**
     * Last pageSize for which a load was requested; starting at -1 lets the first page count
     * trigger a request.
     */
    private int lastLoadedPage = -1;

    public SearchResultsAdapter(Activity activityIn, Object dataIn, String tagIn, String typeIn) {
        searchType = typeIn;
        data = dataIn;
        tag = tagIn;
        activity = activityIn;
        // data and searchType are already set at this point, since the count is read from them.
        updateItemCount();
    }

    /**
     * Counts the items in data by casting it for the search type, with null data giving 0;
     * searchDocs counts the entries of getData() rather than the object itself.
     */
    private void updateItemCount() {
        if (searchType.equals("searchProducts")) {
            itemCount = data != null ? ((ArrayList<?>) data).size() : 0;
        } else if (searchType.equals("ahri")) {
            itemCount = data != null ? ((ArrayList<?>) data).size() : 0;
        } else if (searchType.equals("searchBom")) {
            itemCount = data != null ? ((ArrayList<?>) data).size() : 0;
        } else if (searchType.equals("searchDocs")) {
            itemCount = data != null ? ((ModelListResponse) data).getData().size() : 0;
        } else if (searchType.equals("ahriMatchups")) {
            itemCount = data != null ? ((ArrayList<?>) data).size() : 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // viewType comes from getItemViewType, which depends only on searchType, so every holder
        // in one adapter has the same type.
        switch (viewType) {
            case 0:
                productList = ((ArrayList<ProductModel>) data);
                // get(0) needs at least one product; an empty list gives itemCount 0, so
                // RecyclerView requests no holder.
                selectionSubject.onNext(productList.get(0));
                final View view = inflater.inflate(R.layout.product_result_row_add_cart, parent, false);
                holder = new ProductViewHolder(view, tag, activity);
                break;
            case 1:
                bomItems = ((ArrayList<PartDetails>) data);
                final View bomRow = inflater.inflate(R.layout.product_result_row, parent, false);
                // position is the last value passed to getItemViewType, which RecyclerView calls
                // for a row before creating its holder, since this method has no position
                // argument.
                holder = new PartSearchViewHolder(bomRow, bomItems.get(position), searchType, activity);
                break;
            case 2:
                docsResult = ((ModelListResponse) data);
                final View docsRow = inflater.inflate(R.layout.product_result_row, parent, false);
                holder = new DocumentViewHolder(docsRow, searchType, activity);
                break;
            case 3:
                productList = ((ArrayList<ProductModel>) data);
                final View rowView = inflater.inflate(R.layout.product_result_row, parent, false);
                holder = new ProductRowHolder(rowView, tag, activity);
                break;
            case 4:
                matchupList = ((ArrayList<SupersessionState>) data);
                final View matchupRow = inflater.inflate(R.layout.ahri_match_result_row, parent, false);
                // Only the first matchup is marked ready when its holder is created;
                // onBindViewHolder sets the flag again on every bind.
                matchupList.get(position).ready = position == 0;
                holder = new AhriMatchupHolder(matchupRow, activity, position == 0);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setSelected(true);
        // Switches on the holder's own view type, so the typed list field assigned in
        // onCreateViewHolder is already set when it is read here.
        switch (typeOf(holder)) {
            case 0:
                addCartHolder = (ProductViewHolder) holder;
                // Indexes by getAdapterPosition, while checkLoadMore is given the bind position.
                addCartHolder.bind(productList.get(addCartHolder.getAdapterPosition()));
                checkLoadMore(position);
                break;
            case 1:
                bomHolder = (PartSearchViewHolder) holder;
                bomHolder.bind(bomItems.get(bomHolder.getAdapterPosition()));
                break;
            case 2:
                docsHolder = (DocumentViewHolder) holder;
                docsHolder.bind(docsResult.getData().get(docsHolder.getAdapterPosition()));
                break;
            case 3:
                productHolder = (ProductRowHolder) holder;
                productHolder.bind(productList.get(productHolder.getAdapterPosition()));
                checkLoadMore(position);
                break;
            case 4:
                matchupHolder = (AhriMatchupHolder) holder;
                int adapterPosition = matchupHolder.getAdapterPosition();
                // The flag is recomputed on each bind, so a row that moves to position 0 becomes
                // ready and the former first row stops being ready.
                matchupList.get(adapterPosition).ready = adapterPosition == 0;
                matchupHolder.bind(matchupList.get(adapterPosition));
                break;
        }
    }

    /** Requests the next page once the list nears the end of the loaded pages (25 items each) */
    private void checkLoadMore(int position) {
        // Example: pageSize 2 gives pageMax 50; with at least 50 products and lastLoadedPage below
        // 2, binding position 40 or later emits once and sets lastLoadedPage to 2, so later binds
        // stay silent until setPageSize raises the count.
        int pageMax = pageSize * 25;
        if (productList.size() >= pageMax && lastLoadedPage < pageSize && position + 10 >= pageMax) {
            if (loadMoreSubject != null) {
                // Recorded only when a subscriber exists, so binds made before loadMoreSubject is
                // assigned do not use up the request for this page.
                lastLoadedPage = pageSize;
                loadMoreSubject.onNext(false);
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        switch (typeOf(holder)) {
            case 0:
                ProductViewHolder addCart = addCartHolder;
                break;
            case 1:
                PartSearchViewHolder search = bomHolder;
                break;
            case 2:
                DocumentViewHolder docs = docsHolder;
                break;
            case 3:
                ProductRowHolder row = productHolder;
                break;
            case 4:
                AhriMatchupHolder matchup = matchupHolder;
                break;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        switch (typeOf(holder)) {
            case 0:
                ProductViewHolder addCart = addCartHolder;
                break;
            case 1:
                PartSearchViewHolder search = bomHolder;
                break;
            case 2:
                DocumentViewHolder docs = docsHolder;
                break;
            case 3:
                ProductRowHolder row = productHolder;
                break;
            case 4:
                AhriMatchupHolder matchup = matchupHolder;
                break;
        }
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Ids are the positions themselves, so they are unique per row but follow the row index rather
     * than the item.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Kept for onCreateViewHolder, which is given no position of its own.
        this.position = position;
        // Any searchType not matched here, searchDocs included, maps to the document view type 2.
        return searchType.equals("searchProducts") ? 0
                : searchType.equals("ahri") ? 3
                : searchType.equals("searchBom") ? 1
                : searchType.equals("ahriMatchups") ? 4
                : 2;
    }

    public int typeOf(RecyclerView.ViewHolder o) {
        return o.getItemViewType();
    }

    /**
     * Called by the owner as pages arrive; checkLoadMore compares the new value with
     * lastLoadedPage before requesting again.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            @SuppressWarnings("rawtypes")
            protected FilterResults performFiltering(CharSequence search) {
                // The lists are changed in publishResults, on the thread that reads them.
                return new FilterResults();
            }

            @Override
            @SuppressWarnings("rawtypes")
            protected void publishResults(CharSequence search, FilterResults results) {
                String searchString = search.toString();

                // Only product, ahri and matchup searches change their lists here; the helpers
                // work on the adapter's own list fields.
                if (searchType.equals("searchProducts")
                        || searchType.equals("ahri")) {
                    results.values = filterProducts(searchString);
                } else if (searchType.equals("ahriMatchups")) {
                    results.values = filterMatchups(searchString);
                }

                List items = (List) results.values;
                if (results != null && search.toString().equals("InStore")) {
                    productList = ((ArrayList<ProductModel>) items);
                }
                // The filter helpers have already updated itemCount, so the refresh sees the new
                // row count.
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Any query other than "InStore" restores the backup and then clears it; either way the same
     * list object that the rows read is returned.
     */
    private ArrayList<ProductModel> filterProducts(String searchString) {
        if (searchString.equals("InStore")) {
            // The backup is taken only while it is empty, so it keeps the list from the first
            // "InStore" filter since the last restore. Repeated "InStore" calls do not overwrite it.
            if (productBackup.size() == 0) {
                productBackup.addAll(productList);
            }

            // Decrementing i after a removal keeps the item that shifts into slot i from being
            // skipped. Example: quantities 0, 0, 5 remove the first at i 0, the second then shifts
            // to slot 0 and is removed, leaving only the third. Products with no selection or no
            // preferred branch are kept.
            for (int i = 0; i < productList.size(); i++) {
                if (productList.get(i).getSelection() != null && productList.get(i).getSelection().preferredBranch != null && productList.get(i).getSelection().preferredBranch.qtyAvailable == 0) {
                    productList.remove(i);
                    i--;
                }
            }
        } else if (productBackup.size() > 0) {
            // Without a backup to restore, the list is left as it is.
            productList.clear();
            productList.addAll(productBackup);
            productBackup.clear();
        }
        itemCount = productList.size();
        return productList;
    }

    /**
     * Same in-place trimming as filterProducts, but a non-"InStore" query restores without
     * clearing the backup, so later "InStore" calls keep reusing the first snapshot.
     */
    private ArrayList<SupersessionState> filterMatchups(String searchString) {
        if (searchString.equals("InStore")) {
            if (matchupBackup.size() == 0) {
                matchupBackup.addAll(matchupList);
            }

            // Keeps rows that are ready or still loading; in this class only the row at position 0
            // is set ready, so other rows stay only while loading.
            for (int i = 0; i < matchupList.size(); i++) {
                if (!matchupList.get(i).ready && !matchupList.get(i).loading) {
                    matchupList.remove(i);
                    i--;
                }
            }
        } else {
            matchupList.clear();
            matchupList.addAll(matchupBackup);
        }
        itemCount = matchupList.size();
        return matchupList;
    }
}
