/*
 * Draws one commune row of a lazy list. It reads the name at index, asks the view model whether
 * that commune has results, and shows a full-width clickable Card with 1 dp elevation. The untyped
 * invoke unboxes its arguments and forwards them to the typed one, which recomposes or skips
 * according to change flags. The click handler is stored in composition and rebuilt only when the
 * view model or the commune changes.
 */
package com.draroren.mamairie2026.ui.screens;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.CardKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.Dp;

import com.draroren.mamairie2026.viewmodel.MainViewModel;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.functions.Function4;

public final class ExplorerCommuneItemContent implements Function4 {
    /**
     * Each entry is cast to String, so a non-String element or an out-of-range index throws.
     */
    final List items;
    final MainViewModel viewModel;
    /**
     * This is only passed on to the card body, and this class never reads its value.
     */
    final State selectedTourDelegate;

    public ExplorerCommuneItemContent(List items, MainViewModel viewModel, State selectedTourDelegate) {
        this.items = items;
        this.viewModel = viewModel;
        this.selectedTourDelegate = selectedTourDelegate;
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        // Unboxing through Number accepts the boxed int arguments, and any other type throws
        // ClassCastException.
        invoke((LazyItemScope) p1, ((Number) p2).intValue(), (Composer) p3, ((Number) p4).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope itemScope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // When changed & 6 is zero, itemScope is compared through composer.changed: 4 marks it
        // changed and 2 unchanged. Index does the same under mask 0x30 with 32 and 16.
        if ((changed & 6) == 0) {
            dirty |= composer.changed(itemScope) ? 4 : 2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        // When shouldExecute says no, skipToGroupEnd keeps the earlier card instead of rebuilding
        // it.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            int itemDirty = dirty & 0xe;
            String commune = (String) items.get(index);
            composer.startReplaceGroup(204621907);
            ComposerKt.sourceInformation(composer,
                    "CN(commune)*300@16014L36,301@16109L38,302@16178L1402,297@15857L1723:ExplorerScreen.kt#p4rwjv");
            boolean communeHasResultats = viewModel.communeHasResultats(commune);
            Modifier modifier = SizeKt.fillMaxWidth(Modifier.Companion, 1f);
            // Remembered click handler, recreated when the view model or the commune changes
            ComposerKt.sourceInformationMarkerStart(composer, 1530627301, "CC(remember):ExplorerScreen.kt#9igjgp");
            // The | (not ||) makes both comparisons run on every pass. Since itemDirty keeps only
            // bits 0xe, itemDirty & 0x70 is 0 and 0 ^ 0x30 is 48 > 32, so
            // composer.changed(commune) is always called.
            boolean invalid = composer.changedInstance(viewModel)
                    | ((itemDirty & 0x70 ^ 0x30) > 32 && composer.changed(commune) || (itemDirty & 0x30) == 32);
            Object onClick = composer.rememberedValue();
            if (invalid || onClick == Composer.Companion.getEmpty()) {
                Object created = new ExplorerCommuneClick(viewModel, commune);
                composer.updateRememberedValue(created);
                onClick = created;
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // In the Card call below, the default mask 22 (2 + 4 + 16) lets shape, colors and
            // border take Card's defaults instead of the nulls passed.
            Modifier clickableModifier = ExplorerScreenKt.clickableCard(modifier,
                    (Function0) onClick);
            // cardElevation leaves five elevations defaulted, so only the 1 dp
            // resting elevation is set.
            CardKt.Card(clickableModifier, null, null,
                    ExplorerScreenKt.cardElevation(1f, composer, 6), null,
                    (Function3) ComposableLambdaKt.rememberComposableLambda(-487805681, true,
                    new ExplorerCommuneCardContent(commune, communeHasResultats,
                    selectedTourDelegate), composer, 54), composer, 196608, 22);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
    }
}
