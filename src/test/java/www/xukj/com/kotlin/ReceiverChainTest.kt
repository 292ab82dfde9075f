/*
 * Registers XKJBaseBroadcastReceiver subclasses under one action and sends an ordered broadcast
 * through the package's helpers. Delivery goes from highest priority down and stops at a receiver
 * that does not call super.onReceive. clearAll removes registered receivers and can be repeated.
 */
package www.xukj.com.kotlin

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import www.xukj.com.kotlin.component.notification.XKJBaseBroadcastReceiver
import www.xukj.com.kotlin.component.notification.clearAll
import www.xukj.com.kotlin.component.notification.registerXKJReceiver
import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast

@RunWith(RobolectricTestRunner::class)
class ReceiverChainTest {
    @Test
    fun highestPriorityFirstAndAReceiverNotPassingOnStopsTheChain() {
        val app = RuntimeEnvironment.getApplication()
        val calls = mutableListOf<Int>()
        // Each receiver records its priority and passes the broadcast on through super.onReceive
        // only when passOn is true.
        fun receiver(priority: Int, passOn: Boolean) = object : XKJBaseBroadcastReceiver(app, "CHAIN") {
            override fun onReceive(intent: Intent?, chain: List<Pair<String, XKJBaseBroadcastReceiver>>) {
                calls.add(priority)
                if (passOn) super.onReceive(intent, chain)
            }
        }.also { it.priority = priority }
        // The receivers are registered in the order 1, 3, 2, 0. Delivery runs 3, then 2, and 2
        // stops the chain, so 1 and 0 never run.
        for (receiver in listOf(receiver(1, true), receiver(3, true), receiver(2, false), receiver(0, true))) {
            registerXKJReceiver(app, receiver)
        }
        sendXKJOrderedBroadcast(app, Intent("CHAIN"))
        // The checks come after the main looper is idled, so queued deliveries have run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(3, 2), calls)
        // Cleared chains can be cleared again and registered anew.
        clearAll(app)
        clearAll(app)
        registerXKJReceiver(app, receiver(4, true))
        sendXKJOrderedBroadcast(app, Intent("CHAIN"))
        shadowOf(Looper.getMainLooper()).idle()
        // After the clears, only the new receiver runs, so the list grows just by 4.
        assertEquals(listOf(3, 2, 4), calls)
    }
}
