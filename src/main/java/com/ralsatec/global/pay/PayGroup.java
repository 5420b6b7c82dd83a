/*
 * Builds the list of payment choices to show: groupByChannel drops items whose channel is
 * unavailable or not allowed on the current network. Items with no group type pass through
 * unchanged, while items that share a group type are folded into one PayGroup placed where the
 * first of them appeared. A PayGroup is itself a PayItem whose channel is that group type, and it
 * forwards getPayItem and getChannel to a representative item once one is set.
 */
package com.ralsatec.global.pay;

import android.content.Context;

import com.ralsatec.global.cache.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PayGroup extends PayItem {
    private List<PayItem> items;
    private int position;
    private PayItem representative;
    private Context context;

    public PayGroup(PayItem item, Context context) {
        this.channel = item.channel.getGroupType();
        this.context = context;
        items = new ArrayList<>(1);
        items.add(item);
        position = -1;
    }

    private void addItem(PayItem other) {
        items.add(other);
    }

    @Override
    public PayItem getPayItem() {
        // Null while no representative is set, so callers must handle a group that has no chosen
        // item.
        return representative == null ? null : representative.getPayItem();
    }

    @Override
    public PayChannelType getChannel() {
        // Falls back to the group type taken from the first item at construction.
        return representative == null ? channel : representative.getChannel();
    }

    public List<PayItem> getItems() {
        return items;
    }

    public static List<PayItem> groupByChannel(PayItem[] items, Context context) {
        // Read once and applied to every item in the list.
        int networkType = NetworkUtils.getConnectionType(context);
        List<PayItem> items1 = new ArrayList<>();
        if (items != null) {
            List<PayGroup> groups = new ArrayList<>();
            for (PayItem i : items) {
                // Example: with A and C sharing a group type and B having none, the result is
                // [group(A, C), B].
                if (i.getChannel().isAvailable() && i.matches(networkType)) {
                    PayChannelType pct = i.channel.getGroupType();
                    if (pct != null) {
                        PayGroup g = null;
                        // Linear search over the groups found so far, which keeps the groups in
                        // first-seen order.
                        for (PayGroup group : groups) {
                            if (group.channel == pct) {
                                g = group;
                                break;
                            }
                        }
                        if (g == null) {
                            g = new PayGroup(i, context);
                            groups.add(g);
                            items1.add(g);
                        }
                        else {
                            g.addItem(i);
                        }
                    }
                    else {
                        items1.add(i);
                    }
                }
            }
        }
        return items1;
    }

    public static List<PayItem> groupListByChannel(List<PayItem> items, Context context) {
        // A null list throws here, whereas a null array passed to groupByChannel gives an empty
        // list.
        return groupByChannel(items.toArray(new PayItem[0]), context);
    }
}
