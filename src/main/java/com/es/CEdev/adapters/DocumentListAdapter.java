/*
 * A filterable ListView adapter over a mixed list of category rows (IconListItem) and document
 * rows (DocumentListItem). A document row whose visible flag is false is hidden. getCount rebuilds
 * hiddenPositions on each call, and getView shifts the requested position past those indices to
 * reach displayedItems. Filtering replaces displayedItems with only the matching documents, and
 * showAllItems points it back at the full list. saveCollapsed and restoreCollapsed set the hidden
 * indices aside and reapply them. Every getView inflates a new row and ignores convertView.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.DocumentViewingActivity;
import com.es.CEdev.enums.ListHost;
import com.es.CEdev.enums.Region;
import com.es.CEdev.models.documents.DocumentListItem;
import com.es.CEdev.models.documents.IconListItem;
import com.es.CEdev.models.documents.ListItem;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class DocumentListAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater inflater = null;

	private Context context;
	private ArrayList<ListItem> items;
	/**
	 * Indices into displayedItems, rebuilt in ascending order by getCount; only DocumentListItem
	 * rows are ever added. getView's shift loop relies on that ascending order.
	 */
	private ArrayList<Integer> hiddenPositions = new ArrayList<Integer>();
	private ArrayList<Integer> collapsedPositions = new ArrayList<Integer>();	
	private DocumentFilter filter = new DocumentFilter();
	/**
	 * Starts as the same list object as items, so visible flags set through either name are shared
	 * until a filter result replaces it.
	 */
	private java.util.ArrayList<ListItem> displayedItems;

	public DocumentListAdapter(Context context, ArrayList<ListItem> items){
		this.context = context;
		this.items = items;
		displayedItems = items;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount(){
		// Side effect: getView reads hiddenPositions, so the shift is only correct once getCount
		// has run against the current data. Example: 5 items with items 1 and 3 invisible gives
		// hiddenPositions [1,3] and a count of 3.
		hiddenPositions.clear();
		for (int i = 0; i < displayedItems.size(); i++) {
			if (displayedItems.get(i) instanceof DocumentListItem && displayedItems.get(i).visible == false) {
				hiddenPositions.add(i);
			}
		}
		return displayedItems.size() - hiddenPositions.size();
	}

	@Override
	public long getItemId(int Position){
		// Every row reports the same id, so no stable ids are offered.
		return -1L;
	}

	private final int VIEW_TYPE_CATEGORY = 0;
	private final int VIEW_TYPE_DOCUMENT = 1;
	
	@Override
	public int getItemViewType(int position){
		// Takes a raw index into displayedItems; getView calls it only after shifting past hidden
		// rows.
		if (displayedItems.get(position).host.equals(ListHost.CATEGORY)) {
			return VIEW_TYPE_CATEGORY;
		} else {
			return VIEW_TYPE_DOCUMENT;
		}
	}
	
	@Override
	public int getViewTypeCount(){
		return 2;
	}
	
	@Override
	public Object getItem(int Position){
		// Indexes displayedItems directly, without the hidden-row shift that getView applies.
		return displayedItems.get(Position);
	}

	@Override
	public View getView(int newPosition, View convertView, ViewGroup parent){
		// skip over hidden rows to get the index into displayedItems
		for (Integer i : hiddenPositions) {
			// Example with hiddenPositions [1,3]: row 1 becomes 2 (1≤1, then 3>2), and row 2
			// becomes 4 (1≤2 gives 3, then 3≤3 gives 4), so visible rows 0,1,2 map to items 0,2,4.
			if (i <= newPosition)
				newPosition++;
		}

		// The default branch returns convertView unchanged; every other branch returns a newly
		// inflated row.
		switch (getItemViewType(newPosition)){
			case VIEW_TYPE_CATEGORY:
				convertView = getCategoryView(newPosition);
				break;
			case VIEW_TYPE_DOCUMENT:
				convertView = getDocumentView(newPosition);
				break;
			default:
				break;
		}
		return convertView;
	}



	/**
	 * Builds a new category row, stores it on item.view and tags it with a holder carrying the
	 * shifted position, which the click handler reads back.
	 */
	private View getCategoryView(final int newPosition){
		CategoryRowHolder holder = new CategoryRowHolder();
		View row = inflater.inflate(R.layout.parts_list_category_row, null);
		holder.titleText = (TextView)row.findViewById(R.id.tv_parts_list_category_row_title);
		holder.titleText.setTypeface(RobotoTypefaces.getRegular(context));
		final IconListItem item = (IconListItem)displayedItems.get(newPosition);
		holder.titleText.setText(item.label);
		holder.burbleText = (TextView)row.findViewById(R.id.tv_parts_list_category_row_burble);
		holder.burbleText.setTypeface(RobotoTypefaces.getRegular(context));
		// String.valueOf is needed because setText(int) would treat the number as a string
		// resource id.
		holder.burbleText.setText(String.valueOf(item.position));
		holder.chevron = (ImageView)row.findViewById(R.id.iv_parts_list_category_row_chevron);
		holder.chevron.setImageResource(item.chevronIcon);
		item.view = row;
		holder.position = newPosition;

		row.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The holder comes from the tag set just before this method returns, so by the
				// time a click arrives it is always present.
				CategoryRowHolder holder = (CategoryRowHolder)view.getTag();
				int positionOfCategory = holder.position;

				// Emits the category's position to chevronState subscribers; this adapter does not
				// change any visible flags itself.
				item.chevronState.onNext(positionOfCategory);

				// update chevron in items list
				ImageView chevron = (ImageView)view.findViewById(R.id.iv_parts_list_category_row_chevron);
				// The icon state is kept on the item, not only on the view, so a re-inflated row
				// shows the same chevron direction.
				if (((IconListItem)displayedItems.get(newPosition)).chevronIcon == R.drawable.chevron_up_2){
					chevron.setImageResource(R.drawable.chevron_down_2);
					((IconListItem)displayedItems.get(newPosition)).chevronIcon = R.drawable.chevron_down_2;
				} else {
					chevron.setImageResource(R.drawable.chevron_up_2);
					((IconListItem)displayedItems.get(newPosition)).chevronIcon = R.drawable.chevron_up_2;
				}
				chevron.setImageResource(((IconListItem)displayedItems.get(newPosition)).chevronIcon);

				// Makes the ListView call getCount again, which rebuilds hiddenPositions from
				// whatever visible flags subscribers changed.
				DocumentListAdapter.this.notifyDataSetChanged();
			}

		});

		row.setTag(holder);
		return row;
	}

	static class CategoryRowHolder{
		TextView titleText;
		TextView burbleText;
		ImageView chevron;
		int position = -1;
	}

	/**
	 * Builds a new document row, stores it on the item's view field and wires the container click
	 * to openDocument.
	 */
	private View getDocumentView(int newPosition){
		final DocumentRowHolder holder = new DocumentRowHolder();
		final View row = inflater.inflate(R.layout.documents_results_row, null);
		holder.container = (LinearLayout)row.findViewById(R.id.ll_documents_results_row_container);
		holder.icon = (ImageView)row.findViewById(R.id.iv_documents_results_row_icon);
		holder.familyText = (TextView)row.findViewById(R.id.tv_documents_results_row_family);
		holder.descriptionText = (TextView)row.findViewById(R.id.tv_documents_results_row_description);
		holder.familyText.setTypeface(RobotoTypefaces.getRegular(context));
		holder.descriptionText.setTypeface(RobotoTypefaces.getRegular(context));
		displayedItems.get(newPosition).view = row;

		final DocumentListItem item = (DocumentListItem)displayedItems.get(newPosition);
		holder.icon.setImageResource(item.icon);

		// The model family line appears only when AppConfig.region equals the CE or PP region
		// string; otherwise it is removed from the layout with GONE.
		if (AppConfig.region.equals(Region.CE.toString()) || AppConfig.region.equals(Region.PP.toString())) {
			holder.familyText.setText(item.document.getModelFamily());
			holder.familyText.setVisibility(View.VISIBLE);
		} else {
			holder.familyText.setVisibility(View.GONE);
		}

		holder.descriptionText.setText(item.document.getTitle());


		holder.container.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				openDocument(item.document.getTitle(), item.document.getUrl());
			}
		});

		row.setTag(holder);
		return row;
	}

	static class DocumentRowHolder{
		LinearLayout container;
		ImageView icon;
		TextView familyText;
		TextView descriptionText;
	}

	private void bindCategoryView(View row, int newPosition){
		CategoryRowHolder holder = (CategoryRowHolder)row.getTag();
		IconListItem item = (IconListItem)displayedItems.get(newPosition);
		holder.titleText.setText(item.label);
		holder.burbleText.setText(item.position);
	}

	private void bindDocumentView(View row, int newPosition){
		DocumentRowHolder holder = (DocumentRowHolder)row.getTag();
		DocumentListItem item = (DocumentListItem)displayedItems.get(newPosition);
		holder.descriptionText.setText(item.document.getTitle());
	}

	public void showAllItems() {
		// Does not notify the list, so the caller must call notifyDataSetChanged afterwards for
		// the full list to show.
		displayedItems = items;
	}

	@Override
	public Filter getFilter(){
		return filter;
	}

	/**
	 * publishResults marks every document in items visible again, so each filter pass
	 * un-hides collapsed documents.
	 */
	private ArrayList<DocumentListItem> getDocumentItems() {
		// Only DocumentListItem entries are collected, so category rows never appear in a filtered
		// list.
		ArrayList<DocumentListItem> documentItems = new java.util.ArrayList<DocumentListItem>();
		for (ListItem item : items) {
			if (item instanceof DocumentListItem) {
				DocumentListItem listItem = (DocumentListItem)item;
				documentItems.add(listItem);
			}

		}
		return documentItems;
	}

	public void restoreCollapsed() {
		// Saved indices are appended to the current ones and marked invisible in displayedItems.
		// They are positions from the time of saveCollapsed, so displayedItems must have the same
		// layout as it had then.
		hiddenPositions.addAll(collapsedPositions);
		for (int i = 0; i < hiddenPositions.size(); i++) {
			displayedItems.get(hiddenPositions.get(i)).visible = false;
		}
		collapsedPositions.clear();
	}

	public void saveCollapsed() {
		// Only the first snapshot is kept. Later calls do nothing until restoreCollapsed clears
		// collapsedPositions.
		if (collapsedPositions.size() == 0)
			collapsedPositions.addAll(hiddenPositions);
	}

	private class DocumentFilter extends Filter {

		// NOTE: this function is *always* called from a background thread, and
		// not the UI thread.
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Both sides are lower-cased, so matching ignores case. An empty constraint matches
			// every document, because contains("") is true.
			String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			List<DocumentListItem> list = getDocumentItems();

			int count = list.size();
			final java.util.ArrayList<DocumentListItem> newOriginalValues = new java.util.ArrayList<DocumentListItem>(count);

			String filterableString ;
			DocumentListItem documentItem;

			for (int i = 0; i < count; i++) {
				documentItem = list.get(i);
				filterableString = documentItem.document.getTitle();
				if (filterableString.toLowerCase().contains(filterString)) {
					newOriginalValues.add(documentItem);
				}
			}

			results.values = newOriginalValues;
			results.count = newOriginalValues.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			for (ListItem item : items) {
				if (item instanceof DocumentListItem) {
					item.visible = true;
				}
			}

			// A list of DocumentListItem is stored as a list of ListItem. Because of type erasure
			// this unchecked cast succeeds at runtime.
			displayedItems = (java.util.ArrayList<ListItem>)results.values;

			// Need to notify to try to update the view
			notifyDataSetChanged();
		}

	}



	/**
	 * Starts DocumentViewingActivity with the title and URI as string extras under the keys
	 * documentViewPageTitle and documentUri.
	 */
	public void openDocument(final String documentViewPageTitle, final String documentUri) {
		Intent intent = new Intent(context, DocumentViewingActivity.class);
		intent.putExtra("documentViewPageTitle", documentViewPageTitle);
		intent.putExtra("documentUri", documentUri);
		context.startActivity(intent);
	}
}
