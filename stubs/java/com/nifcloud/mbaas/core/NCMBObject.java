// Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core), which no registry
// serves: written from this app's calls (config/transfer), with only the members it uses.
// Objects live in an in-process store, one list per class name.
package com.nifcloud.mbaas.core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class NCMBObject {

    /**
     * Saved objects per class name. Each entry is a copy, so an object changed after save
     * changes the store only when saved again.
     */
    static final HashMap<String, ArrayList<NCMBObject>> STORE = new HashMap<String, ArrayList<NCMBObject>>();

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Callbacks are delivered on the main thread, after the call that started the work returns.
     */
    static void deliver(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    final String className;
    private final HashMap<String, Object> fields = new HashMap<String, Object>();
    private String objectId = null;
    private Date createDate = null;

    public NCMBObject(String className) {
        this.className = className;
    }

    NCMBObject copy() {
        NCMBObject copy = new NCMBObject(className);
        copy.fields.putAll(fields);
        copy.objectId = objectId;
        copy.createDate = createDate;
        return copy;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
    }

    /**
     * Null when the key is absent or its value is not a String.
     */
    public String getString(String key) {
        Object value = fields.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    public Date getCreateDate() {
        return createDate;
    }

    /**
     * The value a query compares or orders by; createDate and objectId are read like fields.
     */
    Object valueForKey(String key) {
        if ("createDate".equals(key)) {
            return createDate;
        }
        if ("objectId".equals(key)) {
            return objectId;
        }
        return fields.get(key);
    }

    /**
     * The first save stamps objectId and createDate and adds the object; a later save replaces
     * the stored entry with the same objectId.
     */
    public void saveInBackground(final DoneCallback callback) {
        synchronized (STORE) {
            ArrayList<NCMBObject> list = STORE.get(className);
            if (list == null) {
                list = new ArrayList<NCMBObject>();
                STORE.put(className, list);
            }
            if (objectId == null) {
                objectId = UUID.randomUUID().toString();
                createDate = new Date();
                list.add(copy());
            } else {
                boolean replaced = false;
                for (int i = 0; i < list.size(); i++) {
                    if (objectId.equals(list.get(i).objectId)) {
                        list.set(i, copy());
                        replaced = true;
                        break;
                    }
                }
                if (!replaced) {
                    list.add(copy());
                }
            }
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                // This stub always passes null here. The real SDK saves over the network and
                // reports a failure through an NCMBException.
                callback.done(null);
            }
        });
    }

    /**
     * Removes the stored entry with this object's objectId; an object never saved removes nothing.
     */
    public void deleteObjectInBackground(final DoneCallback callback) {
        synchronized (STORE) {
            ArrayList<NCMBObject> list = STORE.get(className);
            if (list != null && objectId != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (objectId.equals(list.get(i).objectId)) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.done(null);
            }
        });
    }
}
