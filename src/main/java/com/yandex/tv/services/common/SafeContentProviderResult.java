/*
 * Holds the outcome of one content provider request as a success flag plus either data or an
 * exception, instead of throwing. The generic base stores the three fields. Each nested final
 * class fixes the data type for one kind of request and can only be built through success, which
 * leaves the exception null, or error, which leaves the data null. Implementing SuccessiveResult
 * lets these results be handled through that interface's isSuccess.
 */
package com.yandex.tv.services.common;

import android.content.ContentProviderResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.yandex.tv.services.common.call.strategy.SuccessiveResult;

public class SafeContentProviderResult<T> implements SuccessiveResult {

    /**
     * Set only by the factory that built the object. A success can carry null data, so test this
     * flag rather than testing getData for null.
     */
    private final boolean isSuccess;
    @Nullable
    private final Exception exception;
    @Nullable
    private final T data;

    /**
     * Protected so that only subclasses create results; their private constructors and factories
     * keep exception and data from both being set.
     */
    protected SafeContentProviderResult(
            boolean isSuccess,
            @Nullable Exception exception,
            @Nullable T data
    ) {
        this.isSuccess = isSuccess;
        this.exception = exception;
        this.data = data;
    }

    @Override
    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Null on every error result, and also on a success where the provider itself returned null.
     */
    @Nullable
    public T getData() {
        return data;
    }

    /**
     * Null on success. On error it holds whatever was passed to the factory, which is itself
     * nullable.
     */
    @Nullable
    public Exception getException() {
        return exception;
    }

    /**
     * Result of a provider call method; the data is the Bundle it returned.
     */
    public static final class CallResult extends SafeContentProviderResult<Bundle> {

        private CallResult(
                boolean isSuccess,
                @Nullable Exception exception,
                @Nullable Bundle data
        ) {
            super(isSuccess, exception, data);
        }

        public static CallResult success(@Nullable Bundle result) {
            return new CallResult(true, null, result);
        }

        public static CallResult error(@Nullable Exception exception) {
            return new CallResult(false, exception, null);
        }
    }

    public static final class QueryResult extends SafeContentProviderResult<Cursor> {

        private QueryResult(
                boolean isSuccess,
                @Nullable Exception exception,
                @Nullable Cursor data
        ) {
            super(isSuccess, exception, data);
        }

        public static QueryResult success(@Nullable Cursor result) {
            return new QueryResult(true, null, result);
        }

        public static QueryResult error(@Nullable Exception exception) {
            return new QueryResult(false, exception, null);
        }
    }

    /**
     * Data is the per-operation results of a batch, in the same order as the operations.
     */
    public static final class ApplyBatchResult
            extends SafeContentProviderResult<ContentProviderResult[]> {

        private ApplyBatchResult(
                boolean isSuccess,
                @Nullable Exception exception,
                @Nullable ContentProviderResult[] data
        ) {
            super(isSuccess, exception, data);
        }

        public static ApplyBatchResult success(@Nullable ContentProviderResult[] result) {
            return new ApplyBatchResult(true, null, result);
        }

        public static ApplyBatchResult error(@Nullable Exception exception) {
            return new ApplyBatchResult(false, exception, null);
        }
    }

    /**
     * Shared by bulkInsert, update and delete; the row count is boxed so an error result can hold
     * null.
     */
    public static final class UpdateRowsResult extends SafeContentProviderResult<Integer> {

        private UpdateRowsResult(
                boolean isSuccess,
                @Nullable Exception exception,
                @Nullable Integer data
        ) {
            super(isSuccess, exception, data);
        }

        public static UpdateRowsResult success(@Nullable Integer result) {
            return new UpdateRowsResult(true, null, result);
        }

        public static UpdateRowsResult error(@Nullable Exception exception) {
            return new UpdateRowsResult(false, exception, null);
        }
    }

    /**
     * Result of insert; the data is the new row's Uri.
     */
    public static final class InsertResult extends SafeContentProviderResult<Uri> {

        private InsertResult(
                boolean isSuccess,
                @Nullable Exception exception,
                @Nullable Uri data
        ) {
            super(isSuccess, exception, data);
        }

        public static InsertResult success(@Nullable Uri result) {
            return new InsertResult(true, null, result);
        }

        public static InsertResult error(@Nullable Exception exception) {
            return new InsertResult(false, exception, null);
        }
    }

}
