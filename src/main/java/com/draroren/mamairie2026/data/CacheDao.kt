package com.draroren.mamairie2026.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CacheDao {
    @Query("SELECT * FROM api_cache WHERE `key` = :key")
    fun get(key: String): CacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(entity: CacheEntity)

    @Query("SELECT COUNT(*) FROM api_cache")
    fun count(): Int

    /** Garde les [max] entrées les plus récentes et supprime les autres. */
    @Query("DELETE FROM api_cache WHERE `key` NOT IN (SELECT `key` FROM api_cache ORDER BY timestamp DESC LIMIT :max)")
    fun trimOldest(max: Int)

    @Query("DELETE FROM api_cache")
    fun clearAll()
}
