/*
 * Shows any list of values as single-choice options, each displayed through its toString() text.
 * bind compares the row's position with selectedIndex to choose the selected or unselected
 * background and text color. A click stores the new position, rebinds every row, then hands the
 * position to the caller's listener.
 */
package com.britelin.dsaixz.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.britelin.dsaixz.R
import com.britelin.dsaixz.databinding.ItemSelectBinding

class SelectAdapter(private val data: List<Any>, private val listener: (Int) -> Unit) :
    RecyclerView.Adapter<SelectAdapter.ViewHolder>() {

    /**
     * Defaults to 0, so the first option appears chosen until the user clicks another one.
     */
    private var selectedIndex = 0

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each value is shown as its toString() text, so any type can be listed without conversion
        // by the caller.
        holder.bind(data[position].toString(), position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = ItemSelectBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(val binding: ItemSelectBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: String, position: Int) {
            binding.content.text = item
            // 判断是否是选中的项
            if (position == selectedIndex) {
                binding.content.background = ContextCompat.getDrawable(binding.root.context, R.drawable.t)
                binding.content.setTextColor(ContextCompat.getColor(binding.root.context, R.color.v))
            } else {
                // Unlike GroupAdapter, unselected items still get a background drawable here
                // instead of null, so only the drawable and text color differ between the two
                // states.
                binding.content.background = ContextCompat.getDrawable(binding.root.context, R.drawable.r)
                binding.content.setTextColor(ContextCompat.getColor(binding.root.context, R.color.u))
            }
            binding.root.setOnClickListener {
                // 更新选中状态并刷新
                selectedIndex = position
                notifyDataSetChanged()
                listener(position)
            }
        }
    }
}
