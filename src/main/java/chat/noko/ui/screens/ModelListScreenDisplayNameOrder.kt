/*
 * Orders ModelInfo items by lowercased display name, so "alpha" sorts before "Beta".
 */
package chat.noko.ui.screens

import chat.noko.model.api.ModelInfo

class ModelListScreenDisplayNameOrder<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as ModelInfo).displayName.lowercase(), (b as ModelInfo).displayName.lowercase())
}
