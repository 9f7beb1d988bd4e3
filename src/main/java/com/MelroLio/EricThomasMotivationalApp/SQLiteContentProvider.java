/*
 * Abstract ContentProvider base that holds one Boolean for each thread.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
