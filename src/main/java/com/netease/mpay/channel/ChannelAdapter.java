/*
 * Adapts a list of ChannelItem into grid cells, each showing the item's current icon, text colour
 * and title from item.info. It keeps the list object the caller passes, so changes the caller
 * makes appear after notifyDataSetChanged. With useChildLayout false, cells come from normalLayout
 * and recycled views are reused; with it true, each call inflates selectedLayout or normalLayout
 * afresh according to item.selected.
 */
package com.netease.mpay.channel;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.R;

import java.util.ArrayList;

public class ChannelAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<ChannelItem> items;
    private Resources resources;
    private boolean useChildLayout = false;

    public ChannelAdapter(Context context, ArrayList<ChannelItem> items, boolean useChildLayout)
    {
        this.context = context;
        this.items = items;

        resources = this.context.getResources();
        this.useChildLayout = useChildLayout;
    }

    /**
     * Recycling is used only in normal mode, because in child mode a recycled view could carry the
     * layout of the other selected state.
     */
    private View inflateItemView(ChannelItem item, View convertView, ViewGroup parent)
    {
        View layout;

        if (!useChildLayout)
        {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = inflater.inflate(item.normalLayout, parent, false);
            }
            else
            {
                layout = convertView;
            }
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item.selected)
            {
                layout = inflater.inflate(item.selectedLayout, parent, false);
            }
            else
            {
                layout = inflater.inflate(item.normalLayout, parent, false);
            }
        }

        return layout;
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ChannelItem item = items.get(position);

        View layout = inflateItemView(item, convertView, parent);
        // Tags the cell with its position as an Integer.
        layout.setTag(Integer.valueOf(position));

        ImageView iconView = (ImageView) layout.findViewById(R.id.channel_icon);
        TextView textView = (TextView) layout.findViewById(R.id.channel_title);

        // Icon and colour come from item.info, which selectChannel sets before notifying, so the
        // cell shows the latest selection.
        iconView.setImageResource(item.info.iconRes);
        textView.setTextColor(resources.getColor(item.info.textColor));
        textView.setText(item.info.title);

        // With a single item the cell is made non-clickable.
        if (getCount() == 1)
        {
            layout.setClickable(false);
        }

        return layout;
    }
}
