/*
 * Collects a message and two buttons in one AlertDialog.Builder, and show() builds a new dialog
 * from it. If an owner was set before show(), an observer on the owner's lifecycle dismisses that
 * dialog on ON_DESTROY. The dialog's dismiss listener then removes the observer again.
 */
package com.cyvarel.common.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * A message dialog with two buttons over [AlertDialog]. With an owner set, the shown dialog is
 * dismissed when the owner is destroyed.
 */
class SimpleDialog(context: Context) {

    private val builder = AlertDialog.Builder(context)
    private var owner: LifecycleOwner? = null
    private var dialog: AlertDialog? = null

    /**
     * Dismisses only the dialog from the latest show(); the dismissal runs the listener set in
     * show(), which detaches this observer.
     */
    private val ownerObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) {
            dialog?.dismiss()
        }
    }

    fun setOwner(owner: LifecycleOwner?) {
        this.owner = owner
    }

    fun setMessage(message: String) {
        builder.setMessage(message)
    }

    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener) {
        builder.setNegativeButton(text, listener)
    }

    fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener) {
        builder.setPositiveButton(text, listener)
    }

    fun show() {
        // Each show() makes a new AlertDialog from the same builder, so setters called afterwards
        // apply only to later shows.
        val shown = builder.create()
        dialog = shown
        owner?.let { owner ->
            owner.lifecycle.addObserver(ownerObserver)
            // Runs on any dismissal, by a button or by the destroy event, so the observer never
            // outlives the dialog on the owner.
            shown.setOnDismissListener { owner.lifecycle.removeObserver(ownerObserver) }
        }
        shown.show()
    }
}
