/*
 * Binds server file entries in the same way as the FTP adapter: a folder icon for directories, a
 * picture loaded from FileUtils.getHttpUrlByServerFile for image names, and a name-based icon
 * otherwise. In select mode a checkbox appears on each row, and its clicks add or remove the file
 * in the caller's mSelectedList. The displayed name has slashes removed.
 */
package com.fenvitor.mosaic_mini.adapter

import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.View
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.FileUtils

class SmbFileListAdapter(private val mData: List<ServerFile>?, private val mSelectedList: MutableList<ServerFile>) : BaseFileAdapter() {

    override fun onBindViewHolder(holder: AtomViewHolder, position: Int) {
        val file = mData!![position]
        val name = file.name
        holder.atom.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(holder, position)
                }
            }
        })
        // Holders are reused, so without this a box ticked for one file would stay ticked for
        // whichever file is bound next.
        holder.atom_ck.isChecked = mSelectedList.contains(mData[position])
        holder.atom_ck.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                // The listener is set only on atom_ck, so the clicked view is always that
                // checkbox.
                if ((view as AppCompatCheckBox).isChecked) {
                    mSelectedList.add(mData!![position])
                } else {
                    mSelectedList.remove(mData!![position])
                }
            }
        })
        if (mode == MODE_SELECT) {
            holder.atom_ck.visibility = View.VISIBLE
        } else {
            holder.atom_ck.visibility = View.GONE
        }
        if (file.isDirectory) {
            App.instance.imageLoader.displayImage(null, holder.atom_img)
            holder.atom_img.setImageResource(R.mipmap.folder)
        } else {
            if (FileUtils.getMIMEType(name).startsWith("image")) {
                val imgSrc = FileUtils.getHttpUrlByServerFile(file)
                if (!TextUtils.isEmpty(imgSrc)) {
                    App.instance.imageLoader.displayImage(imgSrc, holder.atom_img)
                } else {
                    // null drops the recycled view's previous image for the empty-address one.
                    App.instance.imageLoader.displayImage(null, holder.atom_img)
                }
            } else {
                // The icon depends only on the name's extension, and the loader is cleared first
                // so a pending picture cannot replace it.
                App.instance.imageLoader.displayImage(null, holder.atom_img)
                val resID = FileUtils.getIconByFileName(name)
                holder.atom_img.setImageResource(resID)
            }
        }
        // Only the label changes, so for example "photos/" shows as "photos" while the ServerFile
        // and mSelectedList keep the original name.
        holder.atom_name.text = file.name.replace("/", "")
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return mData?.size ?: 0
    }
}
