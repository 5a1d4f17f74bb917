package com.draroren.mamairie2026.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Une réponse JSON de l'API mise en cache, indexée par l'URL complète de la requête.
 */
@Entity(tableName = "api_cache")
data class CacheEntity(
    @PrimaryKey val key: String,
    val json: String,
    val timestamp: Long
)
