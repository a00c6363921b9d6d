/*
 * Checks the analytics connector under Robolectric by reading what reaches the measurement SDK
 * from log lines tagged AppMeasurementSdk. Each test gets a connector from the real getInstance
 * with a fake Subscriber that captures the data-collection-default handler, so a test can fire
 * that event by hand. The @Before method clears the static singleton field, so every test
 * subscribes afresh.
 */
package app.analytics

import android.os.Bundle
import com.google.firebase.DataCollectionDefaultChange
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Event
import com.google.firebase.events.EventHandler
import com.google.firebase.events.Subscriber
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class AnalyticsConnectorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This stays null until the connector subscribes. The first test dereferences it with !!, so
     * it relies on getInstance subscribing for DataCollectionDefaultChange.
     */
    private var defaultChange: EventHandler<DataCollectionDefaultChange>? = null

    /** Keeps the handler the connector subscribes for data-collection changes. */
    private val subscriber = object : Subscriber {
        @Suppress("UNCHECKED_CAST")
        override fun <T> subscribe(type: Class<T>, executor: Executor, handler: EventHandler<in T>) {
            if (type == DataCollectionDefaultChange::class.java) defaultChange = handler as EventHandler<DataCollectionDefaultChange>
        }
    }

    private val listener = object : AnalyticsConnector.Listener {}

    /**
     * This goes through the real getInstance, so repeated calls within one test pass through its
     * singleton check.
     */
    private fun connector() = AnalyticsConnectorImpl.getInstance(FirebaseApp.initializeApp(app), app, subscriber)

    /** What reached the measurement SDK, one line per call. */
    private fun measured() = ShadowLog.getLogsForTag("AppMeasurementSdk").map { it.msg }

    private fun bundleOf(key: String, value: Long) = Bundle().apply { putLong(key, value) }

    @Before
    fun freshConnector() {
        // Each test runs on a new instance of this class. A singleton left from an earlier test
        // would never subscribe again, and this instance's defaultChange would stay null.
        ReflectionHelpers.setStaticField(AnalyticsConnectorImpl::class.java, "instance", null)
    }

    @Test
    fun connectorLogsEventsAndTakesOneListenerForFiamAndClx() {
        val connector = connector()
        assertSame(connector, connector())
        connector.logEvent("fiam", "promo_shown", bundleOf("count", 2))
        assertEquals(listOf("origin=fiam name=promo_shown params=Bundle[{count=2}]"), measured())

        assertNotNull(connector.registerListener("fiam", listener))
        assertNotNull(connector.registerListener("clx", listener))
        // A second listener for an origin that has one is refused.
        assertNull(connector.registerListener("fiam", listener))

        // The data-collection default switching off reaches the SDK.
        defaultChange!!.handle(Event(DataCollectionDefaultChange::class.java, DataCollectionDefaultChange(false)))
        // Only the last line is checked, because the earlier logEvent line is still in the log.
        assertEquals("measurementEnabled=false", measured().last())
    }

    @Test
    fun onlyEventsTheOriginAndEventRulesAcceptAreLogged() {
        val connector = connector()
        connector.logEvent("fcm", "_cmp", null)
        connector.logEvent("clx", "_ae", null)                    // clx "_ae" events are marked "_r"
        // The fcm event goes through unchanged, except that its null bundle is logged as an empty
        // Bundle.
        assertEquals(listOf("origin=fcm name=_cmp params=Bundle[{}]", "origin=clx name=_ae params=Bundle[{_r=1}]"), measured())

        // Listeners only for fiam and clx.
        assertNull(connector.registerListener("fcm", listener))
    }
}
