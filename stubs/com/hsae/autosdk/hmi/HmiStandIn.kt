/*
 * Stand-in for the car's HMI binder service (com.hsae.auto.IBINDER_HMI, interface
 * com.hsae.autosdk.hmi.IHmi), a device of the car that can't be had here. It keeps the callbacks
 * registered with transaction 1 and dropped with 2, and delivers the car's steering-wheel events to
 * each of them on com.hsae.autosdk.hmi.IHmiCallback as the real service would.
 */
package com.hsae.autosdk.hmi

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import java.util.concurrent.CopyOnWriteArrayList

class HmiStandIn : Binder() {
    val callbacks = CopyOnWriteArrayList<IBinder>()
    val deathRecipients = CopyOnWriteArrayList<IBinder.DeathRecipient>()

    /** While true, a registration is refused: transact answers false. */
    @Volatile
    var refusing = false

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != REGISTER && code != UNREGISTER) return super.onTransact(code, data, reply, flags)
        if (code == REGISTER && refusing) return false
        data.enforceInterface(DESCRIPTOR)
        val callback = data.readStrongBinder()
        if (code == REGISTER) callbacks.addIfAbsent(callback) else callbacks.remove(callback)
        reply?.writeNoException()
        return true
    }

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        deathRecipients.add(recipient)
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int): Boolean =
        deathRecipients.remove(recipient)

    /** A steering-wheel key with its pressed flag (callback transaction 2). */
    fun key(key: Int, pressed: Int = 1) = deliver(2, key, pressed)

    /** A function event (callback transaction 4). */
    fun function(function: Int) = deliver(4, function, 0)

    /** Any callback transaction with its two ints, such as the acknowledged codes 1, 3 and 5. */
    fun deliver(code: Int, first: Int, second: Int) {
        for (callback in callbacks) {
            val data = Parcel.obtain()
            try {
                data.writeInterfaceToken(CALLBACK_DESCRIPTOR)
                data.writeInt(first)
                data.writeInt(second)
                callback.transact(code, data, null, FLAG_ONEWAY)
            } finally {
                data.recycle()
            }
        }
    }

    /**
     * Dies as a remote process does: its registrations are lost and each linked death recipient
     * runs once. It answers again afterwards, as the service restarted under the same name.
     */
    fun die() {
        callbacks.clear()
        val linked = deathRecipients.toList()
        deathRecipients.clear()
        linked.forEach { it.binderDied() }
    }

    companion object {
        const val SERVICE_NAME = "com.hsae.auto.IBINDER_HMI"
        const val DESCRIPTOR = "com.hsae.autosdk.hmi.IHmi"
        const val CALLBACK_DESCRIPTOR = "com.hsae.autosdk.hmi.IHmiCallback"
        private const val REGISTER = 1
        private const val UNREGISTER = 2
    }
}
