/*
 * Requests the listInventory action for the current app name and parses each reply line into a
 * Product. The first two whitespace-separated fields give the identifier and an integer duration.
 * The context supplied at construction is kept only to look up that app name.
 */
package com.fenlarex.android.services.contentmanager;

import android.content.Context;

import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class InventoryListKey extends ContentKeyBase {
    private final static int PRODUCT_ID = 0;
    private final static int DURATION = 1;

    private Context context;

    public InventoryListKey(Context context) {
        this.context = context;
    }

    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager icm) {
        return icm.urlForAction("listInventory." + Config.getAppName(context) + ".", credentials);
    }

    @Override
    public Object interpretData(byte[] data) {
        String s = StringDecoder.stringFromUTF8Data(data);
        List<Product> inventory = new LinkedList<Product>();
        StringTokenizer st = StringDecoder.tokenizerForResponse(s);

        String line;
        while (st.hasMoreTokens()) {
            line = st.nextToken();
            // For the line abc 12 the split gives abc and 12. A line with a single field throws
            // ArrayIndexOutOfBoundsException, and a non-numeric duration throws
            // NumberFormatException.
            String[] items = line.split("\\s+");

            Product product = new Product(items[PRODUCT_ID], Integer.valueOf(items[DURATION]));
            inventory.add(product);
        }

        return inventory;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the stored context, so keys built from different contexts compare
        // equal.
        return (o instanceof InventoryListKey);
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "InventoryListKey";
    }
}
