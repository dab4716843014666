/*
 * Binds a list of template maps to RecyclerView rows. updateData swaps the whole list and redraws
 * every row. Each row's click reports its index back through onClick, and the caller looks that
 * index up in the list it passed.
 */
package unnamed

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.britelin.dsaixz.databinding.ItemSectionBinding

/**
 * One row per template map, showing its "title"; a tap gives the row's position in the current
 * list.
 */
class SectionAdapter(
    private val context: Context,
    private var list: List<Map<String, Any>>,
    private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<SectionAdapter.ViewHolder>() {

    fun updateData(list: List<Map<String, Any>>) {
        // The passed list is kept as it is. Later changes to it reach the rows only after another
        // notify.
        this.list = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemSectionBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A map without "title" sets null text, which a TextView shows as empty.
        holder.binding.title.text = list[position]["title"]?.toString()
        // The listener captures the bound position. updateData rebinds all rows, so the index
        // matches the current list after a swap.
        holder.binding.root.setOnClickListener { onClick(position) }
    }

    class ViewHolder(val binding: ItemSectionBinding) : RecyclerView.ViewHolder(binding.root)
}
