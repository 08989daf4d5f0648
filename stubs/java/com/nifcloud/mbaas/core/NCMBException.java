// Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core), which no registry
// serves: written from this app's calls (config/transfer), with only the members it uses.
// Objects live in an in-process store, one list per class name.
package com.nifcloud.mbaas.core;

public class NCMBException extends Exception {
}
