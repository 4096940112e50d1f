/*
 * Fallback selector that returns null for every schema metadata. Dependencies uses it when
 * findImpl throws for the translator selector.
 */
package com.yandex.tv.features.appfunctions.sdk

import android.annotation.SuppressLint
import androidx.appfunctions.internal.Translator
import androidx.appfunctions.internal.TranslatorSelector
import androidx.appfunctions.metadata.AppFunctionSchemaMetadata

@SuppressLint("RestrictedApi")
internal class NullTranslatorSelector : TranslatorSelector {
    override fun getTranslator(schemaMetadata: AppFunctionSchemaMetadata): Translator? {
        return null
    }
}
