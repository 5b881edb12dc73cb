/*
 * Declares the queries on message_log that Room builds an implementation for. Rows are ordered and
 * paged by seq. headCursor and since leave out rows whose status is 'pending', and pendingSince
 * reads only those rows.
 */
package works.bru.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * The message log's queries. MessageLogDao_Impl implements them and documents each rule.
 */
@Dao
public interface MessageLogDao {
  /**
   * Returns one id per row in list order: the row's new seq, or -1 when IGNORE skipped that row on
   * a conflict.
   */
  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insertAll(rows: List<MessageLog>): List<Long>

  @Insert(onConflict = OnConflictStrategy.IGNORE)
  public suspend fun insertOne(row: MessageLog): Long

  /**
   * True once any row has a provider_id; rows that only ever got a client_id do not count.
   */
  @Query("SELECT EXISTS(SELECT 1 FROM message_log WHERE provider_id IS NOT NULL)")
  public suspend fun hasIngested(): Boolean

  /**
   * Null on an empty table or when every row is pending.
   */
  @Query("SELECT seq FROM message_log WHERE status != 'pending' ORDER BY seq DESC LIMIT 1")
  public suspend fun headCursor(): Long?

  @Query("SELECT * FROM message_log WHERE seq > :since AND status != 'pending' ORDER BY seq ASC LIMIT :limit")
  public suspend fun since(since: Long, limit: Int): List<MessageLog>

  /**
   * Null when no row has that seq.
   */
  @Query("SELECT * FROM message_log WHERE seq = :seq")
  public suspend fun bySeq(seq: Long): MessageLog?

  @Query("SELECT * FROM message_log WHERE client_id = :clientId LIMIT 1")
  public suspend fun byClientId(clientId: String): MessageLog?

  @Query("SELECT * FROM message_log WHERE status = 'pending' AND date >= :minDate ORDER BY seq ASC")
  public suspend fun pendingSince(minDate: Long): List<MessageLog>

  /**
   * Deleting a seq that is not present changes nothing and does not fail.
   */
  @Query("DELETE FROM message_log WHERE seq = :seq")
  public suspend fun deleteBySeq(seq: Long)
}
