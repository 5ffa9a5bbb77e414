/*
 * Shows call records as checkable rows in a RecyclerView; the selection is held outside and pushed
 * in. The caller supplies rows with submitList and the current selection with setSelected, and
 * each call redraws every row. A tap on a row or its checkbox does not change the adapter's own
 * set. It reports the call through onToggle, and the adapter's selection only changes when
 * setSelected is called again.
 */
package com.fenlavia.trail.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlavia.trail.R
import com.fenlavia.trail.data.db.CallEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CallAdapter(
    private val onToggle: (CallEntity) -> Unit
) : RecyclerView.Adapter<CallAdapter.ViewHolder>() {

    private val calls = mutableListOf<CallEntity>()
    /**
     * Lookups use CallEntity's equals, so the set must hold instances equal to those in calls for
     * rows to show as checked.
     */
    private val selected = mutableSetOf<CallEntity>()
    /**
     * Renders dates without a year in the device locale, such as Mar 05 14:30.
     */
    private val dateFmt = SimpleDateFormat("MMM dd HH:mm", Locale.getDefault())

    fun submitList(newCalls: List<CallEntity>) {
        calls.clear()
        calls.addAll(newCalls)
        notifyDataSetChanged()
    }

    fun setSelected(newSelected: Set<CallEntity>) {
        selected.clear()
        selected.addAll(newSelected)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_call, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val call = calls[position]
        // A null contactName falls back to the raw number.
        holder.name.text = call.contactName ?: call.number
        // Date(long) takes epoch milliseconds, so a row reads like "5551234 · Mar 05 14:30 · 62s".
        holder.details.text = "${call.number} · ${dateFmt.format(Date(call.timestamp))} · ${call.duration}s"
        holder.check.isChecked = selected.contains(call)
        // Listeners are set again on every bind because holders are recycled, and each listener
        // must capture this position's call.
        holder.itemView.setOnClickListener { onToggle(call) }
        holder.check.setOnClickListener { onToggle(call) }
    }

    override fun getItemCount() = calls.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val check: CheckBox = itemView.findViewById(R.id.checkSelected)
        val name: TextView = itemView.findViewById(R.id.textName)
        val details: TextView = itemView.findViewById(R.id.textDetails)
    }
}
