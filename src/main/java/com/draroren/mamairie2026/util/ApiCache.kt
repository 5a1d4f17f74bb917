package com.draroren.mamairie2026.util

import com.draroren.mamairie2026.data.AppDatabase
import com.draroren.mamairie2026.data.CacheEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiCache(database: AppDatabase) {

    private val dao = database.cacheDao()

    /** Récupère une réponse en cache, retourne null si absente */
    suspend fun get(key: String): String? = withContext(Dispatchers.IO) {
        dao.get(key)?.json
    }

    /** Stocke une réponse et nettoie les vieilles entrées si besoin */
    suspend fun put(key: String, json: String): Unit = withContext(Dispatchers.IO) {
        // Each write stamps the entry with the current time in milliseconds.
        dao.put(CacheEntity(key, json, System.currentTimeMillis()))
        // Nettoyage : garde max 500 entrées
        if (dao.count() > MAX_ENTRIES) {
            dao.trimOldest(MAX_ENTRIES)
        }
    }

    /** Vide tout le cache */
    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        dao.clearAll()
    }

    companion object {
        const val MAX_ENTRIES = 500
    }
}
