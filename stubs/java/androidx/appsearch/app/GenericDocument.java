/*
 * Stand-in for androidx.appsearch's GenericDocument (androidx.appsearch:appsearch), a library that
 * no registry here serves. Only the members that android.app.appsearch.GenericDocument calls are
 * here: a document keeps its id, namespace, schema type, score, TTL, creation time and typed
 * properties, and writes itself to a Parcel.
 */
package androidx.appsearch.app;

import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class GenericDocument {

    /** The array type of each property kind; its index is the kind's tag in a Parcel. */
    private static final Class<?>[] KINDS = {String[].class, long[].class, double[].class,
            boolean[].class, byte[][].class, GenericDocument[].class};

    private final String mNamespace;
    private final String mId;
    private final String mSchemaType;
    private final int mScore;
    private final long mTtlMillis;
    private final long mCreationTimestampMillis;
    /** Each value is an array of one of {@link #KINDS}. */
    private final Map<String, Object> mProperties;

    private GenericDocument(String namespace, String id, String schemaType, int score,
            long ttlMillis, long creationTimestampMillis, Map<String, Object> properties) {
        mNamespace = namespace;
        mId = id;
        mSchemaType = schemaType;
        mScore = score;
        mTtlMillis = ttlMillis;
        mCreationTimestampMillis = creationTimestampMillis;
        mProperties = properties;
    }

    @NonNull
    public String getNamespace() {
        return mNamespace;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public String getSchemaType() {
        return mSchemaType;
    }

    public int getScore() {
        return mScore;
    }

    public long getTtlMillis() {
        return mTtlMillis;
    }

    public long getCreationTimestampMillis() {
        return mCreationTimestampMillis;
    }

    @NonNull
    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(mProperties.keySet());
    }

    /** Returns the array the property holds, or null. */
    @Nullable
    public Object getProperty(@NonNull String path) {
        // In this stub the path is looked up as one flat key, and every typed getter below goes
        // through the same lookup. A dot-delimited path such as "sender.name" therefore gives null
        // here, while the library's GenericDocument follows each dot into the nested document and
        // also accepts an index such as "[0]".
        return mProperties.get(path);
    }

    @Nullable
    private <T> T getArray(String path, Class<T> kind) {
        Object values = mProperties.get(path);
        return kind.isInstance(values) ? kind.cast(values) : null;
    }

    /** The first value of the property, or null when it is missing or has another kind. */
    @Nullable
    private Object getFirst(String path, Class<?> kind) {
        Object values = getArray(path, kind);
        return values != null && Array.getLength(values) > 0 ? Array.get(values, 0) : null;
    }

    @Nullable
    public String getPropertyString(@NonNull String path) {
        return (String) getFirst(path, String[].class);
    }

    @Nullable
    public String[] getPropertyStringArray(@NonNull String path) {
        return getArray(path, String[].class);
    }

    public long getPropertyLong(@NonNull String path) {
        Object value = getFirst(path, long[].class);
        return value != null ? (Long) value : 0L;
    }

    @Nullable
    public long[] getPropertyLongArray(@NonNull String path) {
        return getArray(path, long[].class);
    }

    public double getPropertyDouble(@NonNull String path) {
        Object value = getFirst(path, double[].class);
        return value != null ? (Double) value : 0.0;
    }

    @Nullable
    public double[] getPropertyDoubleArray(@NonNull String path) {
        return getArray(path, double[].class);
    }

    public boolean getPropertyBoolean(@NonNull String path) {
        Object value = getFirst(path, boolean[].class);
        return value != null && (Boolean) value;
    }

    @Nullable
    public boolean[] getPropertyBooleanArray(@NonNull String path) {
        return getArray(path, boolean[].class);
    }

    @Nullable
    public byte[] getPropertyBytes(@NonNull String path) {
        return (byte[]) getFirst(path, byte[][].class);
    }

    @Nullable
    public byte[][] getPropertyBytesArray(@NonNull String path) {
        return getArray(path, byte[][].class);
    }

    @Nullable
    public GenericDocument getPropertyDocument(@NonNull String path) {
        return (GenericDocument) getFirst(path, GenericDocument[].class);
    }

    @Nullable
    public GenericDocument[] getPropertyDocumentArray(@NonNull String path) {
        return getArray(path, GenericDocument[].class);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GenericDocument)) {
            return false;
        }
        GenericDocument other = (GenericDocument) obj;
        if (!mNamespace.equals(other.mNamespace) || !mId.equals(other.mId)
                || !mSchemaType.equals(other.mSchemaType) || mScore != other.mScore
                || mTtlMillis != other.mTtlMillis
                || mCreationTimestampMillis != other.mCreationTimestampMillis
                || !mProperties.keySet().equals(other.mProperties.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> property : mProperties.entrySet()) {
            if (!Objects.deepEquals(property.getValue(), other.mProperties.get(property.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = Objects.hash(mNamespace, mId, mSchemaType, mScore, mTtlMillis,
                mCreationTimestampMillis);
        for (Map.Entry<String, Object> property : mProperties.entrySet()) {
            hash += property.getKey().hashCode()
                    ^ Arrays.deepHashCode(new Object[] {property.getValue()});
        }
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder properties = new StringBuilder();
        for (Map.Entry<String, Object> property : mProperties.entrySet()) {
            properties.append(' ').append(property.getKey()).append('=')
                    .append(Arrays.deepToString(new Object[] {property.getValue()}));
        }
        return "GenericDocument{" + mNamespace + "/" + mId + " " + mSchemaType + properties + "}";
    }

    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        parcel.writeString(mNamespace);
        parcel.writeString(mId);
        parcel.writeString(mSchemaType);
        parcel.writeInt(mScore);
        parcel.writeLong(mTtlMillis);
        parcel.writeLong(mCreationTimestampMillis);
        parcel.writeInt(mProperties.size());
        for (Map.Entry<String, Object> property : mProperties.entrySet()) {
            Object values = property.getValue();
            int kind = Arrays.asList(KINDS).indexOf(values.getClass());
            parcel.writeString(property.getKey());
            parcel.writeInt(kind);
            switch (kind) {
                case 0: parcel.writeStringArray((String[]) values); break;
                case 1: parcel.writeLongArray((long[]) values); break;
                case 2: parcel.writeDoubleArray((double[]) values); break;
                case 3: parcel.writeBooleanArray((boolean[]) values); break;
                default:
                    // byte[][] and GenericDocument[]: a count, then each element.
                    parcel.writeInt(Array.getLength(values));
                    for (Object value : (Object[]) values) {
                        if (kind == 4) {
                            parcel.writeByteArray((byte[]) value);
                        } else {
                            ((GenericDocument) value).writeToParcel(parcel, flags);
                        }
                    }
            }
        }
    }

    @NonNull
    public static GenericDocument createFromParcel(@NonNull Parcel parcel) {
        String namespace = parcel.readString();
        String id = parcel.readString();
        String schemaType = parcel.readString();
        int score = parcel.readInt();
        long ttlMillis = parcel.readLong();
        long creationTimestampMillis = parcel.readLong();
        Map<String, Object> properties = new LinkedHashMap<>();
        for (int count = parcel.readInt(); count > 0; count--) {
            String path = parcel.readString();
            int kind = parcel.readInt();
            Object values;
            switch (kind) {
                case 0: values = parcel.createStringArray(); break;
                case 1: values = parcel.createLongArray(); break;
                case 2: values = parcel.createDoubleArray(); break;
                case 3: values = parcel.createBooleanArray(); break;
                default:
                    Object[] elements = (Object[]) Array.newInstance(
                            KINDS[kind].getComponentType(), parcel.readInt());
                    for (int i = 0; i < elements.length; i++) {
                        elements[i] = kind == 4 ? parcel.createByteArray() : createFromParcel(parcel);
                    }
                    values = elements;
            }
            properties.put(path, values);
        }
        return new GenericDocument(namespace, id, schemaType, score, ttlMillis,
                creationTimestampMillis, properties);
    }

    public static class Builder<BuilderType extends Builder> {
        private final String mNamespace;
        private final String mId;
        private final String mSchemaType;
        private int mScore = 0;
        private long mTtlMillis = 0;
        private long mCreationTimestampMillis = System.currentTimeMillis();
        private final Map<String, Object> mProperties = new LinkedHashMap<>();
        private final BuilderType mBuilderTypeInstance;

        public Builder(@NonNull String namespace, @NonNull String id, @NonNull String schemaType) {
            mNamespace = namespace;
            mId = id;
            mSchemaType = schemaType;
            mBuilderTypeInstance = (BuilderType) this;
        }

        @NonNull
        public BuilderType setScore(int score) {
            // Any int is kept here, including a negative one, while the library's builder throws
            // IllegalArgumentException for a negative score.
            mScore = score;
            return mBuilderTypeInstance;
        }

        @NonNull
        public BuilderType setTtlMillis(long ttlMillis) {
            // A negative TTL is kept here, while the library's builder throws
            // IllegalArgumentException for it.
            mTtlMillis = ttlMillis;
            return mBuilderTypeInstance;
        }

        @NonNull
        public BuilderType setCreationTimestampMillis(long creationTimestampMillis) {
            mCreationTimestampMillis = creationTimestampMillis;
            return mBuilderTypeInstance;
        }

        @NonNull
        public BuilderType clearProperty(@NonNull String path) {
            mProperties.remove(path);
            return mBuilderTypeInstance;
        }

        private BuilderType setProperty(String path, Object values) {
            // Every setPropertyX call stores its array here with no checks. The library's builder
            // throws IllegalArgumentException for an empty property name, and for a null element
            // among strings, byte arrays or documents.
            mProperties.put(path, values);
            return mBuilderTypeInstance;
        }

        @NonNull
        public BuilderType setPropertyString(@NonNull String path, @NonNull String... values) {
            return setProperty(path, values.clone());
        }

        @NonNull
        public BuilderType setPropertyLong(@NonNull String path, @NonNull long... values) {
            return setProperty(path, values.clone());
        }

        @NonNull
        public BuilderType setPropertyDouble(@NonNull String path, @NonNull double... values) {
            return setProperty(path, values.clone());
        }

        @NonNull
        public BuilderType setPropertyBoolean(@NonNull String path, @NonNull boolean... values) {
            return setProperty(path, values.clone());
        }

        @NonNull
        public BuilderType setPropertyBytes(@NonNull String path, @NonNull byte[]... values) {
            return setProperty(path, values.clone());
        }

        @NonNull
        public BuilderType setPropertyDocument(@NonNull String path,
                @NonNull GenericDocument... values) {
            return setProperty(path, values.clone());
        }

        @NonNull
        public GenericDocument build() {
            return new GenericDocument(mNamespace, mId, mSchemaType, mScore, mTtlMillis,
                    mCreationTimestampMillis, new LinkedHashMap<>(mProperties));
        }
    }
}
