/*
 * Holds one channel tab's layouts, icons and colours, its ChannelInfo, and whether it is selected;
 * the colours default to the green and gray resources. reset clears selected on every ProductItem
 * in the info tree, walking child ChannelInfo entries depth-first.
 */
package com.netease.mpay.channel;

import com.netease.mpay.R;

import java.util.ArrayList;

public class ChannelItem
{
    public int unselectedIconRes;
    public int selectedIconRes;
    public int selectedColor = R.color.netease_mpay__color_green;
    public int unselectedColor = R.color.netease_mpay__color_gray_90;
    public int normalLayout;
    public int selectedLayout;
    public ChannelInfo info;
    public boolean selected = false;
    public int paddingLeft;
    public int marginTop;
    public int paddingTop;

    /**
     * Recurses into children before clearing this node's products; null or empty child lists and
     * null product lists are skipped.
     */
    private void resetRecursive(ChannelInfo info)
    {
        ArrayList<ChannelInfo> infos = info.children;
        ArrayList<ProductItem> products = info.products;

        if (infos != null && infos.size() > 0)
        {
            for (ChannelInfo childInfo : infos)
            {
                resetRecursive(childInfo);
            }
        }

        if (products != null)
        {
            for (ProductItem item : products)
            {
                item.selected = false;
            }
        }
    }

    public void reset()
    {
        // An item without info has nothing to reset.
        if (info == null)
            return;

        resetRecursive(info);
    }
}
