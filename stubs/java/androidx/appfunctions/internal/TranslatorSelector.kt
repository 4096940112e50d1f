/*
 * Stand-in for androidx.appfunctions (not served by any registry here): the translator types that
 * NullTranslatorSelector and Dependencies name.
 */
package androidx.appfunctions.internal

import androidx.appfunctions.metadata.AppFunctionSchemaMetadata

interface Translator

interface TranslatorSelector {
    fun getTranslator(schemaMetadata: AppFunctionSchemaMetadata): Translator?
}
