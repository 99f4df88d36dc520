package ru.rustore.sdk.pushclient.dialog

/**
 * A marker type with no members.
 */
interface BaseDialogState

/**
 * The texts of a push dialog; a null button text leaves that button out.
 */
data class DialogState(
    val title: String,
    val message: String,
    val positiveButtonText: String?,
    val negativeButtonText: String?,
) : BaseDialogState
