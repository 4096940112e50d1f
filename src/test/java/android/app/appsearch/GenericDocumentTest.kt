/*
 * Tests the android.app.appsearch GenericDocument class under Robolectric. document() builds one
 * document with every property kind, most of them holding two values, plus a score, a TTL and a
 * creation time. The first test reads each property back as a single value and as an array. It
 * then round-trips the document through a Parcel and expects an equal document with an equal hash
 * code. The second test checks the answers for absent, mistyped and cleared properties, and that a
 * changed value breaks equality.
 */
package android.app.appsearch

import android.os.Parcel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericDocumentTest {

    /**
     * One shared child document is stored twice in the child property, so index 1 of the array can
     * be compared with this same object.
     */
    private val nested = GenericDocument.Builder<GenericDocument.Builder<*>>("ns", "child", "Child")
        .setPropertyString("title", "inner")
        .build()

    /**
     * The title default lets a second call build a document that differs only in its first title
     * value, which the equality check relies on.
     */
    private fun document(title: String = "t") =
        GenericDocument.Builder<GenericDocument.Builder<*>>("ns", "id1", "Note")
            .setScore(7)
            .setTtlMillis(1000)
            .setCreationTimestampMillis(42)
            .setPropertyString("title", title, "second")
            .setPropertyLong("count", 3, 4)
            .setPropertyDouble("ratio", 0.5)
            .setPropertyBoolean("done", true, false)
            .setPropertyBytes("blob", byteArrayOf(1, 2), byteArrayOf(3))
            .setPropertyDocument("child", nested, nested)
            .build()

    @Test
    fun keepsEveryPropertyKindAndSurvivesAParcel() {
        val doc = document()
        assertEquals(listOf("ns", "id1", "Note"), listOf(doc.namespace, doc.id, doc.schemaType))
        assertEquals(listOf(7L, 1000L, 42L), listOf(doc.score, doc.ttlMillis, doc.creationTimestampMillis))
        assertEquals(setOf("title", "count", "ratio", "done", "blob", "child"), doc.propertyNames)
        // A single-value getter returns the first element of a multi-valued property: "t" of ["t",
        // "second"], and 3 of [3, 4].
        assertEquals("t", doc.getPropertyString("title"))
        assertArrayEquals(arrayOf("t", "second"), doc.getPropertyStringArray("title"))
        assertEquals(3L, doc.getPropertyLong("count"))
        assertArrayEquals(longArrayOf(3, 4), doc.getPropertyLongArray("count"))
        assertEquals(0.5, doc.getPropertyDouble("ratio"), 0.0)
        assertTrue(doc.getPropertyBoolean("done"))
        assertArrayEquals(booleanArrayOf(true, false), doc.getPropertyBooleanArray("done"))
        assertArrayEquals(byteArrayOf(1, 2), doc.getPropertyBytes("blob"))
        assertArrayEquals(byteArrayOf(3), doc.getPropertyBytesArray("blob")!![1])
        assertEquals(nested, doc.getPropertyDocument("child"))
        assertEquals(nested, doc.getPropertyDocumentArray("child")!![1])
        // Nested documents come back wrapped in this class, not as androidx documents.
        assertEquals(listOf(nested, nested), (doc.getProperty("child") as Array<*>).toList())

        val parcel = Parcel.obtain()
        // writeParcelable records the class name before the fields, so readParcelable needs a
        // class loader that can find GenericDocument.
        parcel.writeParcelable(doc, 0)
        // Rewinds the parcel so that reading starts at the data just written.
        parcel.setDataPosition(0)
        val copy = parcel.readParcelable<GenericDocument>(GenericDocument::class.java.classLoader)
        parcel.recycle()

        assertEquals(doc, copy)
        assertEquals(doc.hashCode(), copy.hashCode())
    }

    @Test
    fun missingAndChangedPropertiesAreTold() {
        val doc = document()
        assertNull(doc.getProperty("absent"))
        // Asking for a document from a string property gives null rather than throwing.
        assertNull(doc.getPropertyDocument("title"))
        // A missing long property reads as 0, not as null.
        assertEquals(0L, doc.getPropertyLong("absent"))
        assertNotEquals(doc, document(title = "other"))
        // clearProperty removes the name itself, so the built document lists no properties at all.
        val cleared = GenericDocument.Builder<GenericDocument.Builder<*>>("ns", "id1", "Note")
            .setPropertyString("title", "t").clearProperty("title").build()
        assertTrue(cleared.propertyNames.isEmpty())
    }
}
