// Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core), which no registry
// serves: written from this app's calls (config/transfer), with only the members it uses.
// Objects live in an in-process store, one list per class name.
package com.nifcloud.mbaas.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NCMBQuery<T extends NCMBObject> {

    private final String className;
    private final HashMap<String, Object> equalTo = new HashMap<String, Object>();
    private final ArrayList<String> orderKeys = new ArrayList<String>();
    private final ArrayList<Boolean> orderAscending = new ArrayList<Boolean>();
    /**
     * 0 or less means no limit.
     */
    private int limit = 0;

    public NCMBQuery(String className) {
        this.className = className;
    }

    public void whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
    }

    public void addOrderByAscending(String key) {
        orderKeys.add(key);
        orderAscending.add(true);
    }

    public void addOrderByDescending(String key) {
        orderKeys.add(key);
        orderAscending.add(false);
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Keeps the objects whose values equal every whereEqualTo value, sorts them by the order keys
     * in the order they were added (nulls first when ascending), then cuts the list to the limit.
     * Each result is a copy of the stored object.
     */
    public void findInBackground(final FindCallback<T> callback) {
        final ArrayList<T> results = new ArrayList<T>();
        synchronized (NCMBObject.STORE) {
            List<NCMBObject> list = NCMBObject.STORE.get(className);
            if (list != null) {
                for (NCMBObject obj : list) {
                    boolean matches = true;
                    for (Map.Entry<String, Object> entry : equalTo.entrySet()) {
                        Object value = obj.valueForKey(entry.getKey());
                        Object expected = entry.getValue();
                        if (expected == null ? value != null : !expected.equals(value)) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        results.add((T) obj.copy());
                    }
                }
            }
        }
        Collections.sort(results, new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                for (int i = 0; i < orderKeys.size(); i++) {
                    Object v1 = o1.valueForKey(orderKeys.get(i));
                    Object v2 = o2.valueForKey(orderKeys.get(i));
                    int result;
                    if (v1 == null || v2 == null) {
                        result = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
                    } else {
                        result = ((Comparable<Object>) v1).compareTo(v2);
                    }
                    if (result != 0) {
                        return orderAscending.get(i) ? result : -result;
                    }
                }
                return 0;
            }
        });
        while (limit > 0 && results.size() > limit) {
            results.remove(results.size() - 1);
        }
        NCMBObject.deliver(new Runnable() {
            @Override
            public void run() {
                // This stub never reports an error. The real SDK queries over the network and
                // passes an NCMBException when that fails.
                callback.done(results, null);
            }
        });
    }
}
