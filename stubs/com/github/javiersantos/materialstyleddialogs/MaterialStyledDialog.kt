// Stand-in for MaterialStyledDialogs, which no registry here serves: it shows a plain android.app.AlertDialog
// with the same title, description, icon and buttons.
package com.github.javiersantos.materialstyleddialogs

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

class MaterialStyledDialog private constructor(private val dialog: AlertDialog) {
    fun show() = dialog.show()

    class Builder(context: Context) {
        private val alert = AlertDialog.Builder(context)
        private var positive: ((DialogInterface) -> Unit)? = null
        private var negative: ((DialogInterface) -> Unit)? = null

        fun setTitle(title: CharSequence) = apply { alert.setTitle(title) }

        fun setDescription(description: CharSequence) = apply { alert.setMessage(description) }

        fun setIcon(icon: Int) = apply { alert.setIcon(icon) }

        fun setCancelable(cancelable: Boolean) = apply { alert.setCancelable(cancelable) }

        // Ignores the flag and returns the builder; MaterialStyledDialogs animates the header icon
        // when it is true.
        fun withIconAnimation(animate: Boolean) = this

        fun setPositiveText(text: Int) = apply { alert.setPositiveButton(text) { d, _ -> positive?.invoke(d) } }

        fun setNegativeText(text: Int) = apply { alert.setNegativeButton(text) { d, _ -> negative?.invoke(d) } }

        fun setPositiveCallback(callback: (DialogInterface) -> Unit) = apply { positive = callback }

        fun onNegative(callback: (DialogInterface) -> Unit) = apply { negative = callback }

        fun build() = MaterialStyledDialog(alert.create())
    }
}
