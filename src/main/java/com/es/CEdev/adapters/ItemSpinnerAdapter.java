/*
 * Spinner adapter that builds a new TextView for each closed view and each dropdown row. Dropdown
 * rows always show the item text on white. In custom-text mode with a DuctPicker, the closed view
 * instead shows a rectangular duct size derived from the item. That size is cached on the picker's
 * selected DuctValues and published on selectionSubject on each draw. A pending text held by the
 * picker is shown once in place of the computed size, and is cleared as it is taken.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.duct.DuctPicker;
import com.es.CEdev.utils.duct.DuctValues;
import com.es.CEdev.utils.duct.DuctSizeFormat;
import com.es.CEdev.utils.duct.RectDuctCalc;

import java.util.ArrayList;
import java.util.List;

public class ItemSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	private List<Object> items = new ArrayList<Object>();
  private final Context context;
  private int dropDownTextColor;
  private int textColor;
  private int gravity;
  private boolean useCustomText;

	public ItemSpinnerAdapter(Context context, ArrayList<String> items, int dropdownTextColor,
													int textColor, int gravity, DuctPicker ductPicker, boolean useCustomText) {
		// The strings are copied into this adapter's own list, so later changes to the caller's
		// list are not seen.
		this.items.addAll(items);
    this.context = context;
    this.dropDownTextColor = dropdownTextColor;
    this.textColor = textColor;
    this.gravity = gravity;
    this.picker = ductPicker;
    this.useCustomText = useCustomText;
    // Subscribers receive the DuctValues proxy each time the closed view is drawn in custom-text
    // mode.
    this.selectionSubject = rx.subjects.PublishSubject.create();
	}

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int i) {
    return items.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Item ids are simply their positions.
    return i;
  }

  DuctPicker picker;
  public rx.subjects.PublishSubject<DuctValues> selectionSubject;

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    TextView dropDownview = new TextView(context);
    // Padding values are raw pixels, not dp, so the row spacing changes with screen density.
    dropDownview.setPadding(64, 56, 16, 56);
    dropDownview.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xlarge));
    dropDownview.setGravity(Gravity.CENTER);
    if (items.get(position) instanceof String) {
    	 dropDownview.setText((String)items.get(position));
    } else {
        dropDownview.setText(items.get(position).toString());
    }
    dropDownview.setBackgroundColor(AppUtils.getColorCompat(context, R.color.white));
    dropDownview.setTextColor(AppUtils.getColorCompat(context, dropDownTextColor));
    dropDownview.setTypeface(RobotoTypefaces.getRegular(context));
    
    return dropDownview;
  }


  @Override
  public View getView(int position, View view, ViewGroup parent) {
    TextView textView = new TextView(context);

    textView.setGravity(gravity);
    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xxxlarge));
    textView.setTextColor(AppUtils.getColorCompat(context, textColor));
    textView.setTypeface(RobotoTypefaces.getRegular(context));
    String text;
    // The custom path needs both the flag and a picker; otherwise the item's toString is shown as
    // is.
    if (useCustomText && picker != null) {
      String pending = picker.getPairRectangularSizeText();
      if (pending == null || pending.isEmpty()) {
        Pair<Integer, DuctValues> selection = picker.getSelectedSizePair();
        DuctValues proxy = selection.second;
        int selectionIndex = selection.first;
        // The size is recomputed only when none is cached yet, or when the picker has flagged a
        // change and this position differs from the stored selection index.
        boolean refresh = picker.isSizeSelectionChanged() && selectionIndex != position;
        if (proxy.rectangularSize == null || refresh) {
          String str = items.get(position) instanceof String ? (String)items.get(position) : items.get(position).toString();
          // The item text is parsed to a width and converted to the rectangles equivalent to the
          // selection's round steel diameter.
          // The result is cached on proxy and recorded as the picker's selection together with
          // this position.
          int size = DuctSizeFormat.parse(str);
          proxy.rectangularSize = new RectDuctCalc().rectSize(size, proxy.roundSteelDiameter);
          // Clearing the change flag makes later draws reuse the cached rectangularSize instead of
          // recomputing it.
          picker.setSizeSelectionChanged(false);
          picker.setSelectedSizePair(new Pair<Integer, DuctValues>(position, proxy));
        }
        text = DuctSizeFormat.format(proxy.rectangularSize.middleSize, proxy.rectangularSize.middleHeight);
        // Emits on every draw through this branch, so subscribers can receive the same proxy
        // several times.
        selectionSubject.onNext(proxy);
      } else {
        // The pending text was already copied into a local, so clearing the picker's copy here
        // does not lose it; the next draw falls back to the computed size.
        picker.clearSavedRectangularSize();
        text = pending;
      }
    } else {
       text = items.get(position).toString();
    }
    textView.setText(text);
    textView.setGravity(Gravity.CENTER);
    return textView;
  }

}
