/*
 * Abstract ContentProvider base that declares a per-thread Boolean flag, inTransaction.
 */
package com.mivorio.dev459376.app963635;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
