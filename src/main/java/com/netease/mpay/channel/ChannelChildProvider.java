/*
 * Turns one channel's info into a single selectable entry. When that entry is selected, it fills
 * the given pane with a grid of the channel's products, a tips line and a pay button.
 * onChannelSelected stores the chosen entry and its code, and the grid's item listener stores the
 * tapped product. The pay button's listener then hands all three to launchWebPay, which opens the
 * web-view payment page for result. That page's result is passed unchanged to the host activity,
 * which then finishes.
 */
package com.netease.mpay.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.MpayActivity;
import com.netease.mpay.R;

import java.util.ArrayList;

public class ChannelChildProvider implements ChannelActivity.ChannelCallback {

    private Activity activity;
    private String orderTitle;

    private String merchantOrder;

    private ProductItem selectedProduct;
    private ChannelItem config;

    public ChannelChildProvider(Activity activity, String orderTitle) {
        this.activity = activity;
        this.orderTitle = orderTitle;
    }

    /**
     * Reuses the extras of the intent that started the host activity and overwrites five keys with
     * this order's currency, merchant order code, note, title and amount. It then opens the
     * "pay_webview" page with request code 2, whose result arrives in onActivityResult.
     */
    private void launchWebPay() {
        Bundle bundle = activity.getIntent().getExtras();
        bundle.remove("22");
        bundle.remove("17");
        bundle.remove("18");
        bundle.remove("15");
        bundle.remove("21");
        bundle.putString("22", config.info.currency);
        bundle.putString("17", merchantOrder);
        bundle.putString("18", config.info.note);
        bundle.putString("21", orderTitle);
        // The pay button stays disabled until a product is tapped, so a null product means paying
        // with no selection; the amount is then sent as "0".
        if (selectedProduct != null) {
            bundle.putString("15", selectedProduct.value);
        } else {
            bundle.putString("15", "0");
        }
        Intent intent = MpayActivity.getLaunchIntent(activity, "pay_webview", bundle);
        activity.startActivityForResult(intent, 2);
    }

    private void showTips(ChannelItem item, View layoutView) {
        TextView tipsView = (TextView) layoutView.findViewById(R.id.child_tips);
        String tips = item.info.tips;
        // Blank tips, such as null or "  ", hide the view so the pane shows no empty line;
        // otherwise the pay-note string is put in front of the tips text.
        if (tips == null || tips.trim().equals("")) {
            tipsView.setVisibility(View.GONE);
            return;
        }

        String note = activity.getResources().getString(R.string.netease_mpay__pay_note);
        if (note != null) {
            tips = note + tips;
        }
        tipsView.setText(tips);

    }

    /**
     * Returns at most one entry, which wraps the given info; origin itself is changed too, taking
     * the entry's icon, its unselected color and the paymentwall title string.
     */
    @Override
    public ArrayList<ChannelItem> getChannels(ChannelInfo origin) {
        ArrayList<ChannelItem> items = new ArrayList<ChannelItem>();
        Resources resources = activity.getResources();
        // Returns the empty list when the channel has no products.
        if (origin.products == null) {
            return items;
        }

        ChannelItem configItem = new ChannelItem();
        configItem.selectedIconRes = R.drawable.netease_mpay__pay_paymentwall;
        configItem.unselectedIconRes = R.drawable.netease_mpay__pay_paymentwall;
        // The paddingLeft and paddingTop fields carry layout resources here; ProductAdapter
        // inflates them as the normal and the selected grid cell.
        configItem.paddingLeft = R.layout.netease_mpay__channel_child_grid_item;
        configItem.paddingTop = R.layout.netease_mpay__channel_child_grid_item_selected;
        configItem.normalLayout = R.layout.netease_mpay__channel_child_tab_item;
        configItem.selectedLayout = R.layout.netease_mpay__channel_child_tab_item;
        configItem.selected = false;

        origin.iconRes = configItem.unselectedIconRes;
        origin.textColor = configItem.unselectedColor;
        origin.title = resources.getString(R.string.netease_mpay__paymentwall_title);
        configItem.info = origin;

        items.add(configItem);
        return items;
    }

    /**
     * Forwards any result from the payment page, code and data unchanged, to whoever started the
     * host activity, then closes it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * Rebuilds the pane from scratch on each selection; config and merchantOrder are kept for
     * launchWebPay, so a later selection replaces them.
     */
    @Override
    public void onChannelSelected(View layoutView, final ChannelItem item, int position) {
        ViewGroup layout = (ViewGroup) layoutView;
        layout.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        config = item;
        merchantOrder = item.info.code;

        View view = inflater.inflate(
                R.layout.netease_mpay__channel_child_pay_amount, layout, false);
        final GridView gridView = (GridView) view.findViewById(R.id.child_content);
        final Button payButton = (Button) view.findViewById(R.id.child_pay);
        // The first grid tap enables it, and no path here disables it again.
        payButton.setEnabled(false);

        final ProductAdapter adapter = new ProductAdapter(activity, item);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int tappedPosition, long id) {
                payButton.setEnabled(true);
                // Marks only the tapped product as selected and clears the rest; e.g. tapping
                // position 1 of three products leaves the flags false, true, false and points
                // selectedProduct at the second product.
                for (int i = 0; i < item.info.products.size(); i++) {
                    if (tappedPosition == i) {
                        selectedProduct = item.info.products.get(i);
                        item.info.products.get(i).selected = true;
                    } else {
                        item.info.products.get(i).selected = false;
                    }
                }
                // Makes the grid ask the adapter for its views again, so each cell switches to its
                // selected or normal layout.
                adapter.notifyDataSetChanged();
            }
        });
        showTips(item, view);
        layout.addView(view);

        // Finds the same button as payButton; its listener is set after the view is already in the
        // pane.
        view.findViewById(R.id.child_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchWebPay();
            }
        });
    }

}
