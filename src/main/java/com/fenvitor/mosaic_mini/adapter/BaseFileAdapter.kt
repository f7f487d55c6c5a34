/*
 * Common base for the file list adapters. Every row is inflated from the same layout, and it holds
 * the display mode and click listener that subclasses read while binding their own data.
 */
package com.fenvitor.mosaic_mini.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.fenvitor.mosaic_mini.R

abstract class BaseFileAdapter : RecyclerView.Adapter<AtomViewHolder>(){

    companion object {
        val MODE_NORMAL = 0
        val MODE_SELECT = 1
        val MODE_COPY = 2
        val MODE_CUT = 3
    }
    /**
     * Holds one of the MODE_ constants, and the shown subclasses show row checkboxes only for
     * MODE_SELECT.
     */
    var mode: Int = 0
    var mOnItemClickListener : OnItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AtomViewHolder {
        val atom_list_file = LayoutInflater.from(parent.context).inflate(R.layout.atom_list_file, parent, false)
        return AtomViewHolder(atom_list_file)
    }

    /**
     * With needRefresh false, rows already on screen keep their old checkbox visibility until they
     * are bound again.
     */
    fun setMode(mode: Int, needRefresh: Boolean) {
        this.mode = mode
        if (needRefresh) {
            this.notifyDataSetChanged()
        }
    }


    interface OnItemClickListener {
        fun onItemClick(holder: RecyclerView.ViewHolder, position: Int)
    }

    fun setOnItemClickListener(mOnItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener
    }
}
