/*
 * Shows stored code items in a RecyclerView, each drawn with syntax highlighting. Updates go
 * through submitList, and DiffCallback compares the old and new lists so that only changed rows
 * bind again. A tap passes the item's code text, not the item itself, to the callback given at
 * construction.
 */
package com.gallabex.muban.page2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.matlab.databinding.ItemCodeBinding
import thereisnospon.codeview.CodeViewTheme

class CodeAdapter(
    private val onItemClicked: (String) -> Unit
) : ListAdapter<CodeItem, CodeAdapter.ViewHolder>(DiffCallback()) {

    // 从列表移除指定位置的项，差异计算会通知列表
    fun removeItem(position: Int) {
        val item = getItem(position)
        // Builds a new list without the first element equal to item. For [A,B,C] and position 1 it
        // submits [A,C], and the diff animates a single removal.
        submitList(currentList - item)
    }

    // 公开的方法，以便外部可以获取 CodeItem 对象
    fun getCodeItemAt(position: Int): CodeItem {
        return getItem(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding =
            ItemCodeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
        holder.itemView.setOnClickListener {
            onItemClicked(item.codeContent)
        }
    }

    inner class ViewHolder(private val binding: ItemCodeBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(item: CodeItem) {
            binding.codeview.setTheme(CodeViewTheme.ANDROIDSTUDIO).fillColor()
            binding.codeview.showCode(item.codeContent)
        }
        fun getOverlayView(): View = binding.overlayView // 确保使用 binding 对象获取布局中的视图
    }

    class DiffCallback : DiffUtil.ItemCallback<CodeItem>() {
        override fun areItemsTheSame(oldItem: CodeItem, newItem: CodeItem): Boolean {
            // The same id means the same row, so changed text binds that row again instead of
            // replacing it.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: CodeItem, newItem: CodeItem): Boolean {
            return oldItem == newItem
        }
    }
}
