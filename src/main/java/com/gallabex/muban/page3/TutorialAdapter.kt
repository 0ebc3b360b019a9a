/*
 * Shows a list of Tutorial items as rows, each displaying the item's 文本 text, and reports a click
 * with both the row position and its Tutorial to the listener. updateData swaps in a new list and
 * redraws every row. The click handler looks the item up in the current list at click time, so it
 * always uses the latest data.
 */
package com.gallabex.muban.page3

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gallabex.matlab.R
import com.gallabex.matlab.page3.Tutorial

class TutorialAdapter(
    private var tutorials: List<Tutorial>,
    private val listener: OnItemClickListener
) : RecyclerView.Adapter<TutorialAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int, tutorial: Tutorial)
    }

    /**
     * Declared inner so the click handler can reach the adapter's tutorials list and listener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val fileNameTextView: TextView = itemView.findViewById(R.id.fileNameTextView)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the holder is being removed, or after
                // notifyDataSetChanged until the next layout; skipping those clicks avoids
                // indexing with -1.
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position, tutorials[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_md_file, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val tutorial = tutorials[position]
        holder.fileNameTextView.text = tutorial.文本
    }

    override fun getItemCount(): Int {
        return tutorials.size
    }

    // 添加一个方法来更新数据
    fun updateData(newTutorials: List<Tutorial>) {
        // Stores the given list reference, and notifyDataSetChanged rebinds all visible rows
        // without item animations.
        tutorials = newTutorials
        notifyDataSetChanged()
    }
}
