package com.payu.threeDS2

import android.app.Activity
import android.app.ActivityManager
import android.os.Looper
import com.payu.paymentparamhelper.PaymentParams
import com.payu.threedsbase.interfaces.listeners.PayU3DS2Callback
import com.payu.threedsbase.interfaces.listeners.PayUHashGeneratedListener
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import paymentgateway.GatewayServer

/**
 * Plays the merchant for the tests and the example: hashes each hash string with its salt (no salt:
 * answers with no hash; silent: keeps the request unanswered) and keeps what the flow reports.
 */
class TestMerchant(private val salt: String?, private val silent: Boolean = false) : PayU3DS2Callback {
    @Volatile var response: Any? = null
    @Volatile var errorCode: Int? = null
    @Volatile var errorMessage: String? = null
    /**
     * Counts successes and errors alike; await stops at the first one, and a second report makes
     * it 2.
     */
    val outcomes = AtomicInteger()
    /**
     * Set only by a silent merchant; a later request replaces the earlier one.
     */
    var unanswered: Pair<HashMap<String, String>, PayUHashGeneratedListener>? = null

    override fun generateHash(map: HashMap<String, String>, hashGeneratedListener: PayUHashGeneratedListener) {
        if (silent) unanswered = map to hashGeneratedListener else hashGeneratedListener.onHashGenerated(sign(map))
    }

    fun sign(map: HashMap<String, String>): HashMap<String, String> =
        if (salt == null) hashMapOf() else hashMapOf(map["hashName"]!! to GatewayServer.sha512(map["hashString"] + salt))

    override fun onSuccess(response: Any) {
        this.response = response
        outcomes.incrementAndGet()
    }

    override fun onError(errorCode: Int, errorMessage: String) {
        this.errorCode = errorCode
        this.errorMessage = errorMessage
        outcomes.incrementAndGet()
    }

    /** Runs the main looper until the flow has reported (or the seconds are up). */
    fun await(seconds: Long = 15): TestMerchant {
        // Idles the main looper every 10 ms so posted callbacks run; it returns on timeout too, so
        // callers must check the fields.
        val end = System.currentTimeMillis() + seconds * 1000
        while (outcomes.get() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return this
    }

    companion object {
        const val KEY = "merchantKey1"
        const val SALT = "merchantSalt1"

        /** A started host activity on a device that reports its memory (the analytics log reads it). */
        fun hostActivity(): Activity {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // 4 shl 30 = 4294967296 bytes total (4 GiB) and 1 shl 30 bytes available (1 GiB).
            val memory = ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30; availMem = 1L shl 30 }
            shadowOf(activity.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
            return activity
        }

        /** A 10.00 card payment of the merchant with a new transaction id. */
        fun cardPayment(cardNumber: String) = PaymentParams().apply {
            key = KEY
            // nanoTime gives each call its own transaction id.
            txnId = "txn" + System.nanoTime()
            amount = "10.00"
            productInfo = "Book"
            firstName = "Asha"
            email = "asha@example.com"
            this.cardNumber = cardNumber
            nameOnCard = "ASHA RAO"
            expiryMonth = "12"
            expiryYear = "2030"
            cvv = "123"
        }
    }
}
