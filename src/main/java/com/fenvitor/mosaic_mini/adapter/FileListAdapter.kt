package com.fenvitor.mosaic_mini.adapter

import android.text.TextUtils
import android.view.View
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.util.FileUtils
import java.io.File

class FileListAdapter(private val mData: List<File>?, private val mSelectedList: MutableList<File>) : BaseFileAdapter() {
    override fun onBindViewHolder(holder: AtomViewHolder, position: Int) {
        val file = mData!![position]
        val name = file.name
        holder.atom.setOnClickListener { v ->
            mOnItemClickListener?.onItemClick(holder, holder.adapterPosition)
        }
        holder.atom_ck.isChecked = mSelectedList.contains(mData!![position])
        holder.atom_ck.setOnClickListener { v ->
            if (holder.atom_ck.isChecked) {
                mSelectedList.add(mData[position])
            } else {
                mSelectedList.remove(mData[position])
            }

        }
        if (mode == MODE_SELECT) {
            holder.atom_ck.visibility = View.VISIBLE
        } else {
            holder.atom_ck.visibility = View.GONE
        }
        if (file.isDirectory) {
            // The holder may be recycled: null cancels a picture still loading into this view.
            App.instance.imageLoader.displayImage(null, holder.atom_img)
            holder.atom_img.setImageResource(R.mipmap.folder)
        } else {
            if (FileUtils.getMIMEType(name).startsWith("image")) {
                val imgSrc = "file://" + file.absolutePath
                if (!TextUtils.isEmpty(imgSrc)) {
                    App.instance.imageLoader.displayImage(imgSrc, holder.atom_img)
                }
            } else {
                App.instance.imageLoader.displayImage(null, holder.atom_img)
                val resID = FileUtils.getIconByFileName(name)
                holder.atom_img.setImageResource(resID)
            }
        }
        holder.atom_name.text = file.name
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return if (mData != null) mData.size else 0
    }
}
