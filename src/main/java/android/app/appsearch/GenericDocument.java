package android.app.appsearch;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

/**
 * Represents a document.
 *
 * This is a wrapper class that delegates to the androidx.appsearch.app.GenericDocument implementation.
 *
 * <p>Documents are constructed by building a {@code GenericDocument} via
 * {@link GenericDocument.Builder} and adding properties to the document.
 */
@SuppressLint("NewApi")
public class GenericDocument implements Parcelable {

    /** The androidx implementation that this class delegates to */
    private final androidx.appsearch.app.GenericDocument mAndroidxDocument;

    // Private constructor that takes the androidx implementation
    private GenericDocument(androidx.appsearch.app.GenericDocument androidxDocument) {
        // Holds the given androidx document by reference only. Equality, hashing and parceling all
        // defer to that one object.
        mAndroidxDocument = androidxDocument;
    }

    /**
     * Rebuilds a {@link GenericDocument} from a {@link Parcel}.
     */
    protected GenericDocument(Parcel in) {
        // Create the androidx document from parcel
        mAndroidxDocument = androidx.appsearch.app.GenericDocument.createFromParcel(in);
    }

    /**
     * Parcel uses this creator to rebuild documents. Each entry is one whole androidx document,
     * read by the protected constructor, so the byte layout is exactly what the androidx document
     * writes.
     */
    public static final Parcelable.Creator<GenericDocument> CREATOR =
            new Parcelable.Creator<GenericDocument>() {
                @Override
                public GenericDocument createFromParcel(Parcel in) {
                    return new GenericDocument(in);
                }

                @Override
                public GenericDocument[] newArray(int size) {
                    return new GenericDocument[size];
                }
            };

    /**
     * Returns the wrapped androidx document itself, not a copy. Builder.setPropertyDocument relies
     * on it to unwrap nested documents.
     */
    public androidx.appsearch.app.GenericDocument getAndroidxDocument() {
        return mAndroidxDocument;
    }

    /**
     * Returns the schema type of this {@link GenericDocument}.
     */
    @NonNull
    public String getSchemaType() {
        return mAndroidxDocument.getSchemaType();
    }

    /**
     * Returns the String identifier for this {@link GenericDocument}.
     */
    @NonNull
    public String getId() {
        return mAndroidxDocument.getId();
    }

    /**
     * Returns the namespace for this {@link GenericDocument}.
     */
    @NonNull
    public String getNamespace() {
        return mAndroidxDocument.getNamespace();
    }

    /**
     * Returns the score of this {@link GenericDocument}.
     *
     * @see Builder#setScore
     */
    public long getScore() {
        return mAndroidxDocument.getScore();
    }

    /**
     * Returns the creation timestamp of this {@link GenericDocument}, in milliseconds.
     *
     * @see Builder#setCreationTimestampMillis(long)
     */
    public long getCreationTimestampMillis() {
        return mAndroidxDocument.getCreationTimestampMillis();
    }

    /**
     * Returns the TTL (Time To Live) of this {@link GenericDocument}, in milliseconds.
     *
     * @see Builder#setTtlMillis(long)
     */
    public long getTtlMillis() {
        return mAndroidxDocument.getTtlMillis();
    }

    /**
     * Returns the raw property associated with the given path. Nested androidx documents are
     * wrapped in {@link GenericDocument}.
     *
     * @return a single property or {@code null} if no such path is present in this document
     */
    @Nullable
    public Object getProperty(@NonNull String path) {
        // Nested documents arrive as androidx types and are rewrapped below, so callers only ever
        // see this class. Any other value, such as a String[] or long[], is returned unchanged.
        Object rawProperty = mAndroidxDocument.getProperty(path);
        if (rawProperty == null) {
            return null;
        }
        if (rawProperty instanceof androidx.appsearch.app.GenericDocument) {
            return new GenericDocument((androidx.appsearch.app.GenericDocument) rawProperty);
        }
        // A document array is rewrapped element by element into a new array of the same length and
        // order. An empty array yields an empty array.
        if (rawProperty instanceof androidx.appsearch.app.GenericDocument[]) {
            return Arrays.stream((androidx.appsearch.app.GenericDocument[]) rawProperty)
                    .map(GenericDocument::new)
                    .toArray(GenericDocument[]::new);
        }
        return rawProperty;
    }

    /**
     * Returns the names of all properties defined in this document.
     */
    @NonNull
    public Set<String> getPropertyNames() {
        return mAndroidxDocument.getPropertyNames();
    }

    /**
     * Returns the {@link String} value associated with the given key.
     */
    @Nullable
    public String getPropertyString(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyString(propertyName);
    }

    @Nullable
    public String[] getPropertyStringArray(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyStringArray(propertyName);
    }

    /**
     * Returns the {@code long} value associated with the given key.
     */
    public long getPropertyLong(@NonNull String propertyName) {
        // A primitive result cannot signal absence with null. The value returned for a missing
        // property is decided by the wrapped document.
        return mAndroidxDocument.getPropertyLong(propertyName);
    }

    @Nullable
    public long[] getPropertyLongArray(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyLongArray(propertyName);
    }

    /**
     * Returns the {@link GenericDocument} value associated with the given key.
     *
     * @return The {@link GenericDocument} associated with {@code key} or {@code null} if no
     * such {@link GenericDocument} exists.
     */
    @Nullable
    public GenericDocument getPropertyDocument(@NonNull String propertyName) {
        androidx.appsearch.app.GenericDocument doc =
                mAndroidxDocument.getPropertyDocument(propertyName);
        // A missing nested document stays null instead of being wrapped.
        return doc != null ? new GenericDocument(doc) : null;
    }

    /**
     * Returns all {@link GenericDocument} values associated with the given key.
     *
     * @return {@link GenericDocument} array or {@code null} if the key doesn't exist.
     * @see GenericDocument#getPropertyDocument
     */
    @Nullable
    public GenericDocument[] getPropertyDocumentArray(@NonNull String propertyName) {
        androidx.appsearch.app.GenericDocument[] androidxDocs =
                mAndroidxDocument.getPropertyDocumentArray(propertyName);
        if (androidxDocs == null) {
            return null;
        }

        // Wraps each element one to one, keeping the original order.
        GenericDocument[] result = new GenericDocument[androidxDocs.length];
        for (int i = 0; i < androidxDocs.length; i++) {
            result[i] = new GenericDocument(androidxDocs[i]);
        }
        return result;
    }

    public boolean getPropertyBoolean(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyBoolean(propertyName);
    }

    @Nullable
    public boolean[] getPropertyBooleanArray(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyBooleanArray(propertyName);
    }

    public double getPropertyDouble(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyDouble(propertyName);
    }

    @Nullable
    public double[] getPropertyDoubleArray(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyDoubleArray(propertyName);
    }

    @Nullable
    public byte[] getPropertyBytes(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyBytes(propertyName);
    }

    @Nullable
    public byte[][] getPropertyBytesArray(@NonNull String propertyName) {
        return mAndroidxDocument.getPropertyBytesArray(propertyName);
    }

    /**
     * Two wrappers are equal exactly when their androidx documents are equal. Wrapping the same
     * document twice, as each getter call does, still compares equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GenericDocument)) {
            return false;
        }
        GenericDocument other = (GenericDocument) obj;
        return Objects.equals(mAndroidxDocument, other.mAndroidxDocument);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals, which also looks only at the wrapped document.
        return mAndroidxDocument.hashCode();
    }

    /**
     * Provides a human-readable representation of this {@link GenericDocument} for debugging.
     */
    @Override
    public String toString() {
        return "GenericDocument{"
                + "androidxDocument=" + mAndroidxDocument
                + "}";
    }

    /**
     * Used for implementing Parcelable.
     */
    public int describeContents() {
        // Always 0, so no special content flags are declared for this wrapper.
        return 0;
    }

    /**
     * Writes the document data to the provided {@link Parcel}.
     *
     * @param parcel The {@link Parcel} in which the document is written.
     * @param i      Flags about how the document should be written.
     */
    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // Writes only the androidx document, with no wrapper header. This lets the protected
        // constructor read it back with the androidx createFromParcel alone.
        mAndroidxDocument.writeToParcel(parcel, i);
    }

    /**
     * Reads the document data from a {@link Parcel}.
     *
     * @param parcel The {@link Parcel} from which the document is read.
     * @return A new {@link GenericDocument} wrapping the data.
     */
    @NonNull
    public static GenericDocument createFromParcel(@NonNull Parcel parcel) {
        // A null parcel fails here with NullPointerException before any reading starts.
        Objects.requireNonNull(parcel);

        return new GenericDocument(parcel);
    }

    /** Builder for {@link GenericDocument}. */
    public static class Builder<BuilderType extends Builder> {
        /**
         * All document values live in this androidx builder. This class keeps no state of its own
         * beyond it and the self reference.
         */
        private final androidx.appsearch.app.GenericDocument.Builder<androidx.appsearch.app.GenericDocument.Builder> mInternalBuilder;
        private final BuilderType mBuilderTypeInstance;

        /**
         * Creates a Builder for a {@link GenericDocument}.
         *
         * @param namespace The namespace this {@link GenericDocument} is stored in.
         * @param id An identifier for this {@link GenericDocument}.
         * @param schemaType The type of this {@link GenericDocument}.
         */
        public Builder(@NonNull String namespace,
                @NonNull String id,
                @NonNull String schemaType) {
            mInternalBuilder = new androidx.appsearch.app.GenericDocument.Builder<>(
                    namespace, id, schemaType);
            // Unchecked cast that lets setters return the subclass type for chaining. It only
            // holds when a subclass names itself as BuilderType, as in class B extends Builder<B>.
            mBuilderTypeInstance = (BuilderType) this;
        }

        /**
         * Sets the score for this {@link GenericDocument} with a given value.
         *
         * @param score the score of this {@link GenericDocument}.
         */
        @NonNull
        public BuilderType setScore(int score) {
            // The int score is passed on, and getScore later returns it widened to a long.
            mInternalBuilder.setScore(score);
            return mBuilderTypeInstance;
        }

        /**
         * Sets the document time-to-live in milliseconds.
         */
        @NonNull
        public BuilderType setTtlMillis(long ttlMillis) {
            mInternalBuilder.setTtlMillis(ttlMillis);
            return mBuilderTypeInstance;
        }

        /**
         * Sets the creation timestamp of this {@link GenericDocument}, in milliseconds.
         *
         * @param creationTimestampMillis a Unix epoch-based timestamp in milliseconds.
         */
        @NonNull
        public BuilderType setCreationTimestampMillis(long creationTimestampMillis) {
            mInternalBuilder.setCreationTimestampMillis(creationTimestampMillis);
            return mBuilderTypeInstance;
        }

        /**
         * Clears the values for the given {@code path}.
         *
         * @param path The path to remove.
         */
        @NonNull
        public BuilderType clearProperty(@NonNull String path) {
            // Delegates to the androidx builder, so what an unknown path does is decided there.
            mInternalBuilder.clearProperty(path);
            return mBuilderTypeInstance;
        }

        /**
         * Sets one or multiple {@code long} values for the property defined by the given path.
         *
         * @param path The path to apply the new value to.
         * @param values The new values of the property.
         */
        @NonNull
        public BuilderType setPropertyLong(@NonNull String path, @NonNull long... values) {
            mInternalBuilder.setPropertyLong(path, values);
            return mBuilderTypeInstance;
        }

        /**
         * Sets one or multiple {@code double} values for the property defined by the given path.
         *
         * @param path The path to apply the new value to.
         * @param values The new values of the property.
         */
        @NonNull
        public BuilderType setPropertyDouble(@NonNull String path, @NonNull double... values) {
            mInternalBuilder.setPropertyDouble(path, values);
            return mBuilderTypeInstance;
        }

        /**
         * Sets one or multiple {@code boolean} values for the property defined by the given path.
         *
         * @param path The path to apply the new value to.
         * @param values The new values of the property.
         */
        @NonNull
        public BuilderType setPropertyBoolean(@NonNull String path, @NonNull boolean... values) {
            mInternalBuilder.setPropertyBoolean(path, values);
            return mBuilderTypeInstance;
        }

        /**
         * Sets one or multiple {@link String} values for the property defined by the given path.
         *
         * @param path The path to apply the new value to.
         * @param values The new values of the property.
         */
        @NonNull
        public BuilderType setPropertyString(@NonNull String path, @NonNull String... values) {
            mInternalBuilder.setPropertyString(path, values);
            return mBuilderTypeInstance;
        }

        /**
         * Sets one or multiple {@code byte[]} values for the property defined by the given path.
         *
         * @param path The path to apply the new value to.
         * @param values The new values of the property.
         */
        @NonNull
        public BuilderType setPropertyBytes(@NonNull String path, @NonNull byte[]... values) {
            mInternalBuilder.setPropertyBytes(path, values);
            return mBuilderTypeInstance;
        }

        /**
         * Sets one or multiple {@link GenericDocument} values for the property defined by the given
         * path.
         *
         * @param path The path to apply the new value to.
         * @param values the new values of the property.
         */
        @NonNull
        public BuilderType setPropertyDocument(@NonNull String path,
                @NonNull android.app.appsearch.GenericDocument... values) {
            // Unwraps each value to its androidx document, keeping order. A null array or a null
            // element throws NullPointerException here, before anything is stored.
            androidx.appsearch.app.GenericDocument[] androidxDocuments =
                    new androidx.appsearch.app.GenericDocument[values.length];
            for (int i = 0; i < values.length; i++) {
                androidxDocuments[i] = values[i].getAndroidxDocument();
            }
            mInternalBuilder.setPropertyDocument(path, androidxDocuments);
            return mBuilderTypeInstance;
        }

        /** Builds a {@link GenericDocument} object. */
        @NonNull
        public GenericDocument build() {
            // Wraps whatever the androidx builder produces from its current state. This method
            // does not reset the builder.
            return new GenericDocument(mInternalBuilder.build());
        }
    }
}
