/*
 * Base screen that gives subclasses a toolbar with an up button, a file-transfer progress dialog
 * and a sort order for server files. The dialog is built in onCreate. Subclasses then show it and
 * feed it ProgressEvents through updateTransferDialog, and its Cancel button acts on the
 * subscriber held by MainActivity's companion. The comparator reads the sort setting on every
 * comparison, so a changed setting applies the next time a list is sorted.
 */
package com.fenvitor.mosaic_mini.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.fenvitor.mosaic_mini.App
import com.fenvitor.mosaic_mini.R
import com.fenvitor.mosaic_mini.event.ProgressEvent
import com.fenvitor.mosaic_mini.model.ServerFile
import com.fenvitor.mosaic_mini.util.LogUtil
import com.fenvitor.mosaic_mini.util.SPUtils
import java.text.Collator
import java.util.Locale

@SuppressLint("Registered")
open class BaseActivity : AppCompatActivity() {

    protected var toolbar: Toolbar? = null

    protected var mSpu = SPUtils()
    /**
     * Load type codes for subclasses: refresh is 0, parent 1 and child 2; only BaseActivity can
     * change the refresh value.
     */
    protected var TYPE_LOAD_REFRESH = 0
        private set
    protected val TYPE_LOAD_PARENT = 1
    protected val TYPE_LOAD_CHILD = 2
    private lateinit var d_transfer_progress: TextView
    private lateinit var d_transfer_info: TextView
    private lateinit var d_transfer_progressBar: ProgressBar

    protected lateinit var mTransferDialog: Dialog
    protected val app: App
        get() = App.instance

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        initTransferDialog()
    }


    private fun initToolbar() {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Needs a layout with R.id.toolbar and R.id.toolbar_title, so call it after setContentView;
     * the toolbar is set up on the first call only.
     */
    protected fun setToolbarTitle(id: Int) {
        if (toolbar == null) {
            initToolbar()
        }
        val toolbar_title = findViewById<TextView>(R.id.toolbar_title)
        toolbar_title.setText(id)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in initToolbar closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    protected fun initTransferDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_file_transfer, null)
        d_transfer_progress = dialogView.findViewById<TextView>(R.id.progress)
        d_transfer_info = dialogView.findViewById<TextView>(R.id.info)
        d_transfer_progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        d_transfer_progressBar.setMax(100)
        // Hide only dismisses the dialog and leaves the subscription running; Cancel unsubscribes
        // MainActivity's shared subscriber.
        mTransferDialog = AlertDialog.Builder(this)
            .setTitle(R.string.prompt)
            .setView(dialogView).setNeutralButton(R.string.hide) { dialog, which -> mTransferDialog.dismiss() }
            .setNegativeButton(R.string.cancel) { dialog, which -> MainActivity.Companion.subscriber.unsubscribe() }
            .create()
        // Back presses and outside touches do not close it, which leaves only the two buttons.
        mTransferDialog.setCancelable(false)
        d_transfer_progress.setText("0%")
        d_transfer_progressBar.setProgress(0)
        d_transfer_info.setText(null)
    }

    protected fun updateTransferDialog(info: ProgressEvent) {
        // While the dialog is hidden, events are logged and dropped; the bar catches up with the
        // next event after the dialog is shown again.
        if (!mTransferDialog.isShowing()) {
            LogUtil.d("BaseActivity", "此时处于后台模式")
            return
        }
        d_transfer_progress.setText(String.format(getString(R.string.format_progress), info.process))
        // process is a percentage against the max of 100; for example, 42 fills the bar to 42 and
        // is formatted into format_progress.
        d_transfer_progressBar.setProgress(info.process)
        d_transfer_info.setText(info.orgPath)
    }


    /**
     * A comparator to compare two ServerFiles for sorting. Directories come first,
     * then the order follows the sort setting: name ascending, name descending,
     * or by last modified time.
     */
    protected var mServerFileComparator: Comparator<ServerFile> = Comparator<ServerFile> { file1, file2 ->
        if (file1.isDirectory && !file2.isDirectory) {
            -1
        } else if (!file1.isDirectory && file2.isDirectory) {
            1
        } else {
            // Sort settings: 0 is name ascending and 1 is name descending, both with locale-aware
            // collation. 2 is newest first and 3 is oldest first; equal times keep the original
            // order. Any other value returns 0 and keeps the original order.
            when (mSpu.getSort()) {
                0 -> Collator.getInstance(Locale.CHINA).compare(file1.name, file2.name)
                // A Collator is fetched for every comparison, and descending order negates the
                // ascending result.
                1 -> -Collator.getInstance(Locale.CHINA).compare(file1.name, file2.name)
                // With times 100 and 200, 200.compareTo(100) is positive, so the newer file2 sorts
                // first.
                2 -> file2.lastModified().compareTo(file1.lastModified())
                3 -> file1.lastModified().compareTo(file2.lastModified())
                else -> 0
            }
        }
    }
}
