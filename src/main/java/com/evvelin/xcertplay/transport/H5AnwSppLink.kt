/*
 * Exposes a byte-stream Transport over a serial link that a bound remote Bluetooth service
 * provides, talking to it only through raw Binder transactions. The companion's connect binds a
 * Service, picks one paired phone, checks that the link is free and that the phone advertises the
 * IAP2_UUID service, initializes, registers a callback Binder, requests a connection and polls
 * until it is up. Inbound bytes arrive on that callback, are queued under queueLock and drained by
 * recv, while send writes in chunks under sendLock. close undoes the setup in reverse order and
 * unbinds, and the other companion helpers bind only briefly to read the local address, the paired
 * list or an auto-connect snapshot.
 */
package com.evvelin.xcertplay.transport

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log

import java.io.Closeable
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Built only by connect, which passes ownsSpp = true so that close also deinitializes the link;
 * callback is the same Binder that was registered, so close can unregister it.
 */
class H5AnwSppLink private constructor(
    private val service: Service,
    private val connectionIndex: Int,
    private val ownsSpp: Boolean,
    private val callback: IBinder,
    val peerBluetoothAddress: String,
) : Transport {
    /**
     * Guards pending, pendingBytes, closed and failure, and is also the monitor recv waits on; it
     * is a java.lang.Object because Kotlin's Any exposes no wait or notify.
     */
    private val queueLock = Object()
    /**
     * Serializes whole send calls so the chunks of two concurrent sends never interleave on the
     * link.
     */
    private val sendLock = Any()
    /**
     * Received chunks in arrival order; the head may be the unread remainder of a chunk that recv
     * split.
     */
    private val pending = ArrayDeque<ByteArray>()
    /**
     * Running total of bytes in pending, checked against MAX_PENDING_BYTES in onData.
     */
    private var pendingBytes = 0
    private var closed = false
    /**
     * Once set, this stays set: send throws it at once, and recv throws it once the queue is
     * empty.
     */
    private var failure: IOException? = null

    /**
     * Checks state once before writing; a failure recorded during the loop stops the remaining
     * chunks.
     */
    override fun send(bytes: ByteArray) {
        synchronized(sendLock) {
            synchronized(queueLock) {
                failure?.let { throw it }
                if (closed) throw IOException("ANW SPP is closed")
            }
            var offset = 0
            while (offset < bytes.size) {
                // Splits the payload into WRITE_CHUNK pieces, e.g. 2500 bytes go out as 1024, 1024
                // and 452.
                val chunk = bytes.copyOfRange(offset, Math.min(offset + WRITE_CHUNK, bytes.size))
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    try {
                        // Request layout: token, connection index, chunk bytes, chunk length, then
                        // a trailing 1.
                        data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                        data.writeInt(connectionIndex)
                        data.writeByteArray(chunk)
                        data.writeInt(chunk.size)
                        data.writeInt(1)
                        service.transact(CODE_SPP_WRITE, data, reply)
                        // The reply holds a result int and an int array whose first element is the
                        // count written; only result 1 with the full chunk written counts as
                        // success.
                        val result = reply.readInt()
                        val counts = reply.createIntArray()
                        val written = counts?.firstOrNull() ?: 0
                        if (result != 1 || written != chunk.size) {
                            throw IOException(
                                "ANW SPP write failed result=$result written=$written",
                            )
                        }
                        offset += written
                    } catch (error: Exception) {
                        // Also catches the IOException thrown just above, wraps it, and records it
                        // via markFailure so later send and recv calls fail too.
                        throw markFailure(IOException("ANW SPP write failed", error))
                    }
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }
    }

    /**
     * Returns at most one chunk per call, even when more are queued. It returns null on timeout or
     * interrupt and an empty array once closed with nothing queued, and it throws failure only
     * after queued data is drained.
     */
    override fun recv(maxBytes: Int, timeoutMillis: Long): ByteArray? {
        require(maxBytes > 0)
        require(timeoutMillis >= 0)
        // One absolute deadline, so spurious wakeups and notifications that bring no data do not
        // extend the total wait.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        synchronized(queueLock) {
            while (pending.isEmpty()) {
                failure?.let { throw it }
                if (closed) return ByteArray(0)
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return null
                try {
                    // Splits the remaining nanoseconds into wait's millisecond and nanosecond
                    // arguments, e.g. 2,500,000 ns becomes wait(2, 500000).
                    queueLock.wait(remaining / 1_000_000, (remaining % 1_000_000).toInt())
                } catch (error: InterruptedException) {
                    // Restores the interrupt flag that wait cleared, so callers can still see it.
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            val chunk = pending.removeFirst()
            // Example: with a 300-byte head chunk and maxBytes 128, this returns 128 bytes and
            // puts the other 172 back at the head.
            val take = Math.min(maxBytes, chunk.size)
            val out = chunk.copyOfRange(0, take)
            if (take < chunk.size) {
                // Keep the unread tail at the head of the queue.
                pending.addFirst(chunk.copyOfRange(take, chunk.size))
            }
            pendingBytes -= take
            return out
        }
    }

    /**
     * Only the first caller runs the teardown, and setting closed wakes any recv so it returns an
     * empty array.
     */
    override fun close() {
        val first = synchronized(queueLock) {
            if (closed) false else {
                closed = true
                queueLock.notifyAll()
                true
            }
        }
        if (!first) return
        // Disconnect errors are ignored so the remaining teardown steps still run.
        runCatching {
            service.callInt(CODE_SPP_DISCONNECT) { writeConnectionIndex(this@H5AnwSppLink, this) }
        }
        // Give the SPP profile up to a second to report the link as down.
        for (attempt in 0 until 10) {
            // A failed status query counts as "not yet down" and keeps the loop polling.
            val status = runCatching { service.profileStatus(4, connectionIndex) }.getOrNull()
            if (status == 0) break
            try {
                Thread.sleep(100)
            } catch (error: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
        }
        // Unregisters the same callback Binder that connect registered.
        runCatching { service.callVoid(CODE_UNREGISTER_CALLBACK) { writeCallbackBinder(this@H5AnwSppLink, this) } }
        // Deinitializes, then polls CODE_SPP_INITIALIZED until it reads 0 (up to 10 tries, 100 ms
        // apart), then checks once more and only logs if the link is still busy.
        if (ownsSpp) {
            runCatching { service.callInt(CODE_SPP_DEINIT, ::writeEmptyClose) }
                .onFailure { Log.w(TAG, "ANW SPP deinit failed", it) }
            for (attempt in 0 until 10) {
                if (runCatching { service.callInt(CODE_SPP_INITIALIZED, ::writeEmptyCloseAck) }.getOrNull() == 0) break
                try {
                    Thread.sleep(100)
                } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    break
                }
            }
            if (runCatching { service.callInt(CODE_SPP_INITIALIZED, ::writeEmptyCloseAck) }.getOrNull() != 0) {
                Log.w(TAG, "ANW SPP remained busy after disconnect and deinit")
            }
        }
        // Unbinding comes last because every step above needs the binder.
        service.close()
    }

    /**
     * Runs on the Binder thread. It drops data for another connection index, a null array, or a
     * length that is negative or longer than the array.
     */
    private fun onData(index: Int, bytes: ByteArray?, length: Int) {
        if (index != connectionIndex || bytes == null || length < 0 || length > bytes.size) return
        synchronized(queueLock) {
            // Data that arrives after close or after a failure is discarded.
            if (closed || failure != null) return
            // Overflow fails the link instead of dropping bytes, e.g. 1,048,000 queued plus 1,000
            // more exceeds 1,048,576.
            if (pendingBytes + length > MAX_PENDING_BYTES) {
                failure = IOException("ANW SPP receive buffer exceeded")
            } else if (length > 0) {
                // Copies only the first length bytes, detaching the queue from the parcel's array.
                pending.addLast(bytes.copyOf(length))
                pendingBytes += length
            }
            queueLock.notifyAll()
        }
    }

    /**
     * Overwrites any earlier failure, wakes recv waiters, and returns the error so the caller can
     * throw it in one expression.
     */
    private fun markFailure(error: IOException): IOException = synchronized(queueLock) {
        failure = error
        queueLock.notifyAll()
        error
    }

    /**
     * Pairs the bound binder with the connection object needed to unbind it; close ends the
     * binding.
     */
    class Service(
        private val context: Context,
        val binder: IBinder,
        private val connection: ServiceConnection,
    ) : Closeable {
        @Throws(RemoteException::class)
        fun transact(code: Int, data: Parcel, reply: Parcel) {
            // A false result means the remote side did not handle this code.
            if (!binder.transact(code, data, reply, 0)) {
                throw RemoteException("ANW method $code unavailable")
            }
            // Rethrows any exception the remote side wrote, before the caller reads the reply.
            reply.readException()
        }

        @Throws(RemoteException::class)
        fun callInt(code: Int, write: Parcel.() -> Unit): Int {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                data.write()
                transact(code, data, reply)
                return reply.readInt()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        @Throws(RemoteException::class)
        fun callVoid(code: Int, write: Parcel.() -> Unit) {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                data.write()
                transact(code, data, reply)
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        @Throws(RemoteException::class, IOException::class)
        fun localAddress(): String {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                transact(CODE_LOCAL_ADDRESS, data, reply)
                return reply.readString().orEmpty().also {
                    if (!MAC.matches(it)) throw IOException("ANW Bluetooth address is unavailable")
                }
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        @Throws(RemoteException::class)
        fun profileStatus(profile: Int, index: Int): Int = callInt(CODE_PROFILE_STATUS) {
            writeInt(profile)
            writeInt(index)
        }

        @Throws(RemoteException::class)
        fun connectedHfpAddress(index: Int): String? {
            if (profileStatus(0, index) != 1) return null
            // Read the identity twice and re-check the profile so a changing connection is not reported.
            val first = connectedHfpIdentity(index) ?: return null
            val second = connectedHfpIdentity(index) ?: return null
            // Returns the address only when both reads agree and the status is still 1 afterwards;
            // otherwise null.
            return first.takeIf {
                it == second && profileStatus(0, index) == 1
            }
        }

        @Throws(RemoteException::class)
        fun supportsIap2(address: String): Boolean {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                data.writeString(address)
                data.writeByteArray(IAP2_UUID)
                data.writeInt(1)
                data.writeInt(1)
                transact(CODE_SERVICE_SUPPORT, data, reply)
                val result = reply.readInt()
                val states = reply.createIntArray()
                result == 1 && (states?.firstOrNull() ?: 0) == 1
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        @Throws(RemoteException::class, IOException::class)
        fun pairedPhones(): List<PairedPhone> {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                // Writes four ints: 1, then 128 three times.
                repeat(4) { index -> data.writeInt(if (index == 0) 1 else 128) }
                transact(CODE_PAIRED_LIST, data, reply)
                val result = reply.readInt()
                val count = reply.createIntArray()?.firstOrNull() ?: 0
                val names = reply.createStringArray().orEmpty()
                val addresses = reply.createStringArray().orEmpty()
                // Reads and discards the last int array so the whole reply is consumed.
                reply.createIntArray()
                // The count is clamped to the shorter of the two arrays, e.g. count 3 with 3 names
                // and 2 addresses examines only 2 entries.
                if (result != 1 || count !in 0..128) throw IOException("ANW paired list unavailable")
                (0 until count.coerceAtMost(minOf(names.size, addresses.size))).mapNotNull { index ->
                    val address = addresses[index]?.takeIf { MAC.matches(it) } ?: return@mapNotNull null
                    // Entries whose address is not MAC-shaped are skipped, and a blank name is
                    // replaced by a fixed default name.
                    PairedPhone(names[index].orEmpty().ifBlank { "已配对手机" }, address)
                }
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        @Throws(RemoteException::class)
        private fun connectedHfpIdentity(index: Int): String? {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                data.writeInt(0)
                data.writeInt(1)
                data.writeInt(1)
                data.writeInt(index)
                transact(24, data, reply)
                val result = reply.readInt()
                val addresses = reply.createStringArray()
                val address = addresses?.firstOrNull()
                reply.createStringArray()
                address?.takeIf { MAC.matches(it) }.takeIf { result == 1 }
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        /**
         * Unbinds with the same application context and connection that bind used.
         */
        override fun close() = context.unbindService(connection)

        companion object {
            @Throws(RemoteException::class, IOException::class, InterruptedException::class)
            fun bind(context: Context): Service {
                // Binding and later unbinding both use this application context.
                val applicationContext = context.applicationContext
                var bound: IBinder? = null
                val latch = CountDownLatch(1)
                val connection = object : ServiceConnection {
                    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                        bound = binder
                        latch.countDown()
                    }

                    override fun onServiceDisconnected(name: ComponentName) {
                        // Clearing bound here makes a disconnect before the check below fail with
                        // "disconnected".
                        bound = null
                    }
                }
                val intent = Intent(ACTION).setComponent(ComponentName(PACKAGE, CLASS))
                // check throws IllegalStateException when bindService returns false, which happens
                // outside the try, so nothing is unbound in that case.
                check(applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) { "ANW Bluetooth service is unavailable" }
                try {
                    if (!latch.await(4, TimeUnit.SECONDS)) throw IOException("ANW Bluetooth service bind timed out")
                    val candidate = bound ?: throw IOException("ANW Bluetooth service disconnected")
                    // interfaceDescriptor is itself a remote call and can throw RemoteException.
                    if (candidate.interfaceDescriptor != SERVICE_DESCRIPTOR) {
                        throw IOException("ANW Bluetooth interface mismatch")
                    }
                    return Service(applicationContext, candidate, connection)
                } catch (error: Throwable) {
                    applicationContext.unbindService(connection)
                    throw error
                }
            }

        }
    }

    companion object {
        /**
         * The writeEmpty helpers write no arguments, so those calls carry only the interface
         * token; they are passed as function references where a Parcel-receiver lambda is
         * expected.
         */
        private fun writeEmptyAutoConnect(data: Parcel) = Unit

        private fun writeEmptyConnect(data: Parcel) = Unit

        private fun writeConnectIndex(index: Int, data: Parcel) {
            data.writeInt(index)
        }

        private fun writeBinder(binder: IBinder?, data: Parcel) {
            data.writeStrongBinder(binder)
        }

        /**
         * Writes the link's own callback, the Binder that was registered, so the service can match
         * it on unregister.
         */
        private fun writeCallbackBinder(link: H5AnwSppLink, data: Parcel) {
            data.writeStrongBinder(link.callback)
        }

        private fun writeEmptyPairedPhones(data: Parcel) = Unit

        private fun writeIap2Uuid(data: Parcel) {
            data.writeByteArray(IAP2_UUID)
        }

        private fun writeCallbackBinderAlt(binder: IBinder?, data: Parcel) {
            data.writeStrongBinder(binder)
        }

        private fun writeEmptyConnectAck(data: Parcel) = Unit

        private fun writeEmptyClose(data: Parcel) = Unit

        private fun writeEmptyCloseAck(data: Parcel) = Unit

        private fun writeEmptyAutoSnapshot(data: Parcel) = Unit

        /**
         * Writes the link's connection index as the only argument.
         */
        private fun writeConnectionIndex(link: H5AnwSppLink, data: Parcel) {
            data.writeInt(link.connectionIndex)
        }

        /**
         * Six colon-separated hex pairs, case-insensitive; matches requires the whole string to
         * fit.
         */
        private val MAC = Regex("(?i)[0-9a-f]{2}(:[0-9a-f]{2}){5}")
        /**
         * Sent with the service-support, SPP init and connect requests.
         */
        private val IAP2_UUID = byteArrayOf(0, 0, 0, 0, 0xCA.toByte(), 0xDE.toByte(), 0xDE.toByte(), 0xFA.toByte(), 0xDE.toByte(), 0xCA.toByte(), 0xDE.toByte(), 0xAF.toByte(), 0xDE.toByte(), 0xCA.toByte(), 0xCA.toByte(), 0xFE.toByte())

        @Throws(RemoteException::class, IOException::class, InterruptedException::class)
        fun autoConnectSnapshot(
            context: Context,
            selectedAddress: String?,
            preferredIndex: Int = 0,
            fallbackToAddress: Boolean = false,
        ): AutoConnectSnapshot {
            val service = Service.bind(context)
            service.use { s ->
                if (s.callInt(CODE_POWER_STATUS, ::writeEmptyAutoConnect) != 1) {
                    throw BluetoothOffException()
                }
                val phones = s.pairedPhones()
                // Checks index 0 and preferredIndex clamped to 0..3, without duplicates, e.g. 7
                // gives [0, 3] and 0 gives [0]; a failing index is treated as not connected.
                val connected = listOf(0, preferredIndex.coerceIn(0, 3)).distinct()
                    .mapNotNull { index ->
                        runCatching { s.connectedHfpAddress(index) }.getOrNull()
                    }
                    .distinct()
                // A paired phone matches when its address is connected and, if selectedAddress is
                // given, equals it.
                val matched = phones.filter { phone ->
                    connected.any { it.equals(phone.address, ignoreCase = true) } &&
                        (selectedAddress == null || selectedAddress.equals(phone.address, ignoreCase = true))
                }
                // Without any connected hands-free phone, optionally fall back to the selected address.
                val fallback = if (fallbackToAddress && connected.isEmpty() && selectedAddress != null) {
                    // Null if the address is not listed or is listed more than once.
                    phones.singleOrNull {
                        selectedAddress.equals(it.address, ignoreCase = true)
                    }
                } else {
                    null
                }
                // Needs exactly one match (or the fallback) that also supports the UUID, e.g. two
                // connected phones with no selection give null, because fallback applies only when
                // nothing is connected.
                val target = (matched.singleOrNull() ?: fallback)?.takeIf { s.supportsIap2(it.address) }
                // Any nonzero status means the link is already initialized.
                val busy = s.callInt(CODE_SPP_INITIALIZED, ::writeEmptyAutoSnapshot) != 0
                // Always false for a fallback target, since fallback requires connected to be
                // empty.
                val targetConnected = target != null && connected.any { it.equals(target.address, ignoreCase = true) }
                return AutoConnectSnapshot(target, busy, targetConnected)
            }
        }

        /**
         * True only for these exact device and model strings.
         */
        fun isH5VendorBluetooth(): Boolean =
            Build.DEVICE == "mek_8q_h5_low" || (Build.MODEL == "S02" && Build.DEVICE == "mek_8q_h5")

        @Throws(RemoteException::class, IOException::class, InterruptedException::class)
        fun localAddress(context: Context): String =
            Service.bind(context).use { it.localAddress() }

        @Throws(RemoteException::class, IOException::class, InterruptedException::class)
        fun pairedPhones(context: Context): List<PairedPhone> =
            Service.bind(context).use { service ->
                if (service.callInt(CODE_POWER_STATUS, ::writeEmptyPairedPhones) != 1) {
                    throw BluetoothOffException()
                }
                service.pairedPhones()
            }

        /**
         * registered, initialized and connectionIndex record how far setup got, so the catch block
         * undoes only those steps.
         */
        fun connect(context: Context, selectedPeerAddress: String?): H5AnwSppLink {
            val service = Service.bind(context)
            var registered = false
            var initialized = false
            var connectionIndex = -1
            var callback: IBinder? = null
            return try {
                // With an address, exactly one entry must match it; without one, the paired list
                // must hold exactly one phone.
                val selected = service.pairedPhones().let { phones ->
                    if (selectedPeerAddress != null) {
                        phones.singleOrNull { it.address.equals(selectedPeerAddress, ignoreCase = true) }
                            ?: throw IOException("Selected iPhone is not in the ANW paired list")
                    } else {
                        phones.singleOrNull() ?: throw IOException("Choose one paired iPhone in DiPlay")
                    }
                }
                // Refuses to start unless the link reports 0, meaning not initialized.
                if (service.callInt(CODE_SPP_INITIALIZED, ::writeEmptyConnect) != 0) {
                    throw IOException("ANW SPP busy: a previous session or another app still owns it")
                }
                if (!service.supportsIap2(selected.address)) {
                    throw IOException("The paired iPhone does not advertise the iAP2 Bluetooth service")
                }
                // Set before the init call, so even a failed init result is deinitialized during
                // cleanup.
                initialized = true
                val result = service.callInt(CODE_SPP_INIT, ::writeIap2Uuid)
                if (result != 1) throw IOException("ANW SPP initialization failed result=$result")
                // A mutable cell the callback reads; it is filled only after the link is built.
                val holder = arrayOfNulls<H5AnwSppLink>(1)
                // Orders callback delivery against installing the link and replaying earlyData, so
                // no data slips between the two.
                val callbackLock = Any()
                // Data that arrives before the link exists is queued and replayed once it is created.
                val earlyData = ArrayDeque<Triple<Int, ByteArray, Int>>()
                callback = object : Binder() {
                    init {
                        // Sets the descriptor this Binder reports to the service.
                        attachInterface(null, CALLBACK_DESCRIPTOR)
                    }

                    override fun onTransact(
                        code: Int,
                        data: Parcel,
                        reply: Parcel?,
                        flags: Int,
                    ): Boolean {
                        // Only transaction code 1 carries data; any other code goes to the default
                        // handling.
                        if (code != 1) return super.onTransact(code, data, reply, flags)
                        data.enforceInterface(CALLBACK_DESCRIPTOR)
                        // Reads the index, the byte array and the length, in the order the service
                        // writes them.
                        val index = data.readInt()
                        val bytes = data.createByteArray()
                        val length = data.readInt()
                        synchronized(callbackLock) {
                            val active = holder[0]
                            if (active != null) {
                                active.onData(index, bytes, length)
                            } else if (bytes != null && earlyData.size < 32) {
                                earlyData.addLast(
                                    Triple(
                                        index,
                                        bytes,
                                        length
                                    )
                                )
                            }
                        }
                        // reply is null for one-way calls, so nothing is written then.
                        reply?.writeNoException()
                        return true
                    }
                }
                service.callVoid(CODE_REGISTER_CALLBACK) { writeBinder(callback, this) }
                registered = true
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    // Connect request: address, UUID, then 1. The reply holds a result and an int
                    // array whose first element is the connection index.
                    data.writeInterfaceToken(SERVICE_DESCRIPTOR)
                    data.writeString(selected.address)
                    data.writeByteArray(IAP2_UUID)
                    data.writeInt(1)
                    service.transact(CODE_SPP_CONNECT, data, reply)
                    val connectResult = reply.readInt()
                    connectionIndex = reply.createIntArray()?.firstOrNull() ?: -1
                    // The index must be in 0..3, the range the cleanup and disconnect paths also
                    // assume.
                    if (connectResult != 1 || connectionIndex !in 0..3) {
                        throw IOException("ANW SPP connect request failed result=$connectResult")
                    }
                } finally {
                    reply.recycle()
                    data.recycle()
                }
                // Polls every 100 ms for up to 10 seconds; an interrupt during sleep goes to the
                // cleanup below.
                val deadline = System.nanoTime() + 10_000_000_000L
                while (service.profileStatus(4, connectionIndex) != 1) {
                    if (System.nanoTime() >= deadline) throw IOException("ANW SPP connect timed out")
                    Thread.sleep(100)
                }
                H5AnwSppLink(
                    service, connectionIndex, true,
                    requireNotNull(callback),
                    selected.address,
                ).also {
                    synchronized(callbackLock) {
                        holder[0] = it
                        // Replayed items pass through onData's own index and length checks.
                        while (earlyData.isNotEmpty()) earlyData.removeFirst().let { item -> it.onData(item.first, item.second, item.third) }
                    }
                }
            } catch (error: Throwable) {
                // Undoes the setup in reverse order: disconnect, unregister, deinit, unbind. It
                // ignores errors in these steps and rethrows the original error.
                if (connectionIndex in 0..3) {
                    runCatching { service.callInt(CODE_SPP_DISCONNECT) { writeConnectIndex(connectionIndex, this) } }
                }
                if (registered && callback != null) {
                    runCatching { service.callVoid(CODE_UNREGISTER_CALLBACK) { writeCallbackBinderAlt(callback, this) } }
                }
                if (initialized) runCatching { service.callInt(CODE_SPP_DEINIT, ::writeEmptyConnectAck) }
                service.close()
                throw error
            }
        }
    }

    /**
     * The name is never blank here, and the address always passed the MAC check.
     */
    data class PairedPhone(val name: String, val address: String)

    /**
     * sppBusy is true when the link was already initialized; targetConnected tells whether the
     * target came from a live connection rather than the fallback.
     */
    data class AutoConnectSnapshot(
        val target: PairedPhone?,
        val sppBusy: Boolean,
        val targetConnected: Boolean = false,
    )

    /**
     * Extends IOException, so callers that catch IOException also catch this.
     */
    class BluetoothOffException : IOException("ANW Bluetooth is off")
}

/**
 * The bind intent names this action and an explicit package and class.
 */
private const val ACTION = "com.anwbtsdk.service.AnwPhoneLink"
private const val PACKAGE = "com.anwbtsdk.service"
private const val CLASS = "com.anwbtsdk.service.AnwBTSdkService"
/**
 * Expected both as the service's interface token and as the bound binder's descriptor.
 */
private const val SERVICE_DESCRIPTOR = "com.anwbtsdk.service.IAnwPhoneLink"
private const val CALLBACK_DESCRIPTOR = "com.anwbtsdk.service.IAnwSPPDataCallBack"
/**
 * Transaction codes sent to the service through transact, callInt and callVoid.
 */
private const val CODE_POWER_STATUS = 3
private const val CODE_LOCAL_ADDRESS = 7
private const val CODE_PAIRED_LIST = 16
private const val CODE_PROFILE_STATUS = 23
private const val CODE_SERVICE_SUPPORT = 124
private const val CODE_SPP_DEINIT = 65
private const val CODE_SPP_INIT = 64
private const val CODE_SPP_CONNECT = 66
private const val CODE_SPP_DISCONNECT = 67
private const val CODE_SPP_WRITE = 68
private const val CODE_SPP_INITIALIZED = 69
private const val CODE_REGISTER_CALLBACK = 70
private const val CODE_UNREGISTER_CALLBACK = 71
/**
 * Largest payload sent in one write transaction.
 */
private const val WRITE_CHUNK = 1024
/**
 * 1 MiB, i.e. 1,048,576 bytes, which is the cap on unread received bytes before the link fails.
 */
private const val MAX_PENDING_BYTES = 1024 * 1024
private const val TAG = "H5AnwSppLink"
