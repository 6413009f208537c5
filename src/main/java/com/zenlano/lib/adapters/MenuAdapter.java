/*
 * Renders menu entries as single-title rows, choosing one of two row layouts from each entry's
 * mFocus flag and tinting the row at mSelectedPosition. getItemViewType and getViewTypeCount tell
 * the list how many recycled view kinds exist, so a convertView handed back to getView always
 * comes from the same layout as the position being bound. getView inflates a row only when no view
 * is recycled and caches its title TextView in a ViewHolder tag. mSelectedPosition is public state
 * read on each bind, so rows only show a new value once they are rebound.
 */
package com.zenlano.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlano.lib.R;
import com.zenlano.lib.objects.MenuEntry;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<MenuEntry>  {

  public static final String TAG = MenuAdapter.class.getSimpleName();

  public LayoutInflater mInflater;

  /**
   * Defaults to 0, so the first row is highlighted until a caller changes it.
   */
  public int mSelectedPosition = 0;

  public MenuAdapter(final Context context, final List<MenuEntry> entries) {
    super(context, 0, entries);
    mInflater = LayoutInflater.from(context);
  }

  @Override
  public int getItemViewType(final int position) {
    // Only an mFocus of exactly 1 selects the focus layout; any other value falls back to the
    // plain row.
    return getItem(position).mFocus == 1 ? LINE_ITEM_FOCUS : LINE_ITEM;
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {

    int type = getItemViewType(position);

    ViewHolder viewHolder;

    // Si convertView est à null, on crée d'abord les views et on les met en tag
    // On a pas besoin de le faire si elles ont déjà été crées
    if (convertView == null) {

      viewHolder = new ViewHolder();

      switch (type) {
        case LINE_ITEM_FOCUS:
          convertView = mInflater.inflate(R.layout.menu_line_focus, parent, false);
          break;
        case LINE_ITEM:
        default:
          convertView = mInflater.inflate(R.layout.menu_line, parent, false);
          break;
      }

      // Forces full-width, content-height list params on the inflated row.
      convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      viewHolder.title = (TextView) convertView.findViewById(R.id.item_title);

      convertView.setTag(viewHolder);
    }
    else {
      // The tag was set when this view was inflated, and view types keep layouts apart, so the
      // holder's title matches this row's layout.
      viewHolder = (ViewHolder) convertView.getTag();
    }

    MenuEntry menuEntry = getItem(position);

    if (menuEntry == null) return convertView;

    switch (type) {
      // Ligne mise en avant
      case LINE_ITEM_FOCUS:
        viewHolder.title.setText(menuEntry.mLabel);
        viewHolder.title.setTextColor(getContext().getResources().getColor(R.color.colorApp));
        break;

      // Ligne simple
      case LINE_ITEM:
        viewHolder.title.setText(menuEntry.mLabel);
        viewHolder.title.setTextColor(getContext().getResources().getColor(R.color.colorTextDark));
        break;
    }

    // Applied on every bind, not just the selected row, so a recycled view that was highlighted is
    // reset to transparent.
    convertView.setBackgroundColor(getContext().getResources().getColor(mSelectedPosition == position ? R.color.colorMenuListBgSelected : android.R.color.transparent));

    return convertView;
  }

  @Override
  public int getViewTypeCount() {
    // Must equal the number of distinct values getItemViewType returns (0 and 1), because the list
    // expects types in the range 0 to count minus one.
    return MAX_FORMAT;
  }

  public static final int LINE_ITEM_FOCUS    = 0;
  public static final int LINE_ITEM          = 1;
  public static final int MAX_FORMAT         = 2;

  class ViewHolder {

    TextView title;

  }

}
