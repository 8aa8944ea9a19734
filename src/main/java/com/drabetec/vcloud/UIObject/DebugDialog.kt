/*
 * Shows a cancelable dialog whose text field starts with url. Apply hands the trimmed text to
 * applyUrlListener and closes the dialog. Close only dismisses it.
 */
package com.drabetec.vcloud.UIObject

import android.app.Activity
import android.app.Dialog
import android.widget.EditText
import android.widget.TextView
import com.drabetec.vcloud.R

class DebugDialog(val activity: Activity,
                  val url: String? = null,
                  var applyUrlListener: ((String) -> Unit)? = null): Dialog(activity) {
    init {
        setContentView(R.layout.debug_dialog_layout)

        setCancelable(true)

        val etUrl = findViewById<EditText>(R.id.etUrl)
        // A null url leaves the field empty.
        etUrl.setText(url)

        findViewById<TextView>(R.id.tvClose)?.let {
            it.setOnClickListener {
                dismiss()
            }
        }

        findViewById<TextView>(R.id.tvApply)?.let {
            it.setOnClickListener {
                // applyUrlListener is a var and is read at click time, so a listener assigned
                // after construction is still used. If it is null, Apply just closes.
                if (applyUrlListener != null) {
                    applyUrlListener!!.invoke(etUrl.text.toString().trim())
                }
                dismiss()
            }
        }
    }
}
