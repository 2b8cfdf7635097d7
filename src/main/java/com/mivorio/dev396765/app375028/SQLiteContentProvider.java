package com.mivorio.dev396765.app375028;

import android.content.ContentProvider;

/**
 * ThreadLocal gives each thread its own flag, which reads null until that thread sets it.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Keeps track of whether the current thread is in a transaction.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
