/*
 * Declares CopicSet as an empty class with no properties or methods.
 */
package com.zalvato.copiccollection_android.model

class CopicSet
