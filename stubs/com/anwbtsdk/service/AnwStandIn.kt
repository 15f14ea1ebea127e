/*
 * Stand-in for the car's ANW Bluetooth service (com.anwbtsdk.service.IAnwPhoneLink) and the phones
 * paired with it, devices of the car that can't be had here. It answers each transaction code in
 * the parcel layout that H5AnwSppLink writes and reads, keeps the Bluetooth state for real, and
 * plays the phone's end of the SPP link: each piece that the head unit writes is kept in
 * [phoneReceived], and [phoneSends] reaches each registered IAnwSPPDataCallBack.
 */
package com.anwbtsdk.service

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

open class AnwStandIn(var localAddress: String = "00:11:22:33:44:55") : Binder() {
    class Phone(val name: String?, val address: String?, val iap2: Boolean = true)

    class SppConnection(val index: Int, val address: String) {
        @Volatile
        var up = true
    }

    var powered = true
    val paired = CopyOnWriteArrayList<Phone>()

    /** Hands-free connections: the index to the connected phone's address. */
    val handsFree = HashMap<Int, String>()

    /** True once SPP is initialized, by the app or, with [busyElsewhere], by another one. */
    @Volatile
    var sppInitialized = false
    var busyElsewhere = false
    var refuseInit = false
    var refuseConnect = false

    @Volatile
    var spp: SppConnection? = null
    val callbacks = CopyOnWriteArrayList<IBinder>()
    val phoneReceived = CopyOnWriteArrayList<ByteArray>()

    init {
        attachInterface(null, DESCRIPTOR)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == INTERFACE_TRANSACTION) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(DESCRIPTOR)
        val out = reply ?: Parcel.obtain()
        out.writeNoException()
        when (code) {
            3 -> out.writeInt(if (powered) 1 else 0)
            7 -> out.writeString(localAddress)
            16 -> {
                val phones = if (powered) paired.toList() else emptyList()
                out.writeInt(if (powered) 1 else 0)
                out.writeIntArray(intArrayOf(phones.size))
                out.writeStringArray(phones.map { it.name }.toTypedArray())
                out.writeStringArray(phones.map { it.address }.toTypedArray())
                out.writeIntArray(IntArray(phones.size))
            }
            23 -> {
                val profile = data.readInt()
                val index = data.readInt()
                val up = when (profile) {
                    HFP -> handsFree.containsKey(index)
                    SPP -> sppUpAt(index)
                    else -> false
                }
                out.writeInt(if (up) 1 else 0)
            }
            24 -> {
                repeat(3) { data.readInt() }
                val address = handsFree[data.readInt()]
                val phone = paired.firstOrNull { it.address == address }
                out.writeInt(if (address != null) 1 else 0)
                out.writeStringArray(listOfNotNull(address).toTypedArray())
                out.writeStringArray(listOfNotNull(phone?.name).toTypedArray())
            }
            124 -> {
                val phone = find(data.readString())
                val iap2 = data.createByteArray().contentEquals(IAP2_UUID) && phone?.iap2 == true
                out.writeInt(if (phone != null) 1 else 0)
                out.writeIntArray(intArrayOf(if (iap2) 1 else 0))
            }
            64 -> {
                val ok = powered && !refuseInit && !sppInitialized && data.createByteArray().contentEquals(IAP2_UUID)
                if (ok) sppInitialized = true
                out.writeInt(if (ok) 1 else 0)
            }
            65 -> {
                sppInitialized = false
                spp = null
                out.writeInt(1)
            }
            66 -> {
                val phone = find(data.readString())
                val ok = sppInitialized && !refuseConnect && phone != null && phone.iap2
                val index = handsFree.entries.firstOrNull { it.value == phone?.address }?.key ?: 0
                if (ok) spp = SppConnection(index, phone!!.address!!)
                out.writeInt(if (ok) 1 else 0)
                out.writeIntArray(intArrayOf(if (ok) index else -1))
            }
            67 -> {
                val index = data.readInt()
                val connection = spp?.takeIf { it.index == index }
                connection?.up = false
                out.writeInt(if (connection != null) 1 else 0)
            }
            68 -> {
                val index = data.readInt()
                val bytes = data.createByteArray() ?: ByteArray(0)
                val length = data.readInt().coerceIn(0, bytes.size)
                val ok = sppUpAt(index)
                if (ok) phoneReceived.add(bytes.copyOf(length))
                out.writeInt(if (ok) 1 else 0)
                out.writeIntArray(intArrayOf(if (ok) length else 0))
            }
            69 -> out.writeInt(if (sppInitialized || busyElsewhere) 1 else 0)
            70 -> callbacks.addIfAbsent(data.readStrongBinder())
            71 -> callbacks.remove(data.readStrongBinder())
            else -> return false
        }
        if (reply == null) out.recycle()
        return true
    }

    /** The phone sends bytes over its SPP link, to each registered data callback. */
    fun phoneSends(bytes: ByteArray) {
        val index = checkNotNull(spp) { "no SPP connection" }.index
        for (callback in callbacks) {
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken(CALLBACK_DESCRIPTOR)
                data.writeInt(index)
                data.writeByteArray(bytes)
                data.writeInt(bytes.size)
                callback.transact(1, data, null, FLAG_ONEWAY)
            } finally {
                data.recycle()
            }
        }
    }

    private fun sppUpAt(index: Int): Boolean = spp?.let { it.index == index && it.up } == true

    private fun find(address: String?): Phone? = paired.firstOrNull { it.address.equals(address, ignoreCase = true) }

    /** The host's part: the app's bindService for the ANW service reaches this stand-in. */
    fun serve(application: Application) {
        val component = ComponentName(PACKAGE, CLASS)
        val app = shadowOf(application)
        app.setComponentNameAndServiceForBindServiceForIntent(Intent(ACTION).setComponent(component), component, this)
        app.setBindServiceCallsOnServiceConnectedDirectly(true)
    }

    companion object {
        const val ACTION = "com.anwbtsdk.service.AnwPhoneLink"
        const val PACKAGE = "com.anwbtsdk.service"
        const val CLASS = "com.anwbtsdk.service.AnwBTSdkService"
        const val DESCRIPTOR = "com.anwbtsdk.service.IAnwPhoneLink"
        const val CALLBACK_DESCRIPTOR = "com.anwbtsdk.service.IAnwSPPDataCallBack"
        const val HFP = 0
        const val SPP = 4
        val IAP2_UUID = byteArrayOf(0, 0, 0, 0, 0xCA.toByte(), 0xDE.toByte(), 0xDE.toByte(), 0xFA.toByte(), 0xDE.toByte(), 0xCA.toByte(), 0xDE.toByte(), 0xAF.toByte(), 0xDE.toByte(), 0xCA.toByte(), 0xCA.toByte(), 0xFE.toByte())
    }
}
