/*
 * The two kinds of entry a picker can list: characters or personas.
 */
package chat.noko.ui.screens

internal enum class PickerMode { CHARACTER, PERSONA }
