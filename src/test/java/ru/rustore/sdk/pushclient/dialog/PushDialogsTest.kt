/*
 * Tests that PushDialogs.show builds an AlertDialog from a DialogState. Title, message and button
 * texts come from the state, and both buttons use the push_client_alert_dialog_button color. A
 * button with null text is hidden, and only the positive button passes the state to the confirm
 * callback. show() returns the dialog Robolectric recorded as last shown, and click() idles the
 * main looper so the click handler has run before any assertion.
 */
package ru.rustore.sdk.pushclient.dialog

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.rustore.sdk.pushclient.R

@RunWith(RobolectricTestRunner::class)
class PushDialogsTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val confirmed = mutableListOf<BaseDialogState>()

    private fun show(state: DialogState): AlertDialog {
        PushDialogs.show(activity, state) { confirmed += it }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theDialogShowsTheStateAndOnlyThePositiveButtonConfirms() {
        val state = DialogState("Notifications", "Allow order pushes?", "Allow", "Later")
        val dialog = show(state)
        assertEquals("Notifications", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Allow order pushes?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        val color = activity.getColor(R.color.push_client_alert_dialog_button)
        listOf(DialogInterface.BUTTON_POSITIVE to "Allow", DialogInterface.BUTTON_NEGATIVE to "Later").forEach { (which, text) ->
            assertEquals(text, dialog.getButton(which).text)
            assertEquals(color, dialog.getButton(which).currentTextColor)
        }

        dialog.click(DialogInterface.BUTTON_NEGATIVE)
        // Cancelling must not confirm either, and each case gets a freshly shown dialog.
        show(state).cancel()
        // Idling the looper lets any cancel handling run before confirmed is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<BaseDialogState>(), confirmed)
        show(state).click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(state), confirmed)
    }

    @Test
    fun aButtonWithoutTextIsLeftOut() {
        val dialog = show(DialogState("Notifications", "Allow order pushes?", "Allow", null))
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        // The button is GONE, not just left without text, so it takes no space.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
    }
}
