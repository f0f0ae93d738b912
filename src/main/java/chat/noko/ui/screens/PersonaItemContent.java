package chat.noko.ui.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;

import chat.noko.model.PersonaEntry;
import chat.noko.ui.platform.NokoHaptics;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

/** Tile content for one persona in the home screen's lazy list. */
public final class PersonaItemContent implements Function4 {
    /**
     * Read by index on each composition; must stay in step with the lazy list's item count.
     */
    final List items;
    final NokoHaptics haptics;
    final Function1 onNewChat;

    public PersonaItemContent(List items, NokoHaptics haptics, Function1 onNewChat) {
        this.items = items;
        this.haptics = haptics;
        this.onNewChat = onNewChat;
    }

    @Composable
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // Records whether itemScope changed (4) or not (2) when the caller passed no info.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(itemScope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips the tile only when scope and index are both known unchanged and recompose is not
        // forced.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Out-of-range index throws; the cast fails if the list holds anything other than
            // PersonaEntry.
            PersonaEntry entry = (PersonaEntry) items.get(index);
            int itemChanged = 0xe & dirty;
            composer.startReplaceGroup(726716873);
            ComposerKt.sourceInformation(composer, "CN(entry)*488@24470L177,486@24342L348:HomeScreen.kt#szqsw0");
            ComposerKt.sourceInformationMarkerStart(composer, -1777668913, "CC(remember):HomeScreen.kt#9igjgp");
            // Rebuilds the tap action when haptics, onNewChat or this entry changes, so the tile
            // keeps a stable onClick otherwise.
            boolean invalid = composer.changedInstance(haptics) | composer.changed(onNewChat)
                    | ((itemChanged & 0x70 ^ 0x30) > 32 && composer.changedInstance(entry) || (itemChanged & 0x30) == 32);
            Object cached = composer.rememberedValue();
            // The first composition finds the empty marker and always stores an action.
            if (invalid || cached == Composer.Companion.getEmpty()) {
                cached = new PersonaTapAction(haptics, onNewChat, entry);
                composer.updateRememberedValue(cached);
            }
            Function0 onClick = (Function0) cached;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Passes PersonaEntry's stability bits plus this item's change bits shifted into the
            // first parameter slot.
            HomeScreenKt.CharacterTile(entry, onClick, composer, PersonaEntry.$stable | 0xe & itemChanged >> 3);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }
}
