/*
 * Names each settings destination as a serializable value: screens without input are data objects,
 * while screens that need input carry it as data class fields.
 */
package chat.noko.ui.screens

import chat.noko.model.PersonaType
import kotlinx.serialization.Serializable

/**
 * Because the interface is sealed, the set of routes is closed, so a when over SettingsRoute can
 * be exhaustive.
 */
@Serializable
sealed interface SettingsRoute {
    /**
     * A data object has a single instance, so routes without arguments compare equal and print by
     * name.
     */
    @Serializable data object Settings : SettingsRoute

    /** Persona list for the given [type]. */
    @Serializable data class Personas(val type: PersonaType) : SettingsRoute

    /** Persona editor for [type]; [id] is optional. */
    @Serializable data class PersonaEdit(val type: PersonaType, val id: String?) : SettingsRoute

    @Serializable data object Models : SettingsRoute
    @Serializable data object Polkit : SettingsRoute
    @Serializable data object NokoLabs : SettingsRoute
    @Serializable data object CharacterImport : SettingsRoute

    @Serializable data object UsageLimits : SettingsRoute

    @Serializable data object Account : SettingsRoute

    @Serializable data object MyCharacters : SettingsRoute

    /** Detail view of the Explore character with [id]. */
    @Serializable data class ExploreDetail(val id: String) : SettingsRoute

    @Serializable data object Security : SettingsRoute

    @Serializable data object DeviceLink : SettingsRoute

    @Serializable data object Treatments : SettingsRoute
}
