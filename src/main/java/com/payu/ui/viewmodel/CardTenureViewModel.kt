package com.payu.ui.viewmodel

import android.app.Application
import java.util.HashMap

/** An EMI payment by card: the card form, then one of the "emiList" tenures. */
class CardTenureViewModel(application: Application, extras: HashMap<String, Any>) : PaymentViewModel(application, extras) {
    /**
     * The base card checks, plus a chosen tenure.
     */
    override fun isFormValid() = super.isFormValid() && selectedTenure != null
}
