/*
 * Runs the card entry screen of a checkout. It inflates the form, picks a payment view model for
 * the flow named in its arguments, and binds every field, switch and button to that model. Text
 * watchers and focus callbacks feed onInputChanged and onFocusChange, which write values and flags
 * into the view model. The model answers through LiveData, which observeViewModel turns into
 * strokes, error texts, visibility changes and bottom sheets. An activity-scoped offer view model
 * works alongside it, and a pay click passes through validateAndSubmit and the offer check before
 * the view model's validateOfferDetails runs.
 */
package com.payu.ui.view.fragments

import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.payu.base.listeners.OnFetchImageListener
import com.payu.base.listeners.OnValidateOfferListener
import com.payu.base.models.CardBinInfo
import com.payu.base.models.ImageDetails
import com.payu.base.models.ImageParam
import com.payu.base.models.InternalConfig
import com.payu.base.models.PaymentOption
import com.payu.base.models.PaymentState
import com.payu.base.models.PaymentType
import com.payu.base.models.SavedCardOption
import com.payu.base.models.ValidateOfferInfo
import com.payu.cardscanner.PayU
import com.payu.cardscanner.callbacks.PayUCardListener
import com.payu.cardscanner.model.PUCardRecognizer
import com.payu.cardscanner.model.PUError
import com.payu.ui.R
import com.payu.ui.SdkUiInitializer
import com.payu.ui.model.adapters.EmiTenuresAdapter
import com.payu.ui.model.managers.NetworkManager
import com.payu.ui.model.models.ToolTipModel
import com.payu.ui.model.utils.ImageViewUtils
import com.payu.ui.model.utils.MultipleClickHandler
import com.payu.ui.model.utils.Utils
import com.payu.ui.model.utils.ViewUtils
import com.payu.ui.model.widgets.MonitoringEditText
import com.payu.ui.model.widgets.RoundedCornerBottomSheet
import com.payu.ui.view.FieldTextWatcher
import com.payu.ui.viewmodel.CardEntryViewModel
import com.payu.ui.viewmodel.CardTenureViewModel
import com.payu.ui.viewmodel.OfferViewModel
import com.payu.ui.viewmodel.PaymentViewModel
import com.payu.ui.viewmodel.ViewModelFactory

import java.util.ArrayList
import java.util.HashMap

/**
 * The fragment is its own listener for clicks, checked changes, focus, paste monitoring, bottom
 * sheet inflation and offer validation, so each callback dispatches on the view id. viewModel
 * holds a PaymentViewModel, a CardTenureViewModel or a CardEntryViewModel. Branches that cast it
 * with as? run only when that subtype was created.
 */
class AddCardFragment : Fragment(), InputEventListener, View.OnClickListener,
    CompoundButton.OnCheckedChangeListener,
    View.OnFocusChangeListener,
    RoundedCornerBottomSheet.OnBottomSheetListener, MonitoringEditText.OnMonitorListener,
    OnValidateOfferListener {
    private val logTag = "AddCardFragment"
    /**
     * Group size for the watcher of the active card field. setupTextWatchers pairs it with the
     * first entry of the view model's amountSplitCharacters.
     */
    private val numberGroupSize = 5
    /**
     * Group size and separator for the expiry watcher built in setupTextWatchers.
     */
    private val expiryGroupSize = 3
    private val expirySeparator = '/'
    /**
     * Duration of the fade in and fade out of the name-on-card layout, in milliseconds.
     */
    private val animationDurationMs = 500L

    private var addNewCardText: TextView? = null
    private var transparentView: View? = null
    private var addCardLayout: LinearLayout? = null
    /**
     * Listener returned by ViewUtils.attachViewTreeListener. It is kept so that
     * updateLayoutListeners and onDestroy can remove it from addCardLayout.
     */
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var addCardScroll: NestedScrollView? = null
    /**
     * Scroll view of the host activity rather than of this layout, so it is null when the activity
     * lacks that id. Its touches are swallowed while the tooltip overlay shows.
     */
    private var activityScroll: NestedScrollView? = null
    private var emiInstallmentLayout: RelativeLayout? = null
    private var emiTenuresLayout: RelativeLayout? = null
    /**
     * Sheet most recently opened by the resId observer. dismissCardBottomSheet closes only this
     * one, not earlier sheets.
     */
    private var bottomSheet: RoundedCornerBottomSheet? = null
    /**
     * Read from the arguments and later replaced by the view model's emiList LiveData. A non-empty
     * list selects one of the EMI view models and fills the tenure list in getInflatedView.
     */
    private var emiList: ArrayList<PaymentOption>? = null
    private var cardNumberLabel: TextView? = null
    private var selectInstallmentText: TextView? = null
    private var emiInterestText: TextView? = null
    private var emiTenuresAdapter: EmiTenuresAdapter? = null
    private var consentText: TextView? = null
    /**
     * Copy of isConsentVisible. onFocusChange reads it to decide whether the offline warning
     * appears when the card field gains focus.
     */
    private var consentVisible = false
    private var nameOnCardLayout: LinearLayout? = null
    /**
     * Last value of the view model's amount LiveData, 0.0 until one arrives. It is passed with
     * payableAmount whenever the offer view model recomputes amounts.
     */
    private var baseAmount: Double? = 0.0
    /**
     * Amount returned by offer validation, reused when onOfferRefreshRequested asks for a refresh.
     */
    private var payableAmount: Double? = 0.0
    /**
     * True from the start of a fade out until its end callback runs, so that a repeated false
     * value does not start a second fade.
     */
    private var animationRunning = false
    /**
     * Set the first time the save-card box is unchecked. After that, checking it again shows the
     * "will be saved" snackbar; a check with no earlier uncheck shows nothing.
     */
    private var saveCardWarningShown = false
    private var paymentState: PaymentState? = null
    private var mobileNumberLabel: TextView? = null
    private var cardNumberInput: MonitoringEditText? = null
    private var mobileNumberLayout: RelativeLayout? = null
    private var cardNumberEdit: EditText? = null
    private var cardNumberLayout: RelativeLayout? = null
    private var cvvLayout: RelativeLayout? = null
    private var expiryEdit: EditText? = null
    private var nameOnCardEdit: EditText? = null
    private var expiryLayout: RelativeLayout? = null
    private var cvvEdit: EditText? = null
    private var cvvTooltipIcon: ImageView? = null
    private var issuerImage: ImageView? = null
    private var expiryTooltipIcon: ImageView? = null
    private var offerText: TextView? = null
    private var expiryErrorText: TextView? = null
    private var cvvErrorText: TextView? = null
    private var payButton: Button? = null
    private var viewModel: PaymentViewModel? = null
    private var offerViewModel: OfferViewModel? = null
    private var cardNumberWatcher: FieldTextWatcher? = null
    private var expiryWatcher: FieldTextWatcher? = null
    private var cvvWatcher: FieldTextWatcher? = null
    private var nameOnCardWatcher: FieldTextWatcher? = null
    private var mobileWatcher: FieldTextWatcher? = null
    private var cardNumberEditWatcher: FieldTextWatcher? = null
    private var panWatcher: FieldTextWatcher? = null
    private var saveCardCheckBox: CheckBox? = null
    private var addCardGvInput: MonitoringEditText? = null
    private var cardNumberGvLayout: RelativeLayout? = null
    private var issuerImageGv: ImageView? = null
    /**
     * Option passed in the arguments. For a SavedCardOption its cardToken fills last4DigitsText,
     * and any option drives the issuer image of the GlobalVault field.
     */
    private var paymentOption: PaymentOption? = null
    private var panLayout: RelativeLayout? = null
    private var saveCardSwitchLayout: RelativeLayout? = null
    private var panEdit: EditText? = null
    private var panLabel: TextView? = null
    private var panErrorText: TextView? = null
    private var emiSwitch: SwitchCompat? = null
    private var emiSwitchLayout: RelativeLayout? = null
    private var savedCardNudgeIcon: ImageView? = null
    private var nudgePayButton: Button? = null
    private var continueWithoutSavingText: TextView? = null
    private var cameraIcon: ImageView? = null
    private var changeOfferButton: TextView? = null
    private var offerTitleText: TextView? = null
    private var offerDetailsText: TextView? = null
    private var changeOfferLayout: RelativeLayout? = null
    /**
     * Copy of isOfferApplicable, read by validateAndSubmit to decide whether an offer is sent for
     * validation.
     */
    private var offerSelected = false
    /**
     * Offer code posted by the view model. It is sent instead of a card number when an EMI offer
     * is validated.
     */
    private var offerCode: String? = null
    private var nameOnCardRootLayout: RelativeLayout? = null
    private var amountText: TextView? = null
    private var totalAmountText: TextView? = null
    private var last4DigitsText: TextView? = null
    private var mobileNumberError: TextView? = null
    private var mobileNumberEdit: EditText? = null
    private var mobileProgress: ProgressBar? = null
    private var verifyErrorLayout: RelativeLayout? = null
    private var verifyErrorText: TextView? = null
    private var selectEmiInstallmentText: TextView? = null
    private var emiIcon: ImageView? = null
    private var footerEmiNameText: TextView? = null
    private var emiFooterLayout: LinearLayout? = null
    private var siSummaryTitle: TextView? = null
    private var siSummaryLayout: RelativeLayout? = null
    /**
     * Flow name from the "initiated_from" argument, "Cards" by default. Its value picks the card
     * field, the view model flags, the custom note and the offer request prefix.
     */
    private var initiatedFor = "Cards"
    private var cvvExpiryLayout: LinearLayout? = null

    /**
     * Reads the arguments before onCreateView, which needs emiList, paymentState, initiatedFor and
     * paymentOption to choose the view model and the fields to show. With no arguments every field
     * keeps its default, which leads to the plain PaymentViewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { bundle ->
            emiList = bundle.getParcelableArrayList("emiList")
            paymentState = bundle.get("paymentState") as? PaymentState
            // getString runs only when the key holds a value, so the toString call never turns a
            // missing key into text.
            if (bundle.get("initiated_from") != null) {
                initiatedFor = bundle.getString("initiated_from").toString()
            }
            paymentOption=bundle.getParcelable("paymentOption")
        }
    }

    /**
     * Runs in this order: look up views, set listeners and colours, create both view models,
     * request offers, attach text watchers, then register observers. setupTextWatchers
     * dereferences viewModel with !! and observeViewModel registers on it, so both must come after
     * the view model is chosen.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // The view is not attached to the container here; the fragment manager attaches the
        // returned view.
        val view = inflater.inflate(R.layout.add_card_layout, container, false)
        consentText = view.findViewById(R.id.tv_consent_text)
        cardNumberInput = view.findViewById(R.id.et_add_card)
        cardNumberEdit = view.findViewById(R.id.et_bajaj_card_no)
        cardNumberLayout = view.findViewById(R.id.rlCardNumber)
        cvvLayout = view.findViewById(R.id.rlCvv)
        expiryEdit = view.findViewById(R.id.etExpiry)
        nameOnCardEdit = view.findViewById(R.id.etNameOnCard)
        expiryLayout = view.findViewById(R.id.rlExpiry)
        saveCardCheckBox = view.findViewById(R.id.switchSaveCard)
        emiSwitch = view.findViewById(R.id.switchEmiLayout)
        cvvEdit = view.findViewById(R.id.etCvv)
        cvvTooltipIcon = view.findViewById(R.id.ivToolTipCvv)
        issuerImage = view.findViewById(R.id.iv_issuer_image)
        cameraIcon = view.findViewById(R.id.iv_camera_image)
        cameraIcon?.setOnClickListener(this)
        expiryTooltipIcon = view.findViewById(R.id.ivToolTipExpiry)
        expiryErrorText = view.findViewById(R.id.tvErrorExpiry)
        cvvErrorText = view.findViewById(R.id.tvErrorCvv)
        offerText = view.findViewById(R.id.tvOfferText)
        addNewCardText = view.findViewById(R.id.tvAddNewCard)
        payButton = view.findViewById(R.id.btnPay)
        transparentView = view.findViewById(R.id.transparentView)
        addCardLayout = view.findViewById(R.id.llAddCard)
        addCardScroll = view.findViewById(R.id.scrollViewAddCard)
        activityScroll = activity?.findViewById(R.id.scrollViewActivity)
        emiInstallmentLayout = view.findViewById(R.id.rlEmiInstallment)
        emiTenuresLayout = view.findViewById(R.id.rlEmiTenuresLayout)
        cardNumberLabel = view.findViewById(R.id.tvCardNumberLabel)
        mobileNumberLabel = view.findViewById(R.id.tvMobileNumberLabel)
        mobileNumberLayout = view.findViewById(R.id.rlMobileNumber)
        cvvExpiryLayout = view.findViewById(R.id.llCvvExpiry)
        mobileNumberError = view.findViewById(R.id.tvMobileNumberError)
        mobileNumberEdit = view.findViewById(R.id.etMobileNumber)
        // Prefills the mobile number with the phone from the payment params. A null phone leaves
        // the field empty.
        mobileNumberEdit?.setText(SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.phone)
        selectInstallmentText = view.findViewById(R.id.tvSelectInstallment)
        emiInterestText = view.findViewById(R.id.tvEmiInterest)
        nameOnCardLayout = view.findViewById(R.id.llNameOnCard)
        mobileProgress = view.findViewById(R.id.pbMobileNumber)
        verifyErrorLayout = view.findViewById(R.id.rlVerifyError)
        verifyErrorText = view.findViewById(R.id.tvVerifyError)
        selectEmiInstallmentText = view.findViewById(R.id.tvSelectEmiInstallment)
        emiIcon = view.findViewById(R.id.ivEmiIcon)
        footerEmiNameText = view.findViewById(R.id.tvFooterEmiName)
        emiFooterLayout = view.findViewById(R.id.llEMItFooter)
        siSummaryTitle = view.findViewById(R.id.tv_si_summary_title)
        siSummaryLayout = view.findViewById(R.id.tv_si_summary_title_layout)
        offerTitleText = view.findViewById(R.id.tvOfferTitle)
        offerDetailsText = view.findViewById(R.id.tvOfferDetails)
        changeOfferButton = view.findViewById(R.id.changeOfferButton)
        changeOfferLayout = view.findViewById(R.id.changeOfferOption)
        totalAmountText = view.findViewById(R.id.tvTotalAmountDisplay)
        panLayout = view.findViewById(R.id.rlPanNumber)
        saveCardSwitchLayout = view.findViewById(R.id.rlSwitchSaveCard)
        panEdit = view.findViewById(R.id.etPanNumber)
        panLabel = view.findViewById(R.id.tvPanNumberLabel)
        panErrorText = view.findViewById(R.id.tvErrorPan)
        changeOfferButton?.setOnClickListener(this)
        transparentView?.setOnClickListener(this)
        payButton?.setOnClickListener(this)
        expiryTooltipIcon?.setOnClickListener(this)
        cvvTooltipIcon?.setOnClickListener(this)
        // Each input field sends focus changes to onFocusChange, which branches on the view id.
        cardNumberInput?.onFocusChangeListener = this
        mobileNumberEdit?.onFocusChangeListener = this
        cardNumberEdit?.onFocusChangeListener = this
        // Paste events from this monitoring field arrive in onTextPaste. The GlobalVault field
        // registers the same way further down.
        cardNumberInput?.setOnMonitorListener(this)
        expiryEdit?.onFocusChangeListener = this
        cvvEdit?.onFocusChangeListener = this
        nameOnCardEdit?.onFocusChangeListener = this
        panEdit?.onFocusChangeListener = this
        saveCardCheckBox?.setOnCheckedChangeListener(this)
        emiSwitch?.setOnCheckedChangeListener(this)
        emiInstallmentLayout?.setOnClickListener(this)
        nameOnCardRootLayout = view.findViewById(R.id.rlNameOnCard)
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.getApiLayer()?.getConfig()?.baseTextColor)
        addCardGvInput = view.findViewById(R.id.etAddCardGv)
        last4DigitsText = view.findViewById(R.id.last4digitCards)
        // Null unless paymentOption is a SavedCardOption. In the GlobalVault flow this text is
        // appended to the typed digits in onInputChanged and in validateAndSubmit.
        last4DigitsText?.text=(paymentOption as? SavedCardOption)?.cardToken
        cardNumberGvLayout = view.findViewById(R.id.rlCardNumbergv)
        issuerImageGv = view.findViewById(R.id.iv_issuer_image_gv)
        addCardGvInput?.onFocusChangeListener = this
        addCardGvInput?.setOnMonitorListener(this)
        emiSwitchLayout = view.findViewById(R.id.rlSwitchEmi)
        savedCardNudgeIcon = view.findViewById(R.id.ivSavedCardNudge)
        savedCardNudgeIcon?.setOnClickListener(this)
        // The camera icon is hidden when the scanner class cannot be found. The click handler
        // checks again before it opens the scanner.
        if(!Utils.isSdkAvailable("com.payu.cardscanner.PayU"))
            cameraIcon?.visibility = GONE
        paymentOption?.let {
            val imageParam = ImageParam(it, true, R.drawable.payu_cards_placeholder)
            SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(imageParam, object : OnFetchImageListener{
                override fun onImageGenerated(imageDetails: ImageDetails) {
                    // issuerImageGv is passed only when cardNumberGvLayout was found; otherwise
                    // setImage receives null.
                    ImageViewUtils.setImage(cardNumberGvLayout?.let { issuerImageGv }, imageDetails)
                }

            })
        }
        ViewUtils.updateBackgroundColor(
            requireContext(),
            payButton,
            SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
            R.color.one_payu_colorPrimary
        )
        ViewUtils.updateButtonTextColor(payButton, SdkUiInitializer.getApiLayer()?.getConfig()?.baseTextColor)
        // Only the GlobalVault flow shows the saved card's trailing text next to the typed digits.
        if (initiatedFor == "GlobalVault")
            last4DigitsText?.visibility = VISIBLE
        // Scoped to the activity, so offer state is shared with other fragments of the same
        // activity. A fragment with no activity throws here instead of running without offers.
        offerViewModel = activity?.let {
            ViewModelProvider(it)[OfferViewModel::class.java]
        } ?: throw Exception("Invalid Activity")
        // Extras reach the chosen view model through ViewModelFactory. The plain card view model
        // gets an empty map.
        val extras = HashMap<String, Any>()
        when {
            // No EMI list means a plain card payment, so the card field of the flow takes focus:
            // the Global Vault field on Global Vault, else the card number field.
            emiList.isNullOrEmpty() -> {
                // Focuses the card field of the current flow. viewModel is still null at this
                // point, so only the focus and the keyboard take effect.
                focusViewAndShowKeyboard(if (initiatedFor == "GlobalVault") addCardGvInput else cardNumberInput)
                val factory = ViewModelFactory(requireActivity().application, extras)
                viewModel = ViewModelProvider(this, factory)[PaymentViewModel::class.java]
            }
            // With an EMI list but no paymentState, the card is entered first and the tenure
            // chosen after, as for CardTenureEligibility.
            else -> {
                // A null paymentState falls into the first branch together with
                // CardTenureEligibility. Any other state creates CardEntryViewModel. emiList was
                // checked non-empty above and paymentState cannot be null in the else branch, so
                // the !! operators hold.
                when (paymentState) {
                    PaymentState.CardTenureEligibility, null -> {
                        focusViewAndShowKeyboard(cardNumberInput)
                        extras["emiList"] = emiList!!
                        val factory = ViewModelFactory(requireActivity().application, extras)
                        viewModel = ViewModelProvider(this, factory)[CardTenureViewModel::class.java]
                    }
                    else -> {
                        extras["emiList"] = emiList!!
                        extras["paymentState"] = paymentState!!
                        val factory = ViewModelFactory(requireActivity().application, extras)
                        viewModel = ViewModelProvider(this, factory)[CardEntryViewModel::class.java]
                    }
                }
            }
        }

        // Copies the flow name into the view model and sets the matching flag and custom note. One
        // named flow shows the name-on-card field with its own note type. GlobalVault sets
        // isGlobalVault with the card note. Every other flow clears isGlobalVault and also uses
        // the card note.
        viewModel?.apply {
            this.initiatedFor = this@AddCardFragment.initiatedFor
            if (this.initiatedFor.isNotEmpty() && this.initiatedFor == "Sodexo") {
                this.isNameOnCardVisible.value = true
                customNoteDetails.value = Utils.getCustomeNoteDetails(
                    PaymentType.SODEXO,
                    SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
                )
            } else if (this.initiatedFor.isNotEmpty() && this.initiatedFor == "GlobalVault") {
                this.isGlobalVault.value = true
                customNoteDetails.value =
                    Utils.getCustomeNoteDetails(
                        PaymentType.CARD,
                        SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
                    )
            } else {
                this.isGlobalVault.value = false
                customNoteDetails.value =
                    Utils.getCustomeNoteDetails(
                        PaymentType.CARD,
                        SdkUiInitializer.getApiLayer()?.getConfig()?.customNoteDetails
                    )
            }
        }
        // Starting values: the regular card is not saved and the other card object is saved, until
        // the save box changes both in onCheckedChanged or the pay click sets cardOption from the
        // box.
        viewModel?.cardOption?.setShouldSaveCard(false)
        viewModel?.sodexoCard?.setShouldSaveCard(true)

        // The request string joins a prefix with the flow name. The EMI type name gets one prefix
        // and every other flow the other, so the default "Cards" flow requests "L3 Cards".
        when (initiatedFor) {
            PaymentType.EMI.name ->
                offerViewModel?.getOffers("L4 " + initiatedFor)
            else ->
                offerViewModel?.getOffers("L3 " + initiatedFor)
        }
        // The card watcher follows the field that was focused above, the GlobalVault field or the
        // regular card field.
        if (initiatedFor == "GlobalVault") {
            setupTextWatchers(addCardGvInput)
        } else {
            setupTextWatchers(cardNumberInput)
        }

        observeViewModel()
        return view

    }

    /**
     * The layout listener is still attached if the overlay was showing when the fragment was
     * destroyed, so it is removed here as well.
     */
    override fun onDestroy() {
        super.onDestroy()
        ViewUtils.removeViewTreeListener(layoutListener, addCardLayout)
    }

    /**
     * Hides the keyboard each time the fragment leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        ViewUtils.hideSoftKeyboard(activity)
    }

    /**
     * Called by the toggleTransparentViewAndNestedChild observer. True shows the overlay and
     * blocks scrolling in both scroll views. False removes the layout listener, hides the overlay
     * and clears the touch blockers so that both scroll again.
     */
    private fun updateLayoutListeners(showUI: Boolean) {
        if (showUI) {
            attachLayoutListeners()
        } else {
            ViewUtils.removeViewTreeListener(layoutListener, addCardLayout)
            transparentView?.visibility = GONE
            addCardScroll?.setOnTouchListener(null)
            activityScroll?.setOnTouchListener(null)
        }
    }

    private fun attachLayoutListeners() {
        // The returned listener is stored so that the false branch of updateLayoutListeners and
        // onDestroy can detach it.
        layoutListener = ViewUtils.attachViewTreeListener(addCardLayout, transparentView)
        transparentView?.visibility = VISIBLE
        // Swallow touches so the content below the overlay cannot be scrolled
        addCardScroll?.setOnTouchListener { _: View?, _: MotionEvent? -> true }
        activityScroll?.setOnTouchListener { _: View?, _: MotionEvent? -> true }
    }

    /**
     * Requests focus, tells the view model that the card field is focused, then opens the keyboard
     * on that view. A null view only reaches the view model call.
     */
    private fun focusViewAndShowKeyboard(view: View?) {
        view?.requestFocus()
        viewModel?.onFocusChanged(true)
        view?.let { ViewUtils.showSoftKeyboard(it) }
    }

    /**
     * Called by each RoundedCornerBottomSheet this fragment opens, with the view inflated from the
     * layout chosen through resId. Views absent from that layout come back null and their ?. calls
     * are skipped, so this one method serves both the tenure sheet and the save-card nudge sheet.
     */
    override fun getInflatedView(view: View, roundedCornerBottomSheet: RoundedCornerBottomSheet) {
        val closeIcon = view.findViewById<ImageView>(R.id.ivCloseIcon)
        closeIcon?.setOnClickListener { _: View? ->
            viewModel?.sheetClosed()
        }
        (viewModel as? CardTenureViewModel)?.emiInstallmentStroke?.value = true
        amountText = view.findViewById(R.id.tvAmount)
        amountText?.let {
            // The amount is parsed and printed back before formatting, so "1000" reaches
            // formatAmount as "1000.0". Text that does not parse reaches it as "null".
            val amountStr = context?.getString(
                R.string.pay_amount,
                Utils.formatAmount(
                    SdkUiInitializer.getApiLayer()?.getPayUPaymentParams()?.amount?.toDoubleOrNull().toString()
                )
            )
            it.text = amountStr
        }
        if (!emiList.isNullOrEmpty()) {
            val recyclerView = view.findViewById<RecyclerView>(R.id.rvEmiTenures)
            recyclerView?.layoutManager = LinearLayoutManager(context)
            // A single adapter is kept across sheet openings. Later openings only hand it the
            // current emiList, which the emiList observer may have replaced.
            if (emiTenuresAdapter == null) {
                emiTenuresAdapter = EmiTenuresAdapter(context, emiList!!, viewModel)
            } else {
                emiTenuresAdapter?.setList(emiList!!)
            }
            recyclerView?.adapter = emiTenuresAdapter
        }
        // If the inflated layout lacks the nudge views, the lookups return null and no listener is
        // bound.
        setupNudgeButtons(view)
    }

    /**
     * Handles the save-card box and the EMI switch, which share this listener.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView?.id) {
            R.id.switchSaveCard -> {
                // Unchecking always shows the "will not be saved" snackbar and changes the title.
                // Checking shows the "will be saved" snackbar only if an uncheck came first.
                if (!isChecked) {
                    saveCardWarningShown = true
                    addNewCardText?.text = resources.getString(R.string.payu_enter_card_details)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_this_card_will_not_be_saved),
                        R.drawable.payu_cards_placeholder,
                        activity
                    )
                } else if (saveCardWarningShown) {
                    addNewCardText?.text = resources.getString(R.string.payu_add_new_card)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_this_card_will_be_saved),
                        R.drawable.payu_cards_placeholder,
                        activity
                    )
                }
                // Both card objects follow the box, so whichever object the flow submits carries
                // the choice.
                viewModel?.sodexoCard?.setShouldSaveCard(isChecked)
                viewModel?.cardOption?.setShouldSaveCard(isChecked)
            }
            R.id.switchEmiLayout -> {
                viewModel?.apply {
                    // isEmiSelected drives the tenure layout's visibility through its observer,
                    // and isEmiSwitchOn keeps the plain value on the view model.
                    isEmiSelected.value = isChecked
                    isEmiSwitchOn = isChecked
                }
            }
        }
    }

    /**
     * Drops clicks that MultipleClickHandler rejects, then dispatches on the view id.
     */
    override fun onClick(view: View?) {
        if (!MultipleClickHandler.isSafeOnClickListener()) {
            return
        }
        Log.d(logTag, "onClick called")
        when (view?.id) {
            R.id.btnPay -> {
                ViewUtils.hideSoftKeyboard(requireActivity())
                // The !! throws if the layout has no save-card box.
                viewModel?.cardOption?.setShouldSaveCard(saveCardCheckBox!!.isChecked)
                val saveSwitch = saveCardCheckBox
                // A visible but unchecked save box diverts the pay click to the save-card nudge
                // sheet instead of paying. showSaveCardSheet is set to false before resId because
                // the resId observer opens the sheet, and setupNudgeButtons reads the flag when
                // the sheet inflates. With false the sheet offers "save card and pay" and
                // "continue without saving".
                if (saveSwitch != null &&
                    saveSwitch.isShown &&
                    !saveSwitch.isChecked
                ) {
                    val vm = viewModel ?: return
                    vm.isBottomSheetRequested.value = true
                    vm.showSaveCardSheet = false
                    vm.resId.value = R.layout.save_card_nudge_bottomsheet
                    return
                }
                // A hidden or checked box goes straight to validation.
                validateAndSubmit()
            }
            R.id.ivToolTipExpiry -> {
                // Shows the overlay and posts the expiry tooltip text. The toolTipObject observer
                // anchors the tooltip to the expiry icon.
                viewModel?.also { viewModel ->
                    viewModel.toggleTransparentViewAndNestedChild.value = true
                    viewModel.toolTipObject.value = ToolTipModel(
                        viewModel.applicationContext.getString(R.string.payu_card_expiry),
                        viewModel.applicationContext.getString(R.string.payu_credit_card_expiry),
                        null
                    )
                }
            }
            R.id.ivToolTipCvv -> {
                viewModel?.showCvvToolTip()
            }
            // Tapping the overlay closes both the overlay and any open tooltip.
            R.id.transparentView -> {
                viewModel?.also {
                    it.toggleTransparentViewAndNestedChild.value = false
                    it.hideToolTip.value = true
                }
            }
            R.id.rlEmiInstallment -> {
                // Making the row focusable in touch mode for one requestFocus takes focus from the
                // text fields, which runs their focus-loss validation. The row is then made
                // unfocusable again so that later taps register as clicks.
                emiInstallmentLayout?.isFocusableInTouchMode = true
                emiInstallmentLayout?.requestFocus()
                emiInstallmentLayout?.isFocusableInTouchMode = false
                viewModel?.also {
                    it.isBottomSheetRequested.value = true
                    it.resId.value = R.layout.layout_emi_tenure
                }
                // In the tenure flow the sheet still opens. Each of card number, expiry and CVV
                // that is not yet valid gets its error text posted.
                val tenureVm = viewModel as? CardTenureViewModel
                tenureVm?.let {
                    if (!it.cardNumberValidation) {
                        it.validateCardNumber()
                    }
                    if (!it.isExpiryValid) {
                        it.expiryError.value = it.applicationContext.getString(R.string.payu_invalid_expiry)
                    }
                    if (!it.isCvvValid) {
                        it.cvvError.value = it.applicationContext.getString(R.string.payu_cvv_error)
                    }
                }
            }
            R.id.changeOfferButton -> {
                offerViewModel?.onChangeOfferClicked()
            }
            // Checks that the scanner class exists before calling into it, so the click does
            // nothing when the scanner library is absent.
            R.id.iv_camera_image -> {
                if(Utils.isSdkAvailable("com.payu.cardscanner.PayU")) {
                    PayU.openScanner(requireContext(), object : PayUCardListener {
                        override fun onFailure(puError: PUError) {
                            activity?.let {
                                // Shows failures as a long toast, and only while the fragment has
                                // an activity.
                                Toast.makeText(
                                    it,
                                    puError.errorDescription.toString(),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onSuccess(cardRecognizer: PUCardRecognizer) {
                            Log.d(logTag, "Card scan success")
                            // The scanned number goes into cardNumberInput, so its text watchers
                            // run as they do for typed input.
                            cardNumberInput?.setText(cardRecognizer.number?.text.toString())
                            // Joins the month and year texts. Only when Utils.isValidExpiry
                            // accepts the result does the code fill the expiry, move focus to the
                            // CVV and open the keyboard.
                            val expiry = cardRecognizer.expiryMonth?.text + cardRecognizer.expiryYear?.text
                            if (Utils.isValidExpiry(expiry)) {
                                expiryEdit?.setText(expiry)
                                cvvEdit?.requestFocus()
                                cvvEdit?.let { ViewUtils.showSoftKeyboard(it) }
                            }
                        }

                    })
                }
            }
            // Opens the same nudge sheet with showSaveCardSheet true, which setupNudgeButtons
            // turns into a sheet with only a back button.
            R.id.ivSavedCardNudge -> {
                viewModel?.let {
                    it.isBottomSheetRequested.value = true
                    it.showSaveCardSheet = true
                    it.resId.value = R.layout.save_card_nudge_bottomsheet
                }
            }
        }
    }

    /**
     * Every focus change first clears the installment highlight in the tenure flow. Then the field
     * that changed updates its own validation and stroke state.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        (viewModel as? CardTenureViewModel)?.apply {
            emiInstallmentStroke.value = false
        }
        when (view?.id) {
            R.id.etExpiry -> {
                // On gaining focus the expiry is validated, and the field is highlighted only when
                // no error is shown. On losing focus the error is set or cleared from
                // isExpiryValid, so an incomplete expiry shows its error only after the user
                // leaves the field.
                viewModel?.apply {
                    if (hasFocus) {
                        validateExpiry()
                        isExpiryFocused = true
                        if (expiryError.value == null) {
                            expiryLayoutStroke.value = true
                        }
                    } else {
                        isExpiryFocused = false
                        validateExpiry()
                        if (isExpiryValid) {
                            expiryError.value = null
                        } else {
                            expiryError.value = applicationContext.getString(R.string.payu_invalid_expiry)
                        }
                    }
                }
            }
            R.id.etCvv -> {
                // Follows the expiry pattern for the CVV, using cvvError and cvvLayoutStroke.
                viewModel?.apply {
                    if (hasFocus) {
                        validateCvv()
                        isCvvFocused = true
                        if (cvvError.value == null) {
                            cvvLayoutStroke.value = true
                        }
                    } else {
                        isCvvFocused = false
                        validateCvv()
                        if (isCvvValid) {
                            cvvError.value = null
                        } else {
                            cvvError.value = applicationContext.getString(R.string.payu_cvv_error)
                        }
                    }
                }
            }
            R.id.etNameOnCard -> {
                // For name on card, focus only toggles the stroke through isNameOnCardError;
                // validity is tracked in onInputChanged.
                viewModel?.isNameOnCardError?.value = hasFocus
            }
            R.id.et_add_card -> {
                // The offline warning appears only while the consent text is visible. The network
                // receiver is registered with the application context rather than the fragment.
                if (hasFocus && !ViewUtils.isInternetAvailable(requireContext()) && consentVisible) {
                    NetworkManager.registerReceiver(requireContext().applicationContext)
                    ViewUtils.showSnackBar(
                        resources.getString(R.string.payu_no_internet_connection),
                        R.drawable.payu_no_internet,
                        activity
                    )
                }
                viewModel?.onFocusChanged(hasFocus)
            }
            // Only CardEntryViewModel has this field. Gaining focus clears the error and
            // highlights the field. Losing focus runs validation again while the number is not yet
            // valid; otherwise it keeps the field highlighted with no error.
            R.id.et_bajaj_card_no -> {
                (viewModel as? CardEntryViewModel)?.let { vm ->
                    if (hasFocus) {
                        vm.cardNumberError.value = null
                        vm.cardNumberStroke.value = true
                    } else {
                        if (!vm.cardNumberValidation) {
                            vm.validateCardNumber()
                        } else {
                            vm.cardNumberError.value = null
                            vm.cardNumberStroke.value = true
                        }
                    }
                }
            }
            R.id.etPanNumber -> {
                viewModel?.onPanFocusChanged(hasFocus)
            }
            // Validity is computed again from the current text on every focus change. A focused
            // field shows the primary stroke with no error. An unfocused field shows the neutral
            // stroke when valid, or the error text and red stroke when not, so leaving the field
            // empty gives the invalid mobile error.
            R.id.etMobileNumber -> {
                (viewModel as? CardEntryViewModel)?.let { vm ->
                    val input = mobileNumberEdit?.text.toString()
                    val isValid = input.isNotEmpty() && Utils.isValidPhoneNumber(input)
                    vm.isMobileNumberValid = isValid
                    if (hasFocus) {
                        vm.mobileError.value = null
                        vm.isNumberStrokeColor.value = R.color.one_payu_colorPrimary
                    } else {
                        if (isValid) {
                            vm.isNumberStrokeColor.value = R.color.payu_color_338f9dbd
                        } else {
                            vm.mobileError.value = vm.applicationContext.getString(R.string.payu_invalid_mobile_number)
                            vm.isNumberStrokeColor.value = R.color.payu_color_de350b
                        }
                    }
                }
            }
        }
    }

    /**
     * After a paste, moves the cursor to the end of the card number. text!! assumes the field
     * holds an Editable.
     */
    override fun onTextPaste() {
        cardNumberInput?.let {
            it.setSelection(it.text!!.length)
        }
    }

    /**
     * Registers every LiveData observer against viewLifecycleOwner, so they stop when the view is
     * destroyed and are registered again by the next onCreateView. Observers on fields of
     * CardTenureViewModel or CardEntryViewModel are registered only when the view model is that
     * subtype.
     */
    private fun observeViewModel() {
        viewModel?.cardScheme?.observe(viewLifecycleOwner) { scheme ->
            if (scheme != null) {
                // The scheme is written into cardBinInfo, when it exists, before the image
                // request, so the lookup sees the new scheme. cardOption!! throws if the view
                // model has no card option. A null scheme restores the placeholder image.
                viewModel?.cardOption?.cardBinInfo?.cardScheme = scheme
                val imageParam = ImageParam(viewModel?.cardOption!!, true, R.drawable.payu_cards_placeholder)
                SdkUiInitializer.getApiLayer()?.getImageForPaymentOption(
                    imageParam,
                    object : OnFetchImageListener {
                        override fun onImageGenerated(imageDetails: ImageDetails) {
                            ImageViewUtils.setImage(issuerImage, imageDetails)
                        }
                    }
                )
            } else {
                issuerImage?.setImageResource(R.drawable.payu_cards_placeholder)
            }
        }
        viewModel?.amount?.observe(viewLifecycleOwner) {
            // Each payableAmount update is paired with whatever base amount was posted last.
            baseAmount = it
        }
        // Each offer validation result updates the payable amount and sends both amounts to the
        // offer view model.
        viewModel?.amountFromValidateOffer?.observe(viewLifecycleOwner) {
            payableAmount = it
            offerViewModel?.setupAmountValues(baseAmount, it)
        }
        // Limits the card field to the length the view model allows and trims text that is already
        // longer. For a length of 19 and 20 characters in the field, the first 19 stay and the
        // cursor moves to 19. An equal length rewrites the same text with the cursor at the end. A
        // length of zero skips trimming.
        viewModel?.cardNumberLength?.observe(viewLifecycleOwner) { length ->
            cardNumberInput?.also {
                it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
            }
            if (length > 0 && cardNumberInput?.text?.length!! >= length) {
                val value = cardNumberInput?.text?.toString()
                cardNumberInput?.setText(value?.substring(0, length))
                cardNumberInput?.setSelection(length)
            }
        }
        // The CVV field gets only the length filter; its text is not trimmed.
        viewModel?.cvvLength?.observe(viewLifecycleOwner) { length ->
            cvvEdit?.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
        }
        // offerText doubles as the card number error line. An error paints it and the stroke red.
        // No error hides it and resets it to the offer text in green, with the stroke following
        // the field's focus.
        viewModel?.cardNumberError?.observe(viewLifecycleOwner) { error ->
            val offerTextView = offerText
            if (error == null) {
                if (cardNumberInput!!.hasFocus()) {
                    ViewUtils.updateStrokeColor(requireActivity(), cardNumberLayout, SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
                } else {
                    ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout)
                }
                offerTextView?.text = resources.getString(R.string.payu_offer_s)
                offerTextView?.visibility = GONE
                offerTextView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_36b37e))
            } else {
                ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout, R.color.payu_color_de350b)
                offerTextView?.text = error
                offerTextView?.visibility = VISIBLE
                offerTextView?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_de350b))
            }
        }
        // A non-empty message shows in green under the card field; null or empty hides it. In both
        // cases focus returns to the card field while the number is not yet valid.
        viewModel?.offerMessage?.observe(viewLifecycleOwner) { message ->
            if (!message.isNullOrEmpty()) {
                cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                offerText?.text = message
                offerText?.visibility = VISIBLE
                offerText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_36b37e))
            } else {
                offerText?.visibility = GONE
            }
            if (cardNumberInput != null && viewModel?.cardNumberValidation == false)
                cardNumberInput?.requestFocus()
        }
        // Only non-empty text shows the summary; empty text leaves the layout as it was.
        viewModel?.customNoteDetails?.observe(viewLifecycleOwner) { title ->
            if (!title.isNullOrEmpty()) {
                siSummaryLayout?.visibility = VISIBLE
                siSummaryTitle?.text = title
            }
        }
        // A null error restores the default stroke and hides the error text. Any other value shows
        // the text with a red stroke.
        viewModel?.expiryError?.observe(viewLifecycleOwner) { error ->
            if (error == null) {
                ViewUtils.updateStrokeColor(requireContext(), expiryLayout)
                expiryErrorText?.visibility = GONE
            } else {
                ViewUtils.updateStrokeColor(requireContext(), expiryLayout, R.color.payu_color_de350b)
                expiryErrorText?.visibility = VISIBLE
                expiryErrorText?.text = error
            }
        }
        viewModel?.cvvError?.observe(viewLifecycleOwner) { error ->
            if (error == null) {
                ViewUtils.updateStrokeColor(requireContext(), cvvLayout)
                cvvErrorText?.visibility = GONE
            } else {
                ViewUtils.updateStrokeColor(requireContext(), cvvLayout, R.color.payu_color_de350b)
                cvvErrorText?.visibility = VISIBLE
                cvvErrorText?.text = error
            }
        }
        // The bank-down message appears only when both the flag and motionLayoutVisibility are
        // true. The !! is reached only when the flag is true. A false value only updates bankDown
        // and leaves the current message in place.
        viewModel?.isBankDown?.observe(viewLifecycleOwner) {
            it?.let {
                viewModel?.bankDown = it
                val motionVisible = viewModel?.motionLayoutVisibility
                if (it && motionVisible!!) {
                    cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_red)
                    offerText?.text = resources.getString(R.string.payu_bankdown)
                    offerText?.visibility = VISIBLE
                    offerText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_de350b))
                }
            }
        }
        // Highlights the card field with the configured primary colour, or restores the default
        // stroke.
        viewModel?.cardNumberStroke?.observe(viewLifecycleOwner) { isFocused ->
            if (isFocused) {
                ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout, SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), cardNumberLayout)
            }
        }

        viewModel?.isNameOnCardError?.observe(viewLifecycleOwner) { focused ->
            if (focused) {
                ViewUtils.updateStrokeColor(requireContext(), nameOnCardRootLayout,SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), nameOnCardRootLayout)
            }
        }

        // A focus highlight also hides the expiry error text. Losing focus resets only the stroke
        // and leaves the error text as the expiryError observer set it.
        viewModel?.expiryLayoutStroke?.observe(viewLifecycleOwner) { focused ->
            if (focused) {
                ViewUtils.updateStrokeColor(requireContext(), expiryLayout,SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
                expiryErrorText?.visibility = GONE
            } else {
                ViewUtils.updateStrokeColor(requireContext(), expiryLayout)
            }
        }
        // Same handling as expiry, for the CVV stroke and its error text.
        viewModel?.cvvLayoutStroke?.observe(viewLifecycleOwner) { focused ->
            if (focused) {
                ViewUtils.updateStrokeColor(requireContext(), cvvLayout,SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
                cvvErrorText?.visibility = GONE
            } else {
                ViewUtils.updateStrokeColor(requireContext(), cvvLayout)
            }
        }
        // Enables or disables the pay button as the view model's form state changes.
        viewModel?.isPayButtonEnabled?.observe(viewLifecycleOwner) { enabled ->
            if (enabled) ViewUtils.enableView(payButton) else ViewUtils.disableView(payButton)
        }
        // A true value empties the expiry field, which fires its watcher like an edit.
        viewModel?.deleteExpiry?.observe(viewLifecycleOwner) { delete ->
            if (delete) expiryEdit?.text?.clear()
        }
        viewModel?.offerTextColor?.observe(viewLifecycleOwner) { colorRes ->
            offerText?.setTextColor(ContextCompat.getColor(requireContext(), colorRes))
        }
        // The expiry tooltip click posts true and a tap on the overlay posts false.
        viewModel?.toggleTransparentViewAndNestedChild?.observe(viewLifecycleOwner) { visible ->
            updateLayoutListeners(visible)
        }
        // The !! assumes the icon was found. A null model shows nothing.
        viewModel?.toolTipObject?.observe(viewLifecycleOwner) { model ->
            if (model != null) {
                ViewUtils.showTextToolTip(requireActivity(), expiryTooltipIcon!!, null, model)
            }
        }
        viewModel?.showImageToolTip?.observe(viewLifecycleOwner) { model ->
            if (model != null) {
                ViewUtils.showImageToolTip(requireActivity(), cvvTooltipIcon!!, null, model)
            }
        }
        // Hides whatever tooltip ViewUtils is showing; onInputChanged posts true on every expiry
        // or CVV edit.
        viewModel?.hideToolTip?.observe(viewLifecycleOwner) { hide ->
            if (hide) {
                ViewUtils.hideToolTip()
            }
        }
        // Posted from the EMI switch in onCheckedChanged.
        viewModel?.isEmiSelected?.observe(viewLifecycleOwner) { selected ->
            emiTenuresLayout?.visibility = if (selected) VISIBLE else GONE
        }
        viewModel?.cardNumberLabel?.observe(viewLifecycleOwner) { label ->
            cardNumberLabel?.text = label
        }
        // Each value opens a new sheet for that layout and registers this fragment as its
        // listener, so getInflatedView binds the sheet. Nothing opens while the activity is
        // missing, finishing or destroyed.
        viewModel?.resId?.observe(viewLifecycleOwner) { resId ->
            if (activity == null || requireActivity().isFinishing || requireActivity().isDestroyed)
                return@observe
            bottomSheet = RoundedCornerBottomSheet.newInstance(resId)
            bottomSheet?.show(requireActivity().supportFragmentManager, bottomSheet?.tag)
            bottomSheet?.setListener(this)
        }
        // Closes only the sheet last opened through resId.
        viewModel?.dismissCardBottomSheet?.observe(viewLifecycleOwner) { dismiss ->
            if (dismiss) {
                bottomSheet?.dismiss()
            }
        }
        // Text for the installment row, also reset to the prompt by updateInstallmentState.
        viewModel?.selectInstallmentText?.observe(viewLifecycleOwner) { text ->
            selectInstallmentText?.text = text
        }
        viewModel?.offerCode?.observe(viewLifecycleOwner) { code ->
            offerCode = code
        }
        viewModel?.isEmiInterestVisible?.observe(viewLifecycleOwner) { visible ->
            emiInterestText?.visibility = if (visible) VISIBLE else GONE
        }
        viewModel?.emiInterestText?.observe(viewLifecycleOwner) { text ->
            emiInterestText?.text = text
        }
        // The highlight also darkens the prompt and total texts; losing it restores only the
        // stroke.
        viewModel?.emiInstallmentStroke?.observe(viewLifecycleOwner) { focused ->
            if (focused) {
                ViewUtils.updateStrokeColor(requireContext(), emiInstallmentLayout, SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
                if (context != null) {
                    selectInstallmentText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_0d1b2e))
                    totalAmountText?.setTextColor(ContextCompat.getColor(requireContext(), R.color.payu_color_0d1b2e))
                }
            } else {
                ViewUtils.updateStrokeColor(requireContext(), emiInstallmentLayout)
            }
        }
        (viewModel as? CardTenureViewModel)?.isBottomSheetRequested?.observe(viewLifecycleOwner) { requested ->
            if (requested) {
                ViewUtils.hideSoftKeyboard(activity)
            }
        }
        // Opening any bottom sheet hides the keyboard.
        viewModel?.isBottomSheetRequested?.observe(viewLifecycleOwner) { requested ->
            if (requested) {
                ViewUtils.hideSoftKeyboard(activity)
            }
        }
        // Category and type arrive separately. Each creates an empty CardBinInfo when none exists
        // yet and fills only its own field; a null value changes nothing.
        viewModel?.cardCategory?.observe(viewLifecycleOwner) { category ->
            if (category != null) {
                if (viewModel?.cardOption?.cardBinInfo == null) {
                    viewModel?.cardOption?.cardBinInfo = CardBinInfo()
                }
                viewModel?.cardOption?.cardBinInfo?.cardCategory = category
            }
        }
        viewModel?.cardType?.observe(viewLifecycleOwner) { cardType ->
            if (cardType != null) {
                if (viewModel?.cardOption?.cardBinInfo == null)
                    viewModel?.cardOption?.cardBinInfo = CardBinInfo()
                viewModel?.cardOption?.cardBinInfo?.cardType = cardType
            }
        }
        // The cached flag gates the offline warning in onFocusChange.
        viewModel?.isConsentVisible?.observe(viewLifecycleOwner) { visible ->
            consentVisible = visible
            consentText?.visibility = if (visible) VISIBLE else GONE
        }
        // True fades the layout in over animationDurationMs. False fades it out only if it is
        // visible and no fade out is running, and sets it to GONE in the end callback, so the
        // layout keeps its space until the fade finishes.
        viewModel?.isNameOnCardVisible?.observe(viewLifecycleOwner) {
            if (it) {
                nameOnCardLayout?.visibility = VISIBLE
                val animation: Animation = AlphaAnimation(0.0f, 1.0f)
                animation.interpolator = DecelerateInterpolator()
                animation.duration = animationDurationMs
                nameOnCardLayout?.animation = animation
            } else {
                if (nameOnCardLayout?.visibility == VISIBLE && !animationRunning) {
                    animationRunning = true
                    val animation: Animation = AlphaAnimation(1.0f, 0.0f)
                    animation.interpolator = AccelerateInterpolator()
                    animation.duration = animationDurationMs
                    nameOnCardLayout?.animation = animation
                    val listener = object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}
                        override fun onAnimationEnd(animation: Animation) {
                            nameOnCardLayout?.visibility = GONE
                            animationRunning = false
                        }
                        override fun onAnimationRepeat(animation: Animation) {}
                    }

                    animation.setAnimationListener(listener)
                }
            }
        }
        // Shows or hides the shared progress dialog from ViewUtils.
        viewModel?.showProgressDialog?.observe(viewLifecycleOwner) { showProgressDialog ->
            if (showProgressDialog) {
                ViewUtils.showProgressDialog(context)
            } else {
                ViewUtils.hideProgressDialog()
            }
        }
        (viewModel as? CardEntryViewModel)?.isMobileNumberVisible?.observe(viewLifecycleOwner) { visible ->
            val visibility = if (visible) VISIBLE else GONE
            // One flag drives both the label and the field.
            mobileNumberLabel?.visibility = visibility
            mobileNumberLayout?.visibility = visibility
        }
        (viewModel as? CardEntryViewModel)?.isCvvExpiryVisible?.observe(viewLifecycleOwner) { visible ->
            cvvExpiryLayout?.visibility = if (visible) GONE else VISIBLE
        }
        (viewModel as? CardEntryViewModel)?.mobileNumberLabelText?.observe(viewLifecycleOwner) { label ->
            mobileNumberLabel?.text = label
        }
        (viewModel as? CardEntryViewModel)?.isSaveCardVisible?.observe(viewLifecycleOwner) { visible ->
            saveCardSwitchLayout?.visibility = if (visible) GONE else VISIBLE
        }
        (viewModel as? CardEntryViewModel)?.mobileError?.observe(viewLifecycleOwner) { error ->
            if (error == null) {
                mobileNumberError?.visibility = GONE
            } else {
                mobileNumberError?.visibility = VISIBLE
                mobileNumberError?.text = error
            }
        }
        (viewModel as? CardEntryViewModel)?.isNumberStrokeColor?.observe(viewLifecycleOwner) { color ->
            if (mobileNumberEdit!!.hasFocus()) {
                // A focused field always shows the primary stroke, whatever colour is posted. The
                // posted colour applies only when focus is elsewhere.
                ViewUtils.updateStrokeColor(requireContext(), mobileNumberLayout, SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), mobileNumberLayout, color)
            }
        }
        (viewModel as? CardEntryViewModel)?.cardNumberEnabled?.observe(viewLifecycleOwner) { enabled ->
            cardNumberInput?.isEnabled = !enabled
            cameraIcon?.isEnabled = !enabled
            // A true value disables and dims the card field, label, issuer image and camera icon,
            // hides offerText and clears the typed number. False restores full opacity.
            if (enabled) {
                cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                offerText?.visibility = GONE
                cardNumberInput?.alpha = 0.5f
                issuerImage?.alpha = 0.5f
                cardNumberLabel?.alpha = 0.5f
                cameraIcon?.alpha = 0.3f
                cardNumberInput?.setText(null)
            } else {
                cardNumberInput?.alpha = 1.0f
                cardNumberLabel?.alpha = 1.0f
                issuerImage?.alpha = 1.0f
                cameraIcon?.alpha = 1.0f
            }
        }
        (viewModel as? CardEntryViewModel)?.isCvvExpiryEnabled?.observe(viewLifecycleOwner) { enabled ->
            cvvEdit?.isEnabled = !enabled
            expiryEdit?.isEnabled = !enabled
            // A true value disables and dims both the CVV and the expiry fields; false restores
            // them.
            if (enabled) {
                cvvLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                expiryLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                cvvEdit?.alpha = 0.5f
                expiryEdit?.alpha = 0.5f
            } else {
                cvvEdit?.alpha = 1.0f
                expiryEdit?.alpha = 1.0f
            }
        }
        (viewModel as? CardEntryViewModel)?.enableInstallment?.observe(viewLifecycleOwner) { enabled ->
            selectInstallmentText?.isEnabled = !enabled
            totalAmountText?.isEnabled = !enabled
            emiInstallmentLayout?.isEnabled = !enabled
            // updateInstallmentState gets the same value as the enabled flags above, so true dims
            // the row and resets its text.
            updateInstallmentState(enabled)
        }
        (viewModel as? CardEntryViewModel)?.isProgressBarVisible?.observe(viewLifecycleOwner) { visible ->
            mobileProgress?.visibility = if (visible) VISIBLE else GONE
        }
        // Keeps the fragment's list in step, so the next tenure sheet shows the current tenures.
        viewModel?.emiList?.observe(viewLifecycleOwner) { data ->
            emiList = data
        }
        (viewModel as? CardEntryViewModel)?.addNewCardTitle?.observe(viewLifecycleOwner) { text ->
            if (text != null && text.isNotEmpty())
                addNewCardText?.text = text
        }
        (viewModel as? CardEntryViewModel)?.selectedEmiInstallment?.observe(viewLifecycleOwner) { resetSelection ->
            if (resetSelection) {
                // A reset passes -1 to the adapter as the selected position.
                emiTenuresAdapter?.setSelectedPosition(-1)
            }
        }
        (viewModel as? CardEntryViewModel)?.focusCardNumberEdit?.observe(viewLifecycleOwner) { focus ->
            if (focus) {
                // Focuses the alternate card number field and opens the keyboard.
                focusViewAndShowKeyboard(cardNumberEdit)
            }
        }
        (viewModel as? CardEntryViewModel)?.verifyError?.observe(viewLifecycleOwner) { error ->
            if (error.isNullOrEmpty()) {
                // Null or empty hides the verification error row.
                verifyErrorLayout?.visibility = GONE
            } else {
                verifyErrorLayout?.visibility = VISIBLE
                verifyErrorText?.text = error
            }
        }
        // Shows or hides the save-card row. The pay click checks whether the box inside is shown.
        viewModel?.showSaveCardOption?.observe(viewLifecycleOwner) { visible ->
            saveCardSwitchLayout?.visibility = if (visible) VISIBLE else GONE
        }
        (viewModel as? CardEntryViewModel)?.showCardNumberEdit?.observe(viewLifecycleOwner) { show ->
            if (show) {
                // True shows the alternate card number field in place of the regular one and hides
                // the issuer image. False swaps the fields back and leaves the issuer image as it
                // was.
                cardNumberEdit?.visibility = VISIBLE
                cardNumberInput?.visibility = GONE
                issuerImage?.visibility = GONE
            } else {
                cardNumberEdit?.visibility = GONE
                cardNumberInput?.visibility = VISIBLE
            }
        }
        (viewModel as? CardEntryViewModel)?.hideCardNumber?.observe(viewLifecycleOwner) { hide ->
            if (hide) {
                // Hides the whole card number block. A false value leaves it as it was.
                cardNumberEdit?.visibility = GONE
                cardNumberLayout?.visibility = GONE
                issuerImage?.visibility = GONE
                cardNumberLabel?.visibility = GONE
            }
        }
        // The EMI icon, footer name and footer visibility come from three separate LiveData.
        viewModel?.emiIconDetails?.observe(viewLifecycleOwner) { details ->
            ImageViewUtils.setImage(emiIcon, details)
        }
        viewModel?.footerEmiName?.observe(viewLifecycleOwner) { name ->
            footerEmiNameText?.text = name
        }
        viewModel?.isEmiFooterVisible?.observe(viewLifecycleOwner) { visible ->
            emiFooterLayout?.visibility = if (visible) VISIBLE else GONE
        }
        viewModel?.focusExpiry?.observe(viewLifecycleOwner) { focus ->
            if (focus) {
                // Moves focus to the expiry; expiryEdit!! assumes the field exists.
                cardNumberLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                expiryEdit!!.requestFocus()
            }
        }
        viewModel?.clearCursorPosition?.observe(viewLifecycleOwner) { shouldClear ->
            if (shouldClear) {
                // onInputChanged posts true once the CVV is valid, so completing the CVV closes
                // the keyboard and drops focus.
                ViewUtils.hideSoftKeyboard(activity)
                cvvEdit!!.clearFocus()
            }
        }
        viewModel?.focusCvv?.observe(viewLifecycleOwner) { focus ->
            if (focus) {
                // The expiry branch of onInputChanged posts this value, so a complete expiry moves
                // focus to the CVV.
                cvvEdit!!.requestFocus()
            }
        }
        offerViewModel?.let {
            // Shows the applied offer's title and description from InternalConfig.offerInfo. Null
            // info leaves both texts empty.
            it.changeOfferButton.observe(viewLifecycleOwner) { visible ->
                if (visible) {
                    changeOfferLayout?.visibility = VISIBLE
                    offerTitleText?.text = InternalConfig.offerInfo?.title
                    offerDetailsText?.text = InternalConfig.offerInfo?.description
                } else {
                    changeOfferLayout?.visibility = GONE
                }
            }
        }
        // Any showOffer value runs offer validation again on the payment view model.
        offerViewModel?.let { vm ->
            vm.showOffer.observe(viewLifecycleOwner) { _ ->
                viewModel?.validateOfferDetails()
            }
        }
        // True recomputes amounts from the stored base and payable amounts, and false marks the
        // offer as not applied. In both cases a card with BIN info has its offer removed.
        offerViewModel?.let { vm ->
            vm.onOfferRefreshRequested.observe(viewLifecycleOwner) { refresh ->
                if (refresh) {
                    offerViewModel?.setupAmountValues(baseAmount, payableAmount)
                } else {
                    offerViewModel?.setOfferApplied(false)
                }
                if (viewModel?.cardOption?.cardBinInfo != null) {
                    viewModel?.removeOffer()
                }
            }
        }
        // validateAndSubmit reads this copy when the pay click checks offers.
        viewModel?.isOfferApplicable?.observe(viewLifecycleOwner) { applicable ->
            offerSelected = applicable
        }
        // Applies the same length limit and trimming as the regular card field, to the GlobalVault
        // field.
        viewModel?.gvCardNumberLength?.observe(viewLifecycleOwner) { length ->
            addCardGvInput?.also {
                it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(length))
            }
            if (length > 0 && addCardGvInput?.text?.length!! >= length) {
                val value = addCardGvInput?.text?.toString()
                addCardGvInput?.setText(value?.substring(0, length))
                addCardGvInput?.setSelection(length)
            }
        }
        // In the GlobalVault flow its own field replaces the regular card layout and input;
        // otherwise only its layout is hidden.
        viewModel?.isGlobalVault?.observe(viewLifecycleOwner)
        {
            if (it == true) {
                cardNumberGvLayout?.visibility = VISIBLE
                cardNumberLayout?.visibility = GONE
                cardNumberInput?.visibility = GONE
            } else {
                cardNumberGvLayout?.visibility = GONE
            }
        }
        // Only shows the PAN field; a false value never hides it.
        viewModel?.isPanVisible?.observe(viewLifecycleOwner) { visible ->
            if (visible) {
                panLayout?.visibility = VISIBLE
                panLabel?.visibility = VISIBLE
            }
        }
        // Highlights the PAN field with the configured primary colour when focused, or restores
        // the default stroke.
        viewModel?.panFocused?.observe(viewLifecycleOwner) { isFocused ->
            if (isFocused) {
                ViewUtils.updateStrokeColor(requireContext(), panLayout,SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor, R.color.one_payu_colorPrimary)
            } else {
                ViewUtils.updateStrokeColor(requireContext(), panLayout)
            }
        }
        // Each value resets the EMI switch to off. If the switch was on, the checked-change
        // callback sets isEmiSelected to false and the tenure layout hides.
        viewModel?.isEmiSwitchLayoutVisible?.observe(viewLifecycleOwner) { visible ->
            if (visible) {
                emiSwitchLayout?.visibility = VISIBLE
            } else {
                emiSwitchLayout?.visibility = GONE
            }
            emiSwitch?.isChecked = false
        }
        // The snackbar shows only while the activity is neither destroyed nor finishing.
        viewModel?.shouldShowErrorFetchingPaymentOptions?.observe(viewLifecycleOwner) {
            if (
                activity?.isDestroyed?.not() == true &&
                activity?.isFinishing?.not() == true
            ) {
                ViewUtils.showSnackBar(
                    this.getString(R.string.payment_option_error_message),
                    R.drawable.payu_emi,
                    activity
                )
            }
        }
        // As with the card fields, true disables and dims the PAN field and its label.
        viewModel?.isPanEnabled?.observe(viewLifecycleOwner) { enabled ->
            panEdit?.isEnabled = !enabled
            if (enabled) {
                panLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
                panEdit?.alpha = 0.5f
                panLabel?.alpha = 0.5f
            } else {
                panEdit?.alpha = 1.0f
                panLabel?.alpha = 1.0f
            }
        }
        // A null error hides the PAN error text; any other value shows it.
        viewModel?.panError?.observe(viewLifecycleOwner) { error ->
            if (error == null) {
                panErrorText?.visibility = GONE
            } else {
                panErrorText?.visibility = VISIBLE
                panErrorText?.text = error
            }
        }
        // A focused PAN field always keeps the primary stroke. The posted colour applies only when
        // focus is elsewhere.
        viewModel?.panStrokeColor?.observe(viewLifecycleOwner){ color ->
            if (panEdit!!.hasFocus()){
                ViewUtils.updateStrokeColor(
                    requireContext(),
                    panLayout,SdkUiInitializer.getApiLayer()?.getConfig()?.primaryColor,
                    R.color.one_payu_colorPrimary)
            }
            else{
                ViewUtils.updateStrokeColor(
                    requireContext(),
                    panLayout,
                    color)
            }
        }
    }

    /**
     * A true value dims the installment row, resets its text to the select prompt and hides the
     * interest line. False restores opacity and tints the prompt grey if it is still shown.
     */
    private fun updateInstallmentState(disabled: Boolean) {
        if (disabled) {
            selectEmiInstallmentText?.alpha = 0.5f
            emiInstallmentLayout?.alpha = 0.5f
            selectInstallmentText?.alpha = 0.5f
            selectInstallmentText?.text = context?.getString(R.string.payu_select_installment)
            emiInstallmentLayout?.setBackgroundResource(R.drawable.payu_rounded_corner_image_for_edittext)
            emiInterestText?.visibility = GONE
        } else {
            selectEmiInstallmentText?.alpha = 1.0f
            emiInstallmentLayout?.alpha = 1.0f
            selectInstallmentText?.alpha = 1.0f
            if (context != null) {
                // The check uses contains, so any text that includes the prompt counts as still
                // showing it.
                if (selectInstallmentText?.text?.contains(context?.getString(R.string.payu_select_installment).toString()) == true) {
                    selectInstallmentText?.setTextColor(ContextCompat.getColor(requireContext(),R.color.color_8f9dbd))
                }
            }
        }
    }

    override fun handleBottomSheetClose() {}

    /**
     * Receives field text by view id from the watchers and writes each value into the view model.
     * Expiry and CVV edits also drive focus moves through focusCvv and clearCursorPosition.
     */
    override fun onInputChanged(input: String, viewId: Int) {
        when (viewId) {
            R.id.et_add_card -> {
                // With no view model the card number edit is dropped.
                val vm = viewModel ?: return
                vm.onCardNumberChanged(input)
            }
            R.id.etExpiry -> {
                viewModel?.apply {
                    expiryValue = input
                    hideToolTip.value = true
                    // Validation runs before focusCvv is posted, so the flag reflects the new
                    // text.
                    validateExpiry()
                    // Move on to the CVV field once the expiry is complete
                    focusCvv.value = isExpiryValid
                }
            }
            R.id.etCvv -> {
                viewModel?.apply {
                    cvvValue = input
                    hideToolTip.value = true
                    validateCvv()
                    // A valid CVV posts true, which the observer turns into hiding the keyboard
                    // and clearing focus.
                    clearCursorPosition.value = isCvvValid
                }
            }
            R.id.etNameOnCard -> {
                viewModel?.let { vm ->
                    vm.isNameOnCardValid = Utils.isValidNameOnCard(input)
                    vm.onNameOnCardStateChange()
                }
            }
            R.id.etMobileNumber -> {
                (viewModel as? CardEntryViewModel)?.let { vm ->
                    vm.mobileNumber = input
                    // The number is stored before the view model reacts to it.
                    vm.onMobileNumberEntryStateChange(input)
                }
            }
            R.id.et_bajaj_card_no -> {
                (viewModel as? CardEntryViewModel)?.let { vm ->
                    vm.emiCardNumber = input
                    // Typing clears the error before the view model handles the new number.
                    vm.cardNumberError.value = null
                    vm.onEmiCardNumberChanged(input)
                }
            }
            R.id.etAddCardGv -> {
                viewModel?.run {
                    // The saved card's last digits complete the number typed here
                    onCardNumberChanged(input + last4DigitsText?.text.toString())
                }
            }
            R.id.etPanNumber -> {
                (viewModel as? CardEntryViewModel)?.let { vm ->
                    vm.panNumber = input
                    // Marks the PAN as focused and not yet validated, since the text has just
                    // changed.
                    vm.isPanFocused = true
                    vm.isPanValidated = false
                    // Typing a PAN clears the PAN validation, so the view model re-checks the
                    // form.
                    vm.isPanValid = input.isNotEmpty() && Utils.isValidPanNumber(input)
                    vm.onNameOnCardStateChange()
                }
            }
        }
    }

    /**
     * Builds one watcher per field, with the fragment as the listener that receives
     * onInputChanged. Every field must exist and viewModel must be set, otherwise the !! operators
     * throw. The card watcher is built around activeCardEdit, and that same instance is attached
     * to both card fields.
     */
    private fun setupTextWatchers(activeCardEdit: MonitoringEditText?) {
        cardNumberWatcher = FieldTextWatcher(activeCardEdit!!, numberGroupSize, viewModel!!.amountSplitCharacters[0], this)
        expiryWatcher = FieldTextWatcher(expiryEdit!!, expiryGroupSize, expirySeparator, this)
        cvvWatcher = FieldTextWatcher(cvvEdit!!, 6, '\u0000', this)
        nameOnCardWatcher = FieldTextWatcher(nameOnCardEdit!!, 6, '\u0000', this)
        mobileWatcher = FieldTextWatcher(mobileNumberEdit!!, 6, '\u0000', this)
        cardNumberEditWatcher = FieldTextWatcher(cardNumberEdit!!, 6, '\u0000', this)
        panWatcher = FieldTextWatcher(panEdit!!, 6, '\u0000', this)
        cardNumberInput?.addTextChangedListener(cardNumberWatcher)
        expiryEdit?.addTextChangedListener(expiryWatcher)
        cvvEdit?.addTextChangedListener(cvvWatcher)
        nameOnCardEdit?.addTextChangedListener(nameOnCardWatcher)
        mobileNumberEdit?.addTextChangedListener(mobileWatcher)
        cardNumberEdit?.addTextChangedListener(cardNumberEditWatcher)
        addCardGvInput?.addTextChangedListener(cardNumberWatcher)
        panEdit?.addTextChangedListener(panWatcher)
    }

    /**
     * Runs when the user pays. Offline, it registers the network receiver and shows a warning
     * instead. Online, it stores the trimmed name and takes one of three paths. With an offer
     * selected and applicable, it asks the API layer to validate the offer and continues in
     * onValidateOfferResponse. With an offer selected but not applicable, it only reports false to
     * the offer view model. With no offer, it calls validateOfferDetails directly.
     */
    private fun validateAndSubmit() {
        if (ViewUtils.isInternetAvailable(requireContext())) {
            ViewUtils.dismissSnackBar()
            viewModel?.cardOption?.nameOnCard = nameOnCardEdit?.text.toString().trim()
            if (Utils.isOfferSelected()) {
                if (offerSelected) {
                    val vm = viewModel
                    // A null view model also takes the card path. For an entry of "4111 1111 1111
                    // 1111" the number sent is "4111111111111111".
                    if (vm == null || !vm.isEmiPaymentOption()) {
                        // Spaces from the digit grouping are removed before the number is sent for
                        // offer validation. On Global Vault the saved card's last digits complete it.
                        val cardNumber = (if (initiatedFor == "GlobalVault") addCardGvInput?.text.toString() + last4DigitsText?.text
                            else cardNumberInput?.text.toString()).replace(" ", "", true)
                        val cardTypeName = viewModel?.cardOption?.cardBinInfo?.cardType?.name
                        // No request is made when Utils.getCategoryForOffer returns null for the
                        // card type name.
                        Utils.getCategoryForOffer(cardTypeName)?.let {
                            SdkUiInitializer.getApiLayer()?.validateOfferDetails(it, cardNumber, null, null, this)
                        }
                    } else {
                        // EMI offers are validated by offer code rather than card number.
                        SdkUiInitializer.getApiLayer()?.validateOfferDetails(PaymentType.EMI.name, null, offerCode, null, this)
                    }
                } else {
                    offerViewModel?.setValidateOfferClicked(false)
                }
            } else {
                viewModel?.validateOfferDetails()
            }
        } else {
            // The receiver is registered with the application context, as in the card field's
            // focus branch.
            NetworkManager.registerReceiver(requireContext().applicationContext)
            ViewUtils.showSnackBar(
                resources.getString(R.string.payu_no_internet_connection),
                R.drawable.payu_no_internet,
                activity
            )
        }
    }

    /**
     * Proceeds to validateOfferDetails when the response is null or valid. A response with isValid
     * false hands false to the offer view model, and one with isValid null does nothing.
     */
    override fun onValidateOfferResponse(validateOfferInfo: ValidateOfferInfo?) {
        if (validateOfferInfo != null && validateOfferInfo.isValid != true) {
            validateOfferInfo.isValid?.let {
                offerViewModel?.setValidateOfferClicked(it)
            }
        } else {
            viewModel?.validateOfferDetails()
        }
    }

    /**
     * The mode follows showSaveCardSheet. True, set from the nudge icon, turns the pay button into
     * a back button and hides "continue without saving". False, set from the pay click, offers to
     * save and pay or to pay without saving.
     */
    private fun setupNudgeButtons(rootView: View) {
        nudgePayButton = rootView.findViewById(R.id.btnSaveCardNudgePayNow)
        continueWithoutSavingText = rootView.findViewById(R.id.tvContinueWithoutSaving)
        if (viewModel?.showSaveCardSheet == true) {
            nudgePayButton?.text = resources.getString(R.string.payu_back)
            continueWithoutSavingText?.visibility = GONE
            nudgePayButton?.setOnClickListener { _: View? ->
                viewModel?.sheetClosed()
            }
        } else {
            nudgePayButton?.text = resources.getString(R.string.payu_save_card_and_pay)
            nudgePayButton?.setOnClickListener { _: View? ->
                viewModel?.let {
                    // Turns saving on for the regular card and dismisses the sheet before
                    // submitting, so the card is marked to save when validation runs. The save box
                    // itself stays unchecked.
                    if (!it.showSaveCardSheet) {
                        it.cardOption.setShouldSaveCard(true)
                    }
                    it.dismissCardBottomSheet.value = true
                }
                if (viewModel?.showSaveCardSheet == false) {
                    validateAndSubmit()
                }
            }
            // Closes the sheet and submits with the card still marked not to save, as the pay
            // click set it from the unchecked box.
            continueWithoutSavingText?.setOnClickListener { _: View? ->
                viewModel?.sheetClosed()
                validateAndSubmit()
            }
        }
    }

    companion object
}
