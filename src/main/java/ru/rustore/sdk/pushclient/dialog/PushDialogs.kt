/*
 * Builds and shows a themed alert dialog from a DialogState, routing button clicks and dismissal
 * to callbacks that each receive that same state. show goes through createDialog, then colours the
 * buttons; createDialog only builds the dialog, so a caller that uses it directly must show it.
 * The handle methods are the single place where each listener reaches its callback.
 */
package ru.rustore.sdk.pushclient.dialog

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ru.rustore.sdk.pushclient.R

object PushDialogs {

    fun show(
        context: Context,
        state: DialogState,
        onConfirmClick: (BaseDialogState) -> Unit,
    ) {
        // Cancel and dismiss do nothing here, so the caller of show hears only about the positive
        // button.
        val onCancelClick: (BaseDialogState) -> Unit = {}
        val onDismiss: (BaseDialogState) -> Unit = {}
        createDialog(
            context = context,
            state = state,
            onConfirmClick = onConfirmClick,
            onCancelClick = onCancelClick,
            onDismiss = onDismiss
        ).apply {
            // show() must run before getButton, because AlertDialog creates its button views when
            // it is first shown and getButton gives null before that.
            show()
            val buttonColor = context.getColor(R.color.push_client_alert_dialog_button)
            val backgroundColor = context.getColor(android.R.color.transparent)
            // All three buttons get the same text colour and a transparent background, including
            // the neutral one that createDialog never sets.
            listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE).forEach {
                getButton(it).apply {
                    setTextColor(buttonColor)
                    setBackgroundColor(backgroundColor)
                }
            }
        }
    }

    /**
     * Wraps the context in the push client transparent theme before building. Each button is added
     * only when its text is non-null, so a state with both texts null gives a dialog with no
     * action buttons.
     */
    fun createDialog(
        context: Context,
        state: DialogState,
        onConfirmClick: (BaseDialogState) -> Unit,
        onCancelClick: (BaseDialogState) -> Unit,
        onDismiss: (BaseDialogState) -> Unit
    ): AlertDialog = MaterialAlertDialogBuilder(
        ContextThemeWrapper(context, R.style.Theme_PushClient_Transparent)
    ).apply {
        setTitle(state.title)
        setMessage(state.message)
        state.positiveButtonText?.let {
            setPositiveButton(it) { dialog, which ->
                handleConfirmClick(onConfirmClick, state, dialog, which)
            }
        }
        state.negativeButtonText?.let {
            setNegativeButton(it) { dialog, which ->
                handleCancelClick(onCancelClick, state, dialog, which)
            }
        }
        // Fires on every dismissal, including the one that follows a button click, so onDismiss
        // can run right after onConfirmClick or onCancelClick for the same state.
        setOnDismissListener { dialog ->
            handleDismiss(onDismiss, state, dialog)
        }
    }.create()

    /**
     * Passes the state on unchanged and does not close the dialog itself, since AlertDialog
     * dismisses after a button click.
     */
    fun handleConfirmClick(
        callback: (BaseDialogState) -> Unit,
        state: BaseDialogState,
        dialog: DialogInterface,
        which: Int
    ) {
        callback(state)
    }

    fun handleCancelClick(
        callback: (BaseDialogState) -> Unit,
        state: BaseDialogState,
        dialog: DialogInterface,
        which: Int
    ) {
        callback(state)
    }

    /**
     * Runs once per dismissal, whatever caused it.
     */
    fun handleDismiss(
        callback: (BaseDialogState) -> Unit,
        state: BaseDialogState,
        dialog: DialogInterface
    ) {
        callback(state)
    }
}
