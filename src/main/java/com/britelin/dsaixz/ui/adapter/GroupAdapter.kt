/*
 * Shows group names as a single-choice list with one highlighted row. bind compares each row's
 * position with selectedIndex to pick the selected or plain look. A click moves selectedIndex to
 * that row, rebinds every row so the old highlight clears, then passes the position to the
 * caller's listener.
 */
package com.britelin.dsaixz.ui.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.britelin.dsaixz.R
import com.britelin.dsaixz.databinding.ItemGroupBinding

class GroupAdapter(private val data: List<String>, private val listener: (Int) -> Unit) :
    RecyclerView.Adapter<GroupAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first row shows as selected before any click; with an empty list no row
     * matches.
     */
    private var selectedIndex = 0

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = ItemGroupBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(val binding: ItemGroupBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: String, position: Int) {
            binding.group.text = item
            // 判断是否是选中的项
            if (position == selectedIndex) {
                binding.root.background = ContextCompat.getDrawable(binding.root.context, R.drawable.m)
                binding.group.setTextColor(ContextCompat.getColor(binding.root.context, R.color.v))
            } else {
                // Unselected rows drop their background entirely rather than getting a different
                // drawable.
                binding.root.background = null
                binding.group.setTextColor(ContextCompat.getColor(binding.root.context, R.color.u))
            }
            binding.root.setOnClickListener {
                // 更新选中状态并刷新
                selectedIndex = position
                // The previously selected row and the clicked one both need rebinding, so every
                // row is rebound rather than only this one.
                notifyDataSetChanged()
                listener(position)
            }
        }
    }
}
