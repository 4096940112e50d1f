/*
 * Lets SafeContentProviderClientTest check which operation ran, and with which arguments, from the
 * result alone.
 */
package com.yandex.tv.services.common

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle

/**
 * The host's content provider for the tests: each operation answers with something that tells it
 * apart, and with [failure] set every operation throws it.
 */
class NotesProvider : ContentProvider() {
    var failure: RuntimeException? = null

    /**
     * Throws the stored failure when one is set and otherwise evaluates value; onCreate and
     * getType bypass it, so they never fail.
     */
    private fun <T> answer(value: () -> T): T = failure?.let { throw it } ?: value()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?,
                       selectionArgs: Array<String>?, sortOrder: String?): Cursor = answer {
        // Echoes the selection as the single row's title, or all when it is null, so a query with
        // recent returns one row holding recent.
        MatrixCursor(arrayOf("title")).apply { addRow(arrayOf(selection ?: "all")) }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = answer {
        Bundle().apply { putString("answer", "$method($arg)") }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = answer {
        ContentUris.withAppendedId(uri, values!!.getAsLong("id"))
    }

    /**
     * Ten per row, so two rows give 20.
     */
    override fun bulkInsert(uri: Uri, values: Array<ContentValues>) = answer { values.size * 10 }

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
                        selectionArgs: Array<String>?) = answer { selectionArgs!!.size }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = answer { 7 }

    override fun getType(uri: Uri): String? = null
}
