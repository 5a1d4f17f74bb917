/*
 * Holds fixed French labels, icons and help text as composable lambda values, each created once
 * with the object and reused wherever it is passed as a content slot. None takes parameters or
 * reads state; they depend only on the MaterialTheme in effect where they are invoked. Two use a
 * RowScope receiver and one a ColumnScope receiver, so they can only be passed to slots that
 * supply that scope. The rest are plain no-receiver slots for labels, titles, placeholders and a
 * legend dialog body.
 */
package com.draroren.mamairie2026.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Static composable lambdas shared by ResultatsScreen.
internal object ComposableSingletonsResultatsScreenKt {
  /**
   * Sets no style or colour, so the text takes whatever defaults the enclosing slot provides.
   */
  internal val departementLabel: @Composable () -> Unit = {
          Text(
              text = "Département",
              )
      }

  /**
   * The ColumnScope receiver means this can only be passed to a slot that supplies a ColumnScope.
   * The row pads 12dp on every side and centres the icon and sentence vertically.
   */
  internal val t2ResultsInfo: @Composable ColumnScope.() -> Unit = {
          Row(
              modifier = Modifier.padding(12.dp),
              verticalAlignment = Alignment.CenterVertically,
              ) {
                  // A null content description marks the icon as decorative for screen readers,
                  // since the sentence beside it carries the meaning.
                  Icon(
                      imageVector = Icons
                          .Filled.Info,
                      contentDescription = null,
                      modifier =
                      Modifier.size(18.dp),
                      tint =
                      MaterialTheme
                          .colorScheme.primary,
                      )

                  // Gives an 8dp gap between the 18dp icon and the text.
                  Spacer(modifier = Modifier.width(8.dp))

                  // The colour is onPrimaryContainer, which the Material scheme pairs with a
                  // primaryContainer surface, so legibility depends on the background the caller
                  // supplies.
                  Text(
                      text =
                      "Les communes marquées ✅ ont des résultats T2 disponibles.",
                      color =
                      MaterialTheme
                          .colorScheme.onPrimaryContainer,
                      style = MaterialTheme
                          .typography.bodySmall,
                      )
              }
      }

  internal val communeLabel: @Composable () -> Unit = {
          Text(
              text = "Commune",
              )
      }

  internal val loadingCommunesText: @Composable () -> Unit = {
          Text(
              text = "Chargement des communes…",
              )
      }

  internal val loadingMenuItemText: @Composable () -> Unit = {
          Text(
              text = "… chargement en cours",
              )
      }

  /**
   * Unlike the info icon in t2ResultsInfo, this one has a content description, so screen readers
   * announce it when it stands alone without text.
   */
  internal val legendIcon: @Composable () -> Unit = {
          Icon(
              imageVector = Icons
                  .Filled.Info,
              contentDescription =
              "Légende CM / CC",
              modifier =
              Modifier.size(18.dp),
              tint =
              MaterialTheme
                  .colorScheme.onSurfaceVariant,
              )
      }

  /**
   * The RowScope receiver means this can only be passed to a slot that supplies a RowScope. The
   * icon has no description, so the "Réessayer" text is what accessibility reads. A 6dp spacer
   * separates icon and label.
   */
  internal val retryButtonContent: @Composable RowScope.() -> Unit = {
          Icon(
              imageVector = Icons
                  .Default.Refresh,
              contentDescription = null,
              modifier =
              Modifier.size(18.dp),
              )

          Spacer(modifier = Modifier.width(6.dp))

          Text(
              text = "Réessayer",
              )
      }

  /**
   * White bold text with 6dp horizontal and 1dp vertical padding. This lambda draws no background,
   * so the caller must supply a contrasting one.
   */
  internal val eluBadgeText: @Composable () -> Unit = {
          Text(
              text = "ÉLU",
              color = Color.White,
              style = MaterialTheme.typography.labelSmall,
              fontWeight = FontWeight.Bold,
              modifier =
              Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
              )
      }

  /**
   * Needs a RowScope like retryButtonContent, but holds only text.
   */
  internal val closeButtonContent: @Composable RowScope.() -> Unit = {
          Text(
              text = "Fermer",
              )
      }

  /**
   * Bold title text, with no other style set here.
   */
  internal val legendTitle: @Composable () -> Unit = {
          Text(
              text = "Légende",
              fontWeight = FontWeight.Bold,
              )
      }

  /**
   * Stacks two heading-and-description pairs in one Column, with headings in bodyLarge SemiBold
   * and descriptions in bodyMedium onSurfaceVariant.
   */
  internal val legendText: @Composable () -> Unit = {
          Column {
                  Text(
                      text =
                      "CM — Conseil Municipal",
                      style =
                      MaterialTheme.typography
                          .bodyLarge,
                      fontWeight =
                      FontWeight.SemiBold,
                      )

                  Text(
                      text =
                      "Sièges attribués au conseil municipal de la commune. Cela correspond à la majorité municipale élue.",
                      style =
                      MaterialTheme.typography
                          .bodyMedium,
                      color =
                      MaterialTheme
                          .colorScheme.onSurfaceVariant,
                      )

                  // This 16dp gap is the only separation between the CM block and the CC block.
                  // Without it, the CC heading would sit directly under the CM description.
                  Spacer(modifier = Modifier.height(16.dp))

                  Text(
                      text =
                      "CC — Conseil Communautaire",
                      style =
                      MaterialTheme.typography
                          .bodyLarge,
                      fontWeight =
                      FontWeight.SemiBold,
                      )

                  Text(
                      text =
                      "Sièges attribués au conseil de la communauté de communes, d'agglomération ou de la métropole (intercommunalité).",
                      style =
                      MaterialTheme.typography
                          .bodyMedium,
                      color =
                      MaterialTheme
                          .colorScheme.onSurfaceVariant,
                      )
              }
      }
}
