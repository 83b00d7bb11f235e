/*
 * Row adapters for list views: a subclass supplies the items, one layout is inflated per row, and
 * a ViewBinder fills each row. ArrayListAdapter reads straight from the caller's ArrayList and
 * attaches itself to the ListView when built.
 */
package com.netease.mpay.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ListAdapters {

    /**
     * Inflates one layout per row and lets a ViewBinder fill it with the row's item.
     */
    public static abstract class BaseListAdapter<T> extends BaseAdapter {
        public interface ViewBinder<T> {
            void bind(View view, T value, int position);
        }

        private final LayoutInflater inflater;
        private final int layout;
        private final ViewBinder<T> binder;

        protected BaseListAdapter(Context context, int layout, ViewBinder<T> binder) {
            this.inflater = LayoutInflater.from(context);
            this.layout = layout;
            this.binder = binder;
        }

        @Override
        public abstract T getItem(int position);

        /**
         * The id is the row's position, so ids move when items are added or removed above a row.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row still shows the values of its previous item, so the binder must set
            // every part of the view, not only the ones that differ.
            View view = convertView != null ? convertView : inflater.inflate(layout, parent, false);
            binder.bind(view, getItem(position), position);
            return view;
        }
    }

    /**
     * Shows a live list in a ListView: it sets itself as the view's adapter.
     */
    public static class ArrayListAdapter<T> extends BaseListAdapter<T> {
        /**
         * This is the caller's own list, not a copy; after changing it, the caller must call
         * notifyDataSetChanged for the ListView to redraw.
         */
        private final ArrayList<T> items;

        public ArrayListAdapter(Context context, ListView listView, ArrayList<T> items, int layout, ViewBinder<T> binder) {
            super(context, layout, binder);
            this.items = items;
            // The list is assigned before this call, so the ListView can ask for the count at
            // once.
            listView.setAdapter(this);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public T getItem(int position) {
            return items.get(position);
        }
    }
}
