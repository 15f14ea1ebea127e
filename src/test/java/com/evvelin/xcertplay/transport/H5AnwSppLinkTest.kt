package com.evvelin.xcertplay.transport

import android.os.Parcel
import com.anwbtsdk.service.AnwStandIn
import com.anwbtsdk.service.AnwStandIn.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class H5AnwSppLinkTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The phone sends its first bytes as soon as SPP connects, before the link exists. */
    private val anw = object : AnwStandIn() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean =
            super.onTransact(code, data, reply, flags).also { if (code == 66 && spp != null) phoneSends("hi".toByteArray()) }
    }.apply {
        paired += Phone("iPhone", PHONE)
        handsFree[1] = PHONE
        serve(app)
    }

    /**
     * No data callback, SPP initialization or bound service connection may outlive a link.
     */
    private fun assertUndone() {
        assertTrue(anw.callbacks.isEmpty())
        assertFalse(anw.sppInitialized)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun connectExchangeAndClose() {
        // A lowercase address still finds the paired phone, and the link reports the paired
        // phone's own form of the address.
        val link = H5AnwSppLink.connect(app, PHONE.lowercase())
        assertEquals(PHONE, link.peerBluetoothAddress)
        assertTrue(anw.sppInitialized)
        assertEquals(1, anw.callbacks.size)
        assertEquals(1, anw.spp!!.index)

        val sent = ByteArray(2500) { it.toByte() }
        link.send(sent)
        // 2500 bytes leave in 1024-byte writes: 1024 + 1024 + 452.
        assertEquals(listOf(1024, 1024, 452), anw.phoneReceived.map { it.size })
        assertArrayEquals(sent, anw.phoneReceived.reduce { a, b -> a + b })

        anw.phoneSends("hello".toByteArray())
        // Each recv returns at most one received piece, cut to maxBytes: "hi" alone though "hello"
        // is queued too, then "hel", then the rest, "lo". With nothing queued it gives null after
        // the timeout.
        assertEquals("hi", String(link.recv(10, 0)!!))
        assertEquals("hel", String(link.recv(3, 0)!!))
        assertEquals("lo", String(link.recv(10, 0)!!))
        assertNull(link.recv(10, 50))

        link.close()
        assertNull(anw.spp)
        assertUndone()
        // After close, recv gives an empty array, not null, and a second close does not unbind
        // again.
        assertEquals(0, link.recv(10, 1000)!!.size)
        link.close()
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun failuresAreKeptUntilTheQueueIsEmpty() {
        val link = H5AnwSppLink.connect(app, null)
        assertEquals("hi", String(link.recv(10, 0)!!))
        anw.phoneSends(ByteArray(1024 * 1024))
        anw.phoneSends(ByteArray(1))
        // The 1 MiB piece is still handed out first; the next recv throws, and send then throws
        // that same exception object.
        assertEquals(1024 * 1024, link.recv(2 * 1024 * 1024, 0)!!.size)
        val overflow = assertThrows(IOException::class.java) { link.recv(10, 0) }
        assertSame(overflow, assertThrows(IOException::class.java) { link.send(ByteArray(1)) })
        link.close()

        val second = H5AnwSppLink.connect(app, null)
        anw.spp!!.up = false
        val failure = assertThrows(IOException::class.java) { second.send(ByteArray(1)) }
        assertEquals("hi", String(second.recv(10, 0)!!))
        assertSame(failure, assertThrows(IOException::class.java) { second.recv(10, 0) })
        second.close()
    }

    @Test
    fun connectFailuresThrowAndUndoTheSetUp() {
        // One cause of failure per case: an unpaired address, no address with two paired phones,
        // SPP held by another app, a phone without iAP2, a refused SPP initialization and a
        // refused SPP connect.
        val cases = listOf<Pair<String?, AnwStandIn.() -> Unit>>(
            "AA:BB:CC:DD:EE:FF" to {},
            null to { paired += Phone("Second", "AA:BB:CC:DD:EE:FF") },
            PHONE to { busyElsewhere = true },
            PHONE to { paired[0] = Phone("iPhone", PHONE, iap2 = false) },
            PHONE to { refuseInit = true },
            PHONE to { refuseConnect = true },
        )
        for ((address, setUp) in cases) {
            val original = anw.paired.toList()
            anw.setUp()
            assertThrows(IOException::class.java) { H5AnwSppLink.connect(app, address) }
            anw.busyElsewhere = false
            anw.refuseInit = false
            anw.refuseConnect = false
            anw.paired.clear()
            anw.paired += original
            assertUndone()
        }
    }

    @Test
    fun pairedPhonesAndLocalAddress() {
        anw.paired += Phone(" ", "AA:BB:CC:DD:EE:FF")
        anw.paired += Phone(null, "aa:bb:cc:dd:ee:0f")
        anw.paired += Phone("Bad", "AA:BB:CC:DD:EE")
        anw.paired += Phone("None", null)
        // Blank and null names become the fallback label, each address keeps its case, and entries
        // with a short or null address are left out.
        assertEquals(
            listOf(
                H5AnwSppLink.PairedPhone("iPhone", PHONE),
                H5AnwSppLink.PairedPhone("已配对手机", "AA:BB:CC:DD:EE:FF"),
                H5AnwSppLink.PairedPhone("已配对手机", "aa:bb:cc:dd:ee:0f"),
            ),
            H5AnwSppLink.pairedPhones(app),
        )
        assertEquals("00:11:22:33:44:55", H5AnwSppLink.localAddress(app))

        anw.localAddress = "00:11:22:33:44"
        // A local address without six octets throws. With Bluetooth off, both queries throw
        // BluetoothOffException, and neither leaves a binding.
        assertThrows(IOException::class.java) { H5AnwSppLink.localAddress(app) }
        anw.powered = false
        assertThrows(H5AnwSppLink.BluetoothOffException::class.java) { H5AnwSppLink.pairedPhones(app) }
        assertThrows(H5AnwSppLink.BluetoothOffException::class.java) { H5AnwSppLink.autoConnectSnapshot(app, null) }
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
    }

    @Test
    fun autoConnectSnapshot() {
        val phone = H5AnwSppLink.PairedPhone("iPhone", PHONE)
        // Index 0 is always checked, the preferred index too, clamped to 0..3.
        assertEquals(H5AnwSppLink.AutoConnectSnapshot(null, false), H5AnwSppLink.autoConnectSnapshot(app, null))
        // The phone sits on index 1, so it is found only when 1 is the preferred index.
        assertEquals(H5AnwSppLink.AutoConnectSnapshot(phone, false, true), H5AnwSppLink.autoConnectSnapshot(app, null, 1))
        anw.handsFree.clear()
        anw.handsFree[3] = PHONE
        anw.busyElsewhere = true
        // Preferred index 7 is clamped to 3, where the phone now is, and the lowercase selected
        // address still matches it.
        assertEquals(H5AnwSppLink.AutoConnectSnapshot(phone, true, true), H5AnwSppLink.autoConnectSnapshot(app, PHONE.lowercase(), 7))
        assertEquals(H5AnwSppLink.AutoConnectSnapshot(null, true), H5AnwSppLink.autoConnectSnapshot(app, "AA:BB:CC:DD:EE:FF", 3))

        // Two connected phones without a selection give no target.
        anw.paired += Phone("Second", "AA:BB:CC:DD:EE:FF")
        anw.handsFree[0] = "AA:BB:CC:DD:EE:FF"
        assertNull(H5AnwSppLink.autoConnectSnapshot(app, null, 3).target)

        // The fallback to the selected address applies only while no phone is connected.
        assertNull(H5AnwSppLink.autoConnectSnapshot(app, PHONE, 1, fallbackToAddress = true).target)
        // Once no phone is on hands-free, the selected paired phone becomes the target only with
        // fallbackToAddress, and only while it supports iAP2.
        anw.handsFree.clear()
        assertNull(H5AnwSppLink.autoConnectSnapshot(app, PHONE).target)
        assertEquals(H5AnwSppLink.AutoConnectSnapshot(phone, true, false), H5AnwSppLink.autoConnectSnapshot(app, PHONE, fallbackToAddress = true))
        anw.paired[0] = Phone("iPhone", PHONE, iap2 = false)
        assertNull(H5AnwSppLink.autoConnectSnapshot(app, PHONE, fallbackToAddress = true).target)
    }

    @Test
    fun recognisesTheH5Device() {
        assertFalse(H5AnwSppLink.isH5VendorBluetooth())
        // Either value can match: device mek_8q_h5_low and model S02 are recognised, while device
        // mek_8q_h5 with the default model is not.
        ShadowBuild.setDevice("mek_8q_h5_low")
        assertTrue(H5AnwSppLink.isH5VendorBluetooth())
        ShadowBuild.setDevice("mek_8q_h5")
        assertFalse(H5AnwSppLink.isH5VendorBluetooth())
        ShadowBuild.setModel("S02")
        assertTrue(H5AnwSppLink.isH5VendorBluetooth())
    }

    companion object {
        const val PHONE = "F0:99:B6:12:34:56"
    }
}
