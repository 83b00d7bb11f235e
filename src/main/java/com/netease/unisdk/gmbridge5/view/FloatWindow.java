/*
 * Puts a float button on the host activity's decor view and grows a row of menu items inside it. A
 * tap on the button folds an open row away, or else asks GmBridge for menus. showExpandLayout
 * rebuilds the row from DataManager's menus and then sets the red dots from DataManager's red-id
 * set. Each item's tag holds its menu_id, which showRed matches against that set. Tapping an item
 * clears its id, hides the row and opens the item's refer page. The context must be an Activity,
 * because the constructor casts it to reach the window.
 */
package com.netease.unisdk.gmbridge5.view;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.unisdk.gmbridge5.GmBridge;
import com.netease.unisdk.gmbridge5.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Set;

/**
 * The GM float button over the game's window. A tap asks for the menus (GmBridge.requestMenus)
 * or folds them away; a menu item opens its page. Red dots mark menus with unread messages.
 */
public class FloatWindow {

    private final Context mContext;
    private final GmBridge mGmBridge;
    private final LinearLayout mRoot;
    private final ImageView mRed;
    private final LinearLayout mExpand;

    /**
     * gravity places the root inside the decor view's FrameLayout; for example, Gravity.TOP |
     * Gravity.LEFT pins it to the top-left corner. The root starts GONE, so nothing shows until
     * show() is called.
     */
    public FloatWindow(Context context, GmBridge gmBridge, int gravity) {
        mContext = context;
        mGmBridge = gmBridge;
        mRoot = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.uni_gm_float_view, null);
        mRed = (ImageView) mRoot.findViewById(R.id.icon_red_iv);
        mRoot.findViewById(R.id.icon_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mExpand is assigned further down, but this listener runs only on a tap, after
                // the constructor has finished, so the field is set by then.
                if (mExpand.getVisibility() == View.VISIBLE) {
                    mExpand.setVisibility(View.GONE);
                } else {
                    // The row stays hidden here; only showExpandLayout makes it visible.
                    mGmBridge.requestMenus();
                }
            }
        });
        mExpand = new LinearLayout(context);
        mExpand.setBackgroundResource(R.drawable.uni_gm_f_expand_bg);
        mExpand.setGravity(Gravity.CENTER_VERTICAL);
        mExpand.setVisibility(View.GONE);
        mRoot.addView(mExpand);
        mRoot.setVisibility(View.GONE);
        ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        decor.addView(mRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
    }

    public void show() {
        mRoot.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mExpand.setVisibility(View.GONE);
        mRoot.setVisibility(View.GONE);
    }

    /** Lists the menus of the last token answer, each tagged with its menu_id. */
    public void showExpandLayout() {
        // Old items are cleared first, so a second call rebuilds the row instead of appending to
        // it.
        mExpand.removeAllViews();
        JSONArray menus = mGmBridge.getDataManager().getMenus();
        int margin = mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_expand_item_margin);
        for (int i = 0; i < menus.length(); i++) {
            final JSONObject menu = menus.optJSONObject(i);
            // Entries that are not JSON objects are skipped and get no divider.
            if (menu == null) {
                continue;
            }
            // A divider goes only between two added items: three menus give item, line, item,
            // line, item.
            if (mExpand.getChildCount() > 0) {
                View line = new View(mContext);
                line.setBackgroundColor(mContext.getResources().getColor(R.color.uni_gm_text_color));
                mExpand.addView(line, new LinearLayout.LayoutParams(
                        mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_expand_item_line_width),
                        mContext.getResources().getDimensionPixelSize(R.dimen.uni_gm_f_expand_item_line_height)));
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, margin, margin, margin);
            mExpand.addView(createItem(menu), lp);
        }
        mExpand.setVisibility(View.VISIBLE);
        // The dots are set after the items exist, because showRed finds them by walking mExpand's
        // children.
        showRed(mGmBridge.getDataManager().getRedIds());
    }

    private View createItem(final JSONObject menu) {
        final String menuId = menu.optString("menu_id");
        FrameLayout item = new FrameLayout(mContext);
        // showRed matches this tag against redIds, and uses it to tell items apart from divider
        // lines, which carry no tag.
        item.setTag(menuId);
        LinearLayout column = new LinearLayout(mContext);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView icon = new ImageView(mContext);
        icon.setId(R.id.icon_iv);
        // getIdentifier returns 0 when no drawable matches. An icon "mail" looks up uni_gm_f_mail
        // and falls back to uni_gm_f_icon if that drawable is absent.
        int iconId = mContext.getResources().getIdentifier("uni_gm_f_" + menu.optString("icon"),
                "drawable", mContext.getPackageName());
        icon.setImageResource(iconId != 0 ? iconId : R.drawable.uni_gm_f_icon);
        column.addView(icon);
        TextView name = new TextView(mContext);
        name.setText(menu.optString("name"));
        name.setTextColor(mContext.getResources().getColor(R.color.uni_gm_text_color));
        column.addView(name);
        item.addView(column);
        ImageView red = new ImageView(mContext);
        // The item reuses the button's dot id; findViewById on the item searches only that item,
        // so showRed reaches this item's own dot.
        red.setId(R.id.icon_red_iv);
        red.setImageResource(R.drawable.uni_gm_f_red);
        red.setVisibility(View.GONE);
        item.addView(red, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu's unread mark is cleared before its page opens, and the dots are
                // redrawn so the button's dot goes off once no other menu is unread.
                mGmBridge.getDataManager().removeRedId(menuId);
                showRed(mGmBridge.getDataManager().getRedIds());
                mExpand.setVisibility(View.GONE);
                mGmBridge.openGMPage(menu.optString("refer"));
            }
        });
        return item;
    }

    /** A dot on the button while any menu has one; a dot on each listed menu in redIds. */
    public void showRed(Set<String> redIds) {
        // The button's dot follows the whole set, whether or not the row is shown.
        mRed.setVisibility(redIds.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < mExpand.getChildCount(); i++) {
            View child = mExpand.getChildAt(i);
            // Divider lines have no tag and no dot; without this check, findViewById on them would
            // return null.
            if (child.getTag() != null) {
                child.findViewById(R.id.icon_red_iv).setVisibility(
                        redIds.contains(child.getTag()) ? View.VISIBLE : View.GONE);
            }
        }
    }
}
