/*
 * Supplies the product grid's cells, drawing each product with the selected layout when its
 * selected flag is set and with the normal layout otherwise. Inflated cells are cached per
 * position in two maps, one per state, and later calls return them instead of the recycled view.
 * Changing a product's flag and calling notifyDataSetChanged switches which cached cell is shown.
 * The layout ids and the product list come from the ChannelItem passed in.
 */
package com.netease.mpay.channel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.mpay.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductAdapter extends BaseAdapter {

    private int normalLayoutRes;
    private int selectedLayoutRes;

    private ArrayList<ProductItem> products;
    private Context context;

    /**
     * Map each position to its cell. A cell is bound once when inflated and not refreshed
     * afterwards, so later edits to a product's text fields do not show.
     */
    private HashMap<Integer, View> normalViews;
    private HashMap<Integer, View> selectedViews;
    private int highlightedPos = -1;
    private int selectedPos = -1;
    private boolean scrolling = false;
    private String currencySymbol;

    public ProductAdapter(Context context, ChannelItem item) {
        this.context = context;
        this.products = item.info.products;
        this.currencySymbol = item.info.currencySymbol;
        this.normalLayoutRes = item.paddingLeft;
        this.selectedLayoutRes = item.paddingTop;
        this.normalViews = new HashMap<Integer, View>();
        this.selectedViews = new HashMap<Integer, View>();
    }

    /**
     * Fills the value, quantity and name lines; e.g. value "100" with symbol "$" and quantity 5
     * gives "100$" and "5". An empty or null list returns the view unfilled.
     */
    private View bindProductView(View view, ViewGroup parent, int position) {
        if (products == null || products.size() == 0) {
            return view;
        }

        ProductItem item = products.get(position);
        TextView mcardValue = (TextView) view.findViewById(R.id.product_value);
        TextView mcardNum = (TextView) view.findViewById(R.id.product_num);
        TextView mcardUnit = (TextView) view.findViewById(R.id.product_name);

        mcardValue.setText(item.value + currencySymbol);
        mcardNum.setText(item.quantity + "");
        // name and unit are joined with no space between them.
        mcardUnit.setText(item.name + item.unit);

        return view;
    }

    /**
     * Does nothing while both positions are set and equal; otherwise it records the position and
     * redraws.
     */
    public void setSelectedPosition(int position) {
        if (selectedPos != -1 && highlightedPos != -1 && selectedPos == highlightedPos) {
            return;
        }
        selectedPos = position;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives no cells, so getView is never asked for one.
        return products == null ? 0 : products.size();
    }

    @Override
    public Object getItem(int position) {
        return products == null ? null : products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Log.d("ProductAdapter", "product#" + position + ",view = " + view);
        View resultView = null;
        if ((position != highlightedPos && scrolling)
                || (position != selectedPos && scrolling)) {
            resultView = view;
        } else {
            // inflated views are cached per position, separately for selected and normal state
            if (products.get(position).selected) {
                // E.g. tapping cell 2 inflates and caches its selected cell; tapping another cell
                // later brings back the normal cell cached for 2 on its first draw.
                resultView = selectedViews.get(Integer.valueOf(position));
                if (resultView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(selectedLayoutRes, parent, false);
                    resultView = bindProductView(view, parent, position);
                    selectedViews.put(Integer.valueOf(position), resultView);
                }
            } else {
                resultView = normalViews.get(Integer.valueOf(position));
                if (resultView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(normalLayoutRes, parent, false);
                    resultView = bindProductView(view, parent, position);
                    normalViews.put(Integer.valueOf(position), resultView);
                }
            }
            // When the highlighted cell is drawn, the highlight moves to the selected position.
            if (position == highlightedPos) {
                highlightedPos = selectedPos;
            }
        }
        return resultView;
    }
}
