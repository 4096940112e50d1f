/*
 * Stand-in for androidx.appfunctions (not served by any registry here): the schema metadata type
 * that TranslatorSelector takes.
 */
package androidx.appfunctions.metadata

class AppFunctionSchemaMetadata
