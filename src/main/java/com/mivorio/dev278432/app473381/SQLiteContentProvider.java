/*
 * Abstract ContentProvider base that keeps a per-thread transaction flag.
 */
package com.mivorio.dev278432.app473381;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
