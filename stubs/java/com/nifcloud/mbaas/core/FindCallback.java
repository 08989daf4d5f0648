// Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core), which no registry
// serves: written from this app's calls (config/transfer), with only the members it uses.
// Objects live in an in-process store, one list per class name.
package com.nifcloud.mbaas.core;

import java.util.List;

public interface FindCallback<T extends NCMBObject> {
    /**
     * results is never null here: the store answers with an empty list when nothing matches.
     */
    void done(List<T> results, NCMBException e);
}
