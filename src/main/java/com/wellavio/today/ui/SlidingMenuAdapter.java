/*
 * Binds SlidingMenuItem entries, added through the ArrayAdapter methods, to rows inflated from
 * sliding_menu_item. A recycled row is reused when offered, and each row shows the item's icon,
 * title and subtitle resources.
 */
package com.wellavio.today.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellavio.today.R;

public class SlidingMenuAdapter extends ArrayAdapter<SlidingMenuItem>{

    private Context mContext;

    public SlidingMenuAdapter(Context context) {
        // Resource id 0 is passed because getView inflates its own layout and never uses
        // ArrayAdapter's default row.
        super(context, 0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.sliding_menu_item, parent, false);
        }

        SlidingMenuItem menuItem = getItem(position);
        // The item is stored as the row's tag, so code holding only the row view can tell which
        // entry it shows.
        convertView.setTag(menuItem);

        ImageView icon = (ImageView) convertView.findViewById(R.id.connect_icon);
        icon.setImageResource(menuItem.iconResId);

        TextView menuTitle = (TextView) convertView.findViewById(R.id.menu_title);
        menuTitle.setText(menuItem.titleResId);

        TextView subMenuTitle = (TextView) convertView.findViewById(R.id.sub_menu_title);
        subMenuTitle.setText(menuItem.subTitleResId);
        // The enabled flag affects only the subtitle view, not the row as a whole.
        subMenuTitle.setEnabled(menuItem.enable);

        return convertView;
    }

}
