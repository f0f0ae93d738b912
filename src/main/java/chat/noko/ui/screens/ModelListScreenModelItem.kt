/*
 * Renders one row of a lazy model list as a ModelCard, highlighted when its id matches the
 * selected-model state. Tapping the row plays a confirm haptic. It then launches in the given
 * scope, saves the model as selected, aligns the preset to it, and only after both calls runs the
 * optional callback.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.core.SettingsManager
import chat.noko.model.api.ModelInfo
import chat.noko.ui.platform.NokoHaptics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ModelListScreenModelItem(
    private val items: List<ModelInfo>,
    private val haptics: NokoHaptics,
    private val scope: CoroutineScope,

    /** Invoked after a model is selected. */
    private val onModelSelected: (() -> Unit)?,
    private val selectedModelId: State<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val model = items[index]
        // Reading the state here makes this row recompose whenever the selection changes.
        val isSelected = model.id == selectedModelId.value

        val modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 2.dp)
        // Keyed on haptics, scope, model and callback, so the same lambda survives recompositions
        // until one of them changes.
        val onClick: () -> Unit = remember(haptics, scope, model, onModelSelected) { {
            haptics.confirm()
            scope.launch {
                SettingsManager.setSelectedModel(
                    modelId = model.id,
                    modelName = model.displayName,
                    contextLength = model.contextLength,
                    reserveInputMicrosPerMtok = model.reserveInputMicrosPerMtok,
                )
                SettingsManager.alignPresetToModel(model.id)
                onModelSelected?.invoke()
            }
        } }
        ModelCard(
            model = model,
            isSelected = isSelected,
            modifier = modifier,
            onClick = onClick
        )
    }
}
