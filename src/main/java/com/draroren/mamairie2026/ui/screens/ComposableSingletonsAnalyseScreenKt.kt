/*
 * Holds fixed pieces of Compose UI as stored lambda values, so callers can pass the same content
 * blocks to other composables. Each lambda takes no arguments and reads only the theme. Together
 * they provide a label, two centered placeholder panels and an icon-and-text row. The receiver
 * type of each lambda decides whether it fits a plain slot, a column slot or a row slot.
 */
package com.draroren.mamairie2026.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Because this is an object, each lambda below is created only once, when the object is first
 * used.
 */
internal object ComposableSingletonsAnalyseScreenKt {
  /**
   * Plain label with no receiver, so it can fill any no-argument composable slot.
   */
  internal val departementLabel: @Composable () -> Unit = {
    Text("Département")
  }

  /**
   * Centered prompt to pick a department; it fills the width and has 32 dp of padding on every
   * side.
   */
  internal val selectDepartementPrompt: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      val icon: ImageVector = Icons.Default.BarChart
      val iconModifier: Modifier = Modifier.size(48.dp)
      // An alpha of 0.5 mutes the 48 dp chart icon next to the bold heading.
      val tint: Color = MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)
      // With a null content description, screen readers do not describe this icon.
      Icon(icon, null, iconModifier, tint)
      Spacer(modifier = Modifier.height(12.dp))
      Text("Sélectionnez un département", fontWeight = FontWeight.Bold)
      Text("Statistiques de parité, participation et nuances", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
  }

  /**
   * The RowScope receiver places the 18 dp icon, a 6 dp gap and the text side by side in the
   * caller's row.
   */
  internal val firstRoundButtonContent: @Composable RowScope.() -> Unit = {
    val icon = Icons.Default.SwapHoriz
    val iconModifier = Modifier.size(18.dp)
    Icon(icon, null, iconModifier)
    Spacer(modifier = Modifier.width(6.dp))
    Text("Voir les données du 1er tour")
  }

  /**
   * Empty-result panel with the same layout as the prompt, but with a 40 dp icon and an 8 dp gap.
   */
  internal val noCandidaturePanel: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      val icon: ImageVector = Icons.Default.SearchOff
      val iconModifier: Modifier = Modifier.size(40.dp)
      // The tint comes from onSurfaceVariant rather than primary, so the icon matches the grey
      // message text below it.
      val tint: Color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
      Icon(icon, null, iconModifier, tint)
      Spacer(modifier = Modifier.height(8.dp))
      Text("Aucune candidature trouvée pour ce département.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
  }
}
