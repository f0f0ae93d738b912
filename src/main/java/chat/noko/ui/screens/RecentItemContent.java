package chat.noko.ui.screens;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.MaterialTheme;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.Composable;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.runtime.internal.FunctionKeyMeta;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

import chat.noko.model.ChatSessionMeta;
import chat.noko.ui.platform.NokoHaptics;
import chat.noko.ui.theme.ThemeKt;
import chat.noko.ui.util.SelectionModeState;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

/** Row content for one recent chat in the home screen's lazy list. */
public final class RecentItemContent implements Function4 {
    /**
     * Backing list for the lazy list; invoke reads items[index] on every recomposition of a row.
     */
    final List items;
    final SelectionModeState selection;
    final NokoHaptics haptics;
    final Function1 onOpenRecentChat;
    final Map entryMap;

    public RecentItemContent(List items, SelectionModeState selection, NokoHaptics haptics,
            Function1 onOpenRecentChat, Map entryMap) {
        this.items = items;
        this.selection = selection;
        this.haptics = haptics;
        this.onOpenRecentChat = onOpenRecentChat;
        this.entryMap = entryMap;
    }

    @Composable
    @FunctionKeyMeta(key = 802480018, startOffset = 8824, endOffset = 8862)
    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // Bit pair 0..1 of changed describes itemScope; zero means the caller did not know, so the
        // composer is asked and 4 (changed) or 2 (same) is recorded.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(itemScope) ? 4 : 2;
        }
        // Bits 4..5 describe index in the same way: 32 means changed, 16 means same.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // Skips only when both params are known unchanged and no recompose is forced: (dirty &
        // 0x93) == 146 means index and scope are "same" with bit 0 clear. Example: dirty 0x12
        // gives 0x12, not 146, so it still runs.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Throws IndexOutOfBoundsException if index is past the list; the list is expected to
            // match the lazy list's item count.
            ChatSessionMeta meta = (ChatSessionMeta) items.get(index);
            // Keeps only the itemScope bits; the later checks test bits 0x30 of this value, which
            // are always zero here, so they fall through to changedInstance(meta).
            int itemChanged = 0xe & dirty;
            composer.startReplaceGroup(1737280325);
            ComposerKt.sourceInformation(composer, "CN(meta)*382@17644L5618:HomeScreen.kt#szqsw0");
            // Read once per composition, so the row colour and the entry content see the same
            // selection state.
            boolean isSelected = selection.isSelected(meta.getId());

            // Column
            ComposerKt.sourceInformationMarkerStart(composer, 1341605231,
                    "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo");
            Modifier columnModifier = (Modifier) (Object) Modifier.Companion;
            Arrangement.Vertical verticalArrangement = Arrangement.INSTANCE.getTop();
            Alignment.Horizontal horizontalAlignment = Alignment.Companion.getStart();
            MeasurePolicy measurePolicy = ColumnKt.columnMeasurePolicy(verticalArrangement, horizontalAlignment,
                    composer, 0);

            // Layout
            ComposerKt.sourceInformationMarkerStart(composer, -1159599143,
                    "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh");
            int compositeKeyHash = Long.hashCode(ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0));
            CompositionLocalMap localMap = composer.getCurrentCompositionLocalMap();
            Modifier materialized = ComposedModifierKt.materializeModifier(composer, columnModifier);
            Function0 factory = ComposeUiNode.Companion.getConstructor();
            ComposerKt.sourceInformationMarkerStart(composer, -553112988,
                    "CC(ReusableComposeNode)N(factory,update,content)410@16187L9:Composables.kt#9igjgp");
            // Column nodes need an Applier; anything else fails fast before a node is created.
            if (!(composer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            // A new node is created only when inserting; on recomposition the existing node is
            // reused.
            if (composer.getInserting()) {
                composer.createNode(factory);
            } else {
                composer.useNode();
            }
            Composer updater = Updater.constructor_impl(composer);
            Updater.set_impl(updater, measurePolicy, ComposeUiNode.Companion.getSetMeasurePolicy());
            Updater.set_impl(updater, localMap, ComposeUiNode.Companion.getSetResolvedCompositionLocals());
            Updater.set_impl(updater, compositeKeyHash, ComposeUiNode.Companion.getSetCompositeKeyHash());
            // Runs before the modifier is set so the deactivated-node check happens on the reused
            // node first.
            Updater.reconcile_impl(updater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion());
            Updater.set_impl(updater, materialized, ComposeUiNode.Companion.getSetModifier());
            ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo");

            // Column content
            ComposerKt.sourceInformationMarkerStart(composer, 81342421,
                    "C394@18313L418,387@17900L357,406@19047L4189,383@17681L5555:HomeScreen.kt#szqsw0");
            Modifier rowModifier = SizeKt.fillMaxWidth$default((Modifier) (Object) Modifier.Companion, 0.0F, 1, null);

            ComposerKt.sourceInformationMarkerStart(composer, 1111017693, "CC(remember):HomeScreen.kt#9igjgp");
            // The long-click action is rebuilt when haptics, selection or this row's meta changes;
            // otherwise the remembered instance is reused so the clickable modifier does not see a
            // new lambda.
            boolean longClickInvalid = composer.changedInstance(haptics) | composer.changed(selection)
                    | ((itemChanged & 0x70 ^ 0x30) > 32 && composer.changedInstance(meta) || (itemChanged & 0x30) == 32);
            Object cachedLongClick = composer.rememberedValue();
            // Empty means the slot was never filled, so the first composition always stores an
            // action.
            if (longClickInvalid || cachedLongClick == Composer.Companion.getEmpty()) {
                cachedLongClick = new RecentTapAction(haptics, selection, meta);
                composer.updateRememberedValue(cachedLongClick);
            }
            Function0 onLongClick = (Function0) cachedLongClick;
            ComposerKt.sourceInformationMarkerEnd(composer);

            ComposerKt.sourceInformationMarkerStart(composer, 1111004416, "CC(remember):HomeScreen.kt#9igjgp");
            // Same rule for the plain click, also keyed on onOpenRecentChat since the action calls
            // it when selection is off.
            boolean clickInvalid = composer.changed(selection)
                    | ((itemChanged & 0x70 ^ 0x30) > 32 && composer.changedInstance(meta) || (itemChanged & 0x30) == 32)
                    | composer.changed(onOpenRecentChat);
            Object cachedClick = composer.rememberedValue();
            if (clickInvalid || cachedClick == Composer.Companion.getEmpty()) {
                cachedClick = new RecentOpenAction(selection, meta, onOpenRecentChat);
                composer.updateRememberedValue(cachedClick);
            }
            Function0 onClick = (Function0) cachedClick;
            ComposerKt.sourceInformationMarkerEnd(composer);

            // Mask 239 leaves onLongClick and onClick as given and defaults the other parameters.
            Modifier clickableModifier = ClickableKt.combinedClickable_hoGz1lA$default(rowModifier, false, null, null,
                    null, onLongClick, null, false, null, onClick, 239, null);
            Shape shape = (Shape) (Object) ThemeKt.getNokoFieldShape();
            long containerColor;
            // Each branch has its own replace group so switching selection replaces only the
            // colour read, not the surrounding slots.
            if (isSelected) {
                composer.startReplaceGroup(1111036397);
                ComposerKt.sourceInformation(composer, "404@18898L11");
                containerColor = MaterialTheme.INSTANCE.getColorScheme(composer, 6).getSecondaryContainer_0d7_KjU();
                composer.endReplaceGroup();
            } else {
                composer.startReplaceGroup(1111039150);
                ComposerKt.sourceInformation(composer, "405@18984L11");
                containerColor = MaterialTheme.INSTANCE.getColorScheme(composer, 6).getSurfaceContainerLow_0d7_KjU();
                composer.endReplaceGroup();
            }
            SurfaceKt.Surface_T9BRK9s(clickableModifier, shape, containerColor, 0L, 0.0F, 0.0F, null,
                    (Function2) ComposableLambdaKt.rememberComposableLambda(-1200417770, true,
                            new RecentEntryContent(selection, isSelected, meta, entryMap), composer, 54),
                    composer, 12582912, 120);
            // These end markers close, in reverse order, the markers opened for column content,
            // Column body, ReusableComposeNode, Layout and Column; endNode must sit between them
            // in this exact spot.
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }

    /**
     * Boxed entry point used by the lazy list; unboxes index and changed and always returns Unit.
     */
    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }
}
