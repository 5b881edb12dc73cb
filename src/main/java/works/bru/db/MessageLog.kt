package works.bru.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of `message_log`. A seq of 0 asks SQLite for a new one on insert; nullable fields are
 * stored as SQL NULL.
 */
@Entity(tableName = "message_log")
public data class MessageLog(
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = "seq")
  public val seq: Long,
  @ColumnInfo(name = "provider_id")
  public val providerId: Long?,
  @ColumnInfo(name = "client_id")
  public val clientId: String?,
  @ColumnInfo(name = "thread_id")
  public val threadId: Long,
  @ColumnInfo(name = "address")
  public val address: String,
  @ColumnInfo(name = "body")
  public val body: String,
  @ColumnInfo(name = "date")
  public val date: Long,
  @ColumnInfo(name = "direction")
  public val direction: String,
  @ColumnInfo(name = "status")
  public val status: String,
  @ColumnInfo(name = "display_name")
  public val displayName: String?,
)
