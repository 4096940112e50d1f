/*
 * Checks that ProviderResultWrapper and the parcelable service types keep their content after a
 * round trip. throughParcel writes a value into a fresh Parcel, rewinds it and rebuilds the value
 * with the given creator. unwrap uses it to send a wrapper through toBundle, a real Parcel round
 * trip and Factory.fromBundle. The first test also fixes what fromBundle returns for an empty
 * bundle and for a null one.
 */
package com.yandex.tv.services.common

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import com.yandex.tv.services.common.internal.ProviderResultWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BundlesTest {

    private fun <T : Parcelable> throughParcel(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        try {
            value.writeToParcel(parcel, 0)
            // Writing leaves the position at the end of the data, so without rewinding to 0 the
            // creator would read from the end instead of the written data.
            parcel.setDataPosition(0)
            return creator.createFromParcel(parcel)
        } finally {
            // Returns the parcel to the pool; finally runs this even when the creator throws.
            parcel.recycle()
        }
    }

    private fun unwrap(wrapper: ProviderResultWrapper) =
        ProviderResultWrapper.Factory.fromBundle(throughParcel(wrapper.toBundle(), Bundle.CREATOR))

    @Test
    fun providerResultsSurviveABundle() {
        val success = unwrap(ProviderResultWrapper.successValue("title"))
        assertTrue(success.isSuccess)
        // The assertion expects successValue to keep the string under the null key of the success
        // bundle.
        assertEquals("title", success.success!!.getString(null))

        val failure = unwrap(ProviderResultWrapper.failure(ServiceException(5, "bind timeout")))
        assertFalse(failure.isSuccess)
        assertEquals(5, failure.failure!!.errorCode)
        assertEquals("bind timeout", failure.failure!!.message)

        // Neither an empty bundle nor a null one makes fromBundle throw; both give a failure, and
        // for null its code is 1.
        val neither = ProviderResultWrapper.Factory.fromBundle(Bundle())
        assertEquals("Bundle contains neither success nor failure", neither.failure!!.message)
        val none = ProviderResultWrapper.Factory.fromBundle(null)
        assertEquals(1, none.failure!!.errorCode)
        assertEquals("Null bundle", none.failure!!.message)
    }

    @Test
    fun exceptionsAndCallContextsSurviveAParcel() {
        val exception = throughParcel(ServiceException(3), ServiceException.CREATOR)
        assertEquals(3, exception.errorCode)
        assertEquals("CANNOT_BIND_SERVICE", exception.message)
        assertEquals(ApiCallContext("com.example.app"),
            throughParcel(ApiCallContext("com.example.app"), ApiCallContext.CREATOR))
    }
}
