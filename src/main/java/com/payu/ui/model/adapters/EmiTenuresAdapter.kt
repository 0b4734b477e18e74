/*
 * Binds each PaymentOption, cast to EMIOption, to a RadioButton created in code, and tracks the
 * checked row in selectedPosition. A click moves the selection and rebinds every row so that only
 * that row stays checked. It then passes the tenure to the view model.
 */
package com.payu.ui.model.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.payu.base.models.EMIOption
import com.payu.base.models.PaymentOption
import com.payu.ui.model.utils.Utils
import com.payu.ui.viewmodel.PaymentViewModel
import java.util.ArrayList

/** Lists EMI tenures, one radio button each; choosing one hands it to the view model. */
class EmiTenuresAdapter(
    private val context: Context?,
    private var emiList: ArrayList<PaymentOption>,
    private val viewModel: PaymentViewModel?
) : RecyclerView.Adapter<EmiTenuresAdapter.TenureViewHolder>() {
    /**
     * Stays -1 until a tenure is chosen, so no button starts checked.
     */
    private var selectedPosition = -1

    fun setList(emiList: ArrayList<PaymentOption>) {
        this.emiList = emiList
        notifyDataSetChanged()
    }

    /** -1 chooses none. */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TenureViewHolder {
        val button = RadioButton(parent.context)
        button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return TenureViewHolder(button)
    }

    override fun getItemCount() = emiList.size

    override fun onBindViewHolder(holder: TenureViewHolder, position: Int) {
        // Every item must be an EMIOption; any other PaymentOption throws ClassCastException here.
        val tenure = emiList[position] as EMIOption
        holder.button.text = context?.let { Utils.getEmiTenureText(it, tenure) }
        holder.button.isChecked = position == selectedPosition
        holder.button.setOnClickListener {
            // Reads the holder's position when the click happens, not the bound position, which
            // can be out of date after the list changes.
            setSelectedPosition(holder.bindingAdapterPosition)
            viewModel?.onTenureSelected(tenure)
        }
    }

    class TenureViewHolder(val button: RadioButton) : RecyclerView.ViewHolder(button)
}
