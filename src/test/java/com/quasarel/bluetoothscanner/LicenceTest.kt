/*
 * Checks that MainActivity stays on the free version when the billing library reports a lifetime
 * purchase whose signature does not verify. The first test seeds BillingClient's test purchase and
 * product before the activity is built. It then walks the About purchase flow through its two
 * dialogs and expects the failure toast, a visible ad view and isProVersion false. The second test
 * calls SignatureVerifier.verify directly.
 */
package com.quasarel.bluetoothscanner

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import app.billing.SignatureVerifier
import com.android.billingclient.api.BillingClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.IOException

/** The licence check stays in force: whatever the store hands over, an unverified purchase is unpaid. */
@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Purchase data naming the lifetime_license product with purchaseState 0; both tests use it as
     * the signed data.
     */
    private val purchaseJson = "{\"productId\":\"lifetime_license\",\"purchaseState\":0}"
    /**
     * The signature paired with purchaseJson in both tests; no key in this file is expected to
     * accept it.
     */
    private val anySignature = "c29tZSBzaWduYXR1cmU="

    /**
     * The test products and purchases are kept on the BillingClient class, so each test clears
     * them to keep them out of the next one.
     */
    @After
    fun clearBillingStandIn() {
        BillingClient.clearTestProducts()
        BillingClient.clearTestPurchases()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The billing answers arrive through posted work, so the main looper is drained every 20 ms
     * for up to 5 s until the latest AlertDialog is showing.
     */
    private fun waitForDialog(): AlertDialog {
        val end = System.currentTimeMillis() + 5000
        while (ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun aStorePurchaseWithAnySignatureLeavesTheAppUnpaid() {
        // Seeded before the activity is built, so the app's billing queries see the purchase from
        // launch on.
        BillingClient.addTestPurchase("lifetime_license", "inapp", purchaseJson, anySignature)
        BillingClient.addTestProduct("lifetime_license", "inapp", "Lifetime licence", "All features", "1,00 EUR", 1_000_000, "EUR")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertFalse(main.isProVersion)
        assertEquals(View.VISIBLE, main.contentMainBinding.myAdView.visibility)

        // Buying through About: the store answers with the purchase, the app refuses it.
        main.contentMainBinding.tabAbout.buttonAboutPurchase.performClick()
        // The first dialog offers the purchase and is confirmed. The second lists the products,
        // and item 0 is the only one seeded.
        waitForDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(waitForDialog()).clickOnItem(0)
        idle()
        // The store returns the seeded purchase and the app refuses it: the failure toast appears,
        // and the version and the ad stay as they were.
        assertEquals(app.getString(R.string.purchase_failed_text), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isProVersion)
        assertEquals(View.VISIBLE, main.contentMainBinding.myAdView.visibility)
    }

    @Test
    fun signatureCheckRefusesWithThePlaceholderKeyAndWithoutSignature() {
        // With this key and a non-empty signature, verify throws IOException instead of returning
        // false.
        assertThrows(IOException::class.java) {
            SignatureVerifier.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchaseJson, anySignature)
        }
        // With an empty signature, and then with an empty key, verify returns false without
        // throwing.
        assertFalse(SignatureVerifier.verify("YOUR_BASE64_ENCODED_PUBLIC_KEY", purchaseJson, ""))
        assertFalse(SignatureVerifier.verify("", purchaseJson, anySignature))
    }
}
