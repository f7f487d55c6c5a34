/*
 * Looks up one file row's widgets once, so the list adapters can reuse them on every bind instead
 * of searching the view tree again.
 */
package com.fenvitor.mosaic_mini.adapter

import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fenvitor.mosaic_mini.R

class AtomViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var atom : View = itemView.findViewById(R.id.atom)
    var atom_img = itemView.findViewById<ImageView>(R.id.atom_img)
    var atom_name = itemView.findViewById<TextView>(R.id.atom_name)
    protected var atom_desc = itemView.findViewById<TextView>(R.id.atom_desc)
    var atom_ck = itemView.findViewById<AppCompatCheckBox>(R.id.atom_ck)
}
