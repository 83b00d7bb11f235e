package com.netease.mpay.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The account drop-down of the URS login box.
 */
public class DropDownAdapterHelper {

    /**
     * Sets an adapter on the box and adds a watcher that, on each change, lists the accounts (and
     * the more items, if any) starting with the typed text and shows them. Removing the watcher
     * turns the suggestions off.
     */
    public static TextWatcher createUrsAdapterWatcher(Activity activity, final AutoCompleteTextView input, int layout,
            int textViewId, final String[] accounts, final String[] more) {
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, layout, textViewId, new ArrayList<String>());
        // The box never filters by itself: the watcher decides what is listed.
        input.setThreshold(Integer.MAX_VALUE);
        input.setAdapter(adapter);
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().toLowerCase(Locale.US);
                adapter.clear();
                if (text.length() > 0) {
                    addMatches(adapter, accounts, text);
                    addMatches(adapter, more, text);
                }
                if (adapter.getCount() > 0 && input.hasFocus()) {
                    input.showDropDown();
                } else {
                    input.dismissDropDown();
                }
            }
        };
        input.addTextChangedListener(watcher);
        return watcher;
    }

    private static void addMatches(ArrayAdapter<String> adapter, String[] items, String text) {
        if (items == null) {
            return;
        }
        for (String item : items) {
            String lower = item.toLowerCase(Locale.US);
            if (lower.startsWith(text) && !lower.equals(text)) {
                adapter.add(item);
            }
        }
    }

    /**
     * In landscape the soft keyboard covers the screen, so no drop-down can be seen.
     */
    public static boolean isDropDownAvailable(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void closeDropDown(AutoCompleteTextView input) {
        input.dismissDropDown();
    }
}
