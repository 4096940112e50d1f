/*
 * Runs single content provider requests for callers that must not see exceptions. Each public
 * static method builds a short-lived instance, which acquires an unstable client for a URI or
 * authority name and picks a strategy. It then calls the matching private instance method, which
 * hands the real provider call to the strategy as a lambda. Try-with-resources closes the instance
 * once the result exists, so each client serves one request. Exceptions from acquiring, calling or
 * closing are reported to IpcErrorTrackerHolder under the caller's log tag and become error
 * results. The OnError overloads also pass the failure to the callback.
 */
package com.yandex.tv.services.common;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.tv.services.common.call.strategy.CallStrategy;
import com.yandex.tv.services.common.call.strategy.SimpleCallStrategy;

import java.util.ArrayList;

/**
 * Wraps an unstable `ContentProviderClient`. The public static methods acquire a client, run the
 * request through a `CallStrategy` ({@link SimpleCallStrategy} when none is given), release the
 * client, report failures and return a result object instead of throwing.
 */
public final class SafeContentProviderClient implements AutoCloseable {

    /**
     * Null when the resolver found no provider for the URI or name. Every private request method
     * checks it and returns an error result instead of calling through.
     */
    @Nullable
    private final ContentProviderClient client;
    /**
     * Never null, because the constructors replace a missing strategy with a SimpleCallStrategy.
     */
    private final CallStrategy strategy;


    private SafeContentProviderClient(
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable CallStrategy strategy
    ) {
        // The unstable variant means a crash of the provider's process shows up as an exception on
        // this client's calls rather than also taking down the calling process.
        this.client  = context
                .getContentResolver()
                .acquireUnstableContentProviderClient(uri);

        this.strategy = acquireStrategy(strategy);
    }

    /**
     * Same as the URI constructor but finds the provider by authority name; only the name-based
     * applyBatch uses it.
     */
    private SafeContentProviderClient(
            @NonNull Context context,
            @NonNull String name,
            @Nullable CallStrategy strategy
    ) {
        this.client  = context
                .getContentResolver()
                .acquireUnstableContentProviderClient(name);

        this.strategy = acquireStrategy(strategy);
    }

    /**
     * Creates a new SimpleCallStrategy per instance when the caller passes null, so the request
     * methods can use the strategy without a null check.
     */
    @NonNull
    private CallStrategy acquireStrategy(@Nullable CallStrategy strategy) {
        if (strategy != null) {
            return strategy;
        } else {
            return new SimpleCallStrategy();
        }
    }

    @NonNull
    private SafeContentProviderResult.QueryResult query(
            @NonNull Uri url,
            @Nullable String[] projection,
            @Nullable String selection,
            @Nullable String[] selectionArgs,
            @Nullable String sortOrder
    ) throws Exception {
        // The null-client check sits inside the lambda, so the strategy receives the "Service is
        // unavailable" error result as an ordinary return value, not as an exception.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.QueryResult.success(
                        client.query(
                                url,
                                projection,
                                selection,
                                selectionArgs,
                                sortOrder));
            }

            // This error is returned, not thrown, so it never reaches the catch in the public
            // method and is not reported to IpcErrorTrackerHolder.
            return SafeContentProviderResult.QueryResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    @NonNull
    private SafeContentProviderResult.CallResult call(
            @NonNull String method,
            @Nullable String arg,
            @Nullable Bundle extras
    ) throws Exception {
        // Same shape as query. The provider's Bundle, which may be null, becomes the success data.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.CallResult.success(
                        client.call(
                                method,
                                arg,
                                extras));
            }

            return SafeContentProviderResult.CallResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    @NonNull
    private SafeContentProviderResult.ApplyBatchResult applyBatch(
            @NonNull ArrayList<ContentProviderOperation> operations
    ) throws Exception{
        // Nothing here catches an OperationApplicationException from applyBatch. It is left to the
        // strategy and, past that, to the public method's catch.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.ApplyBatchResult.success(
                    client.applyBatch(operations));
            }

            return SafeContentProviderResult.ApplyBatchResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    @NonNull
    private SafeContentProviderResult.UpdateRowsResult bulkInsert(
            @NonNull Uri uri,
            @NonNull ContentValues[] values
    ) throws Exception{
        // The provider's count of inserted rows is boxed into the UpdateRowsResult that update and
        // delete also use.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.UpdateRowsResult.success(
                        client.bulkInsert(uri, values));
            }

            return SafeContentProviderResult.UpdateRowsResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    @NonNull
    private SafeContentProviderResult.InsertResult insert(
            @NonNull Uri uri,
            @NonNull ContentValues values
    ) throws Exception{
        // The new row's Uri becomes the data. If the provider returns null, the result still
        // counts as a success.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.InsertResult.success(
                        client.insert(uri, values));
            }

            return SafeContentProviderResult.InsertResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    @NonNull
    private SafeContentProviderResult.UpdateRowsResult update(
            @NonNull Uri uri,
            @NonNull ContentValues values,
            @Nullable String selection,
            @Nullable String[] selectionArgs
    ) throws Exception{
        // Selection and its arguments are passed unchanged, so the provider decides how a null
        // selection is treated.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.UpdateRowsResult.success(
                        client.update(
                            uri,
                            values,
                            selection,
                            selectionArgs));
            }

            return SafeContentProviderResult.UpdateRowsResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    @NonNull
    private SafeContentProviderResult.UpdateRowsResult delete(
            @NonNull Uri uri,
            @Nullable String selection,
            @Nullable String[] selectionArgs
    ) throws Exception{
        // The provider's row count is the success data, so deleting zero rows is still a success.
        return strategy.call(() -> {
            if (client != null) {
                return SafeContentProviderResult.UpdateRowsResult.success(
                        client.delete(
                            uri,
                            selection,
                            selectionArgs));
            }

            return SafeContentProviderResult.UpdateRowsResult.error(
                    new IllegalStateException("Service is unavailable"));
        });
    }

    /**
     * Every public method calls this through try-with-resources after the request finishes; with
     * no client there is nothing to release. An exception thrown here is caught by that same catch
     * and replaces even a successful result with an error.
     */
    @Override
    public void close() throws Exception {
        if (client != null) {
            client.close();
        }
    }

    @NonNull
    public static SafeContentProviderResult.CallResult call(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String method,
            @Nullable String arg,
            @Nullable Bundle extras
    ) {
        // The cast selects the CallStrategy overload. A bare null would be ambiguous with the
        // OnError overload that has the same number of parameters.
        return call(logTag, context, uri, method, arg, extras, (CallStrategy) null);
    }

    @NonNull
    public static SafeContentProviderResult.CallResult call(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String method,
            @Nullable String arg,
            @Nullable Bundle extras,
            @Nullable CallStrategy strategy
    ) {
        // The constructor runs in the resource clause, so a failure to acquire the provider is
        // caught below just like a failure of the call itself.
        try (SafeContentProviderClient client =
                new SafeContentProviderClient(context, uri, strategy)) {

            return client.call(method, arg, extras);
        } catch (Exception ex) {
            // Each caught exception is reported under the caller's tag before it is wrapped, so
            // callers get the log entry without handling the exception themselves.
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.call failed", ex);
            return SafeContentProviderResult.CallResult.error(ex);
        }
    }

    @NonNull
    public static SafeContentProviderResult.CallResult call(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String method,
            @Nullable String arg,
            @Nullable Bundle extras,
            @NonNull OnError onError
    ) {
        // No cast is needed here, because only one eight-argument call overload exists and null
        // binds to its CallStrategy parameter.
        return call(logTag, context, uri, method, arg, extras, null, onError);
    }

    @NonNull
    public static SafeContentProviderResult.CallResult call(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String method,
            @Nullable String arg,
            @Nullable Bundle extras,
            @Nullable CallStrategy strategy,
            @NonNull OnError onError
    ) {
        // The callback runs synchronously on the calling thread, after the error was already
        // reported, and the same result is still returned. For example, a missing provider gives
        // an error holding an IllegalStateException, and that exception is passed to onError.
        SafeContentProviderResult.CallResult result = call(
                logTag, context, uri, method, arg, extras, strategy);
        if (!result.isSuccess()) {
            onError.onError(result.getException());
        }

        return result;
    }

    @NonNull
    public static SafeContentProviderResult.CallResult call(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String method
    ) {
        // Null arg and extras are passed to the provider as they are.
        return call(logTag, context, uri, method, null, null);
    }

    @NonNull
    public static SafeContentProviderResult.CallResult call(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull String method,
            @NonNull OnError onError
    ) {
        return call(logTag, context, uri, method, null, null, onError);
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable String[] columnNames,
            @Nullable String queryString,
            @Nullable String[] queryArgs,
            @Nullable String orderBy,
            @Nullable CallStrategy strategy
    ) {
        // The same URI both selects the provider and is the target of the query.
        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, uri, strategy)) {

            // The provider's Cursor, possibly null, is placed in the result rather than returned
            // directly.
            return client.query(uri, columnNames, queryString, queryArgs, orderBy);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.query failed", ex);
            return SafeContentProviderResult.QueryResult.error(ex);
        }
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable String[] columnNames,
            @Nullable String queryString,
            @Nullable String[] queryArgs,
            @Nullable String orderBy
    ) {
        // The cast is needed for the same overload reason as in the seven-argument call.
        return query(logTag, context, uri, columnNames, queryString, queryArgs, orderBy,
                (CallStrategy) null);
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri
    ) {
        // With projection, selection, arguments and order all null, the provider decides what a
        // full query returns.
        return query(logTag, context, uri, null, null, null, null);
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable CallStrategy strategy,
            @NonNull OnError onError) {
        return query(logTag, context, uri, null, null, null, null, strategy, onError);
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull OnError onError) {
        return query(logTag, context, uri, null, null, null, null, onError);
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable String[] columnNames,
            @Nullable String queryString,
            @Nullable String[] queryArgs,
            @Nullable String orderBy,
            @NonNull OnError onError) {
        return query(logTag, context, uri, columnNames, queryString, queryArgs, orderBy,
                null, onError);
    }

    @NonNull
    public static SafeContentProviderResult.QueryResult query(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable String[] columnNames,
            @Nullable String queryString,
            @Nullable String[] queryArgs,
            @Nullable String orderBy,
            @Nullable CallStrategy callStrategy,
            @NonNull OnError onError
    ) {
        // Delegates to the reporting overload, then hands a failed result's exception to onError;
        // the result is returned either way.
        SafeContentProviderResult.QueryResult result =
                query(logTag, context, uri, columnNames, queryString, queryArgs, orderBy,
                        callStrategy
                );
        if (!result.isSuccess()) {
            onError.onError(result.getException());
        }

        return result;
    }

    /**
     * Finds the provider by authority name instead of by URI, using the default strategy.
     */
    public static SafeContentProviderResult.ApplyBatchResult applyBatch(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull String name,
            @NonNull ArrayList<ContentProviderOperation> operations
    ) {
        return applyBatch(logTag, context, name, operations, null);
    }

    public static SafeContentProviderResult.ApplyBatchResult applyBatch(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull String name,
            @NonNull ArrayList<ContentProviderOperation> operations,
            @Nullable CallStrategy strategy
    ) {
        // Uses the name-based constructor; otherwise this matches the URI version below.
        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, name, strategy)) {

            return client.applyBatch(operations);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.applyBatch failed", ex);
            return SafeContentProviderResult.ApplyBatchResult.error(ex);
        }
    }

    public static SafeContentProviderResult.ApplyBatchResult applyBatch(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ArrayList<ContentProviderOperation> operations
    ) {
        return applyBatch(logTag, context, uri, operations, null);
    }

    public static SafeContentProviderResult.ApplyBatchResult applyBatch(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ArrayList<ContentProviderOperation> operations,
            @Nullable CallStrategy strategy
    ) {
        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, uri, strategy)) {

            return client.applyBatch(operations);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.applyBatch failed", ex);
            return SafeContentProviderResult.ApplyBatchResult.error(ex);
        }
    }

    public static SafeContentProviderResult.UpdateRowsResult bulkInsert(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ContentValues[] values
    ) {
        return bulkInsert(logTag, context, uri, values, null);
    }

    public static SafeContentProviderResult.UpdateRowsResult bulkInsert(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ContentValues[] values,
            @Nullable CallStrategy strategy
    ) {
        // The uri both picks the provider and is the insert target for every element of values,
        // all in one provider call.
        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, uri, strategy)) {

            return client.bulkInsert(uri, values);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.bulkInsert failed", ex);
            return SafeContentProviderResult.UpdateRowsResult.error(ex);
        }
    }

    public static SafeContentProviderResult.InsertResult insert(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ContentValues values) {
        return insert(logTag, context, uri, values, null);
    }

    public static SafeContentProviderResult.InsertResult insert(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ContentValues values,
            @Nullable CallStrategy strategy) {

        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, uri, strategy)) {

            return client.insert(uri, values);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.insert failed", ex);
            return SafeContentProviderResult.InsertResult.error(ex);
        }
    }

    public static SafeContentProviderResult.UpdateRowsResult update(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ContentValues values,
            @Nullable String queryString,
            @Nullable String[] selectionArgs) {
        return update(logTag, context, uri, values, queryString, selectionArgs, null);
    }

    public static SafeContentProviderResult.UpdateRowsResult update(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @NonNull ContentValues values,
            @Nullable String queryString,
            @Nullable String[] selectionArgs,
            @Nullable CallStrategy strategy) {

        // The queryString argument is passed as the selection argument of update.
        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, uri, strategy)) {

            return client.update(uri, values, queryString, selectionArgs);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.update failed", ex);
            return SafeContentProviderResult.UpdateRowsResult.error(ex);
        }
    }

    public static SafeContentProviderResult.UpdateRowsResult delete(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable String queryString,
            @Nullable String[] selectionArgs
    ) {
        return delete(logTag, context, uri, queryString, selectionArgs, null);
    }

    public static SafeContentProviderResult.UpdateRowsResult delete(
            @NonNull String logTag,
            @NonNull Context context,
            @NonNull Uri uri,
            @Nullable String queryString,
            @Nullable String[] selectionArgs,
            @Nullable CallStrategy strategy
    ) {
        // As with update, queryString becomes the provider's selection.
        try (SafeContentProviderClient client =
                     new SafeContentProviderClient(context, uri, strategy)) {

            return client.delete(uri, queryString, selectionArgs);
        } catch (Exception ex) {
            IpcErrorTrackerHolder
                    .reportError(logTag, "SafeContentProviderClient.delete failed", ex);
            return SafeContentProviderResult.UpdateRowsResult.error(ex);
        }
    }

    /**
     * Callback for the OnError overloads. It receives a failed result's exception after that
     * exception was reported, and it cannot change the returned result.
     */
    public interface OnError {
        void onError(Exception exception);
    }
}
