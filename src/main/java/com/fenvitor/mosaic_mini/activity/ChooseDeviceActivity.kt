/*
 * Lets the user pick one of two device types by tapping images, and keeps the highlighted image in
 * step with the device type stored through mSpu. On creation it reads the stored type and
 * highlights the matching image. Each click either clears that choice or selects the tapped image,
 * unhighlights the other one and stores the new type.
 */
package com.fenvitor.mosaic_mini.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.fenvitor.mosaic_mini.Constant
import com.fenvitor.mosaic_mini.R

class ChooseDeviceActivity : BaseActivity(), View.OnClickListener {

    private lateinit var img_hame: ImageView
    private lateinit var img_smb: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_device)
        setToolbarTitle(R.string.title_choose_device)

        img_hame = findViewById(R.id.img_hame)
        img_smb = findViewById(R.id.img_smb)

        img_hame.setOnClickListener(this)
        img_smb.setOnClickListener(this)

        // A stored value other than the two known types leaves both images unhighlighted.
        val deviceType = mSpu.getDeviceType()

        if (deviceType == Constant.DEVICE_TYPE_HAME)
            img_hame.isSelected = true
        else if (deviceType == Constant.DEVICE_TYPE_SMB)
            img_smb.isSelected = true
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.img_hame -> {
                // Tapping an image that is already selected works as a toggle: it clears the
                // choice and stores the unknown type.
                if (v.isSelected) {
                    img_hame.isSelected = false
                    mSpu.setDeviceType(Constant.DEVICE_TYPE_UNKNOWN)
                } else {
                    img_hame.isSelected = true
                    // Unhighlighting the other image keeps the two choices exclusive, so the
                    // highlight matches the stored type.
                    img_smb.isSelected = false
                    mSpu.setDeviceType(Constant.DEVICE_TYPE_HAME)
                }
            }
            R.id.img_smb -> {
                if (v.isSelected) {
                    img_smb.isSelected = false
                    mSpu.setDeviceType(Constant.DEVICE_TYPE_UNKNOWN)
                } else {
                    img_smb.isSelected = true
                    // Same as the hame branch, with the roles of the two images swapped.
                    img_hame.isSelected = false
                    mSpu.setDeviceType(Constant.DEVICE_TYPE_SMB)
                }
            }
        }
    }
}
