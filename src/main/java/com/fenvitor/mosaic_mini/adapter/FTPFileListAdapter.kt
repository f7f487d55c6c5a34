/*
 * Binds server file entries to rows, showing a folder icon for directories, a loaded picture for
 * image files, and an icon chosen by name otherwise. In select mode each row shows a checkbox.
 * Ticking or unticking it adds or removes that file in the caller's mSelectedList, which this
 * adapter edits in place and also reads on every bind to restore the checkbox. Picture addresses
 * come from FileUtils.getHttpUrlByServerFile.
 */
package com.fenvitor.mosaic_mini.adapter

import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.View
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.FileUtils

class FTPFileListAdapter(private val mData: List<ServerFile>?, private val mSelectedList: MutableList<ServerFile>) : BaseFileAdapter() {
    override fun onBindViewHolder(holder: AtomViewHolder, position: Int) {
        // A null mData gives getItemCount 0, so binding only happens with a list present.
        val file = mData!![position]
        val name = file.name
        holder.atom.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener!!.onItemClick(holder, position)
                }
            }
        })
        // Setting isChecked in code fires no OnClickListener, so restoring the state here leaves
        // mSelectedList untouched.
        holder.atom_ck.isChecked = mSelectedList.contains(mData[position])
        holder.atom_ck.setOnClickListener(object:View.OnClickListener {
            override fun onClick(view: View?) {
                // By the time onClick runs the box has already toggled, so isChecked is the new
                // state: true adds the file and false removes it.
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
            // The type is judged from the name only, so a MIME type starting with "image", such as
            // image/png, takes the picture branch.
            if (FileUtils.getMIMEType(name).startsWith("image")) {
                val imgSrc = FileUtils.getHttpUrlByServerFile(file)
                // When no URL comes back, null drops the recycled view's previous image for the
                // empty-address one.
                if (!TextUtils.isEmpty(imgSrc)) {
                    App.instance.imageLoader.displayImage(imgSrc, holder.atom_img)
                } else {
                    App.instance.imageLoader.displayImage(null, holder.atom_img)
                }
            } else {
                // Clearing through the loader before setting the icon keeps an earlier load for
                // this reused view from replacing it.
                App.instance.imageLoader.displayImage(null, holder.atom_img)
                val resID = FileUtils.getIconByFileName(name)
                holder.atom_img.setImageResource(resID)
            }
        }
        // FTP names are shown as they come, unlike the SMB rows, which strip slashes.
        holder.atom_name.text = file.name
    }

    override fun getItemCount(): Int {
        // A null list counts as empty.
        return mData?.size ?: 0
    }
}
