/*
 * Stores and reads rows of the message_log table through Room's connection API, mapping each row
 * to and from MessageLog. Writes go through one insert adapter that turns MessageLog fields into
 * bound parameters. Reads prepare a statement, bind their arguments, look up column positions by
 * name and build MessageLog objects in a fixed constructor order. Rows whose status is 'pending'
 * are kept apart: since and headCursor skip them, while pendingSince returns only them. Every
 * method runs inside performSuspending on the held database, with writes in a transaction and
 * reads marked read-only, and every prepared statement is closed in a finally block.
 */
package works.bru.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements MessageLogDao over one RoomDatabase; it holds no state besides the database and the
 * insert adapter built once in init.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
@SuppressWarnings("all")
public class MessageLogDao_Impl(
  __db: RoomDatabase,
) : MessageLogDao {
  /**
   * Handle that every method passes to performSuspending to get a connection for its statement.
   */
  private val __db: RoomDatabase

  /**
   * Built once and shared by insertAll and insertOne, so both use the same INSERT OR IGNORE
   * statement and the same binding order.
   */
  private val __insertAdapterOfMessageLog: EntityInsertAdapter<MessageLog>
  init {
    this.__db = __db
    this.__insertAdapterOfMessageLog = object : EntityInsertAdapter<MessageLog>() {
      // A seq of 0 is turned into NULL so SQLite assigns a new row id.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `message_log` (`seq`,`provider_id`,`client_id`,`thread_id`,`address`,`body`,`date`,`direction`,`status`,`display_name`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Binds parameters in the same order as the column list in createQuery: 1 is seq, 2
      // provider_id, 3 client_id and so on up to 10 display_name. Reordering one side without the
      // other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: MessageLog) {
        // seq is bound as it stands, even when it is 0; the nullif in the SQL handles that case. A
        // nonzero seq is stored as given, and a row that breaks a table constraint is skipped
        // instead of raising an error.
        statement.bindLong(1, entity.seq)
        val _tmpProviderId: Long? = entity.providerId
        // Nullable fields get an explicit NULL bind, because bindLong and bindText take only
        // non-null values.
        if (_tmpProviderId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpProviderId)
        }
        val _tmpClientId: String? = entity.clientId
        if (_tmpClientId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpClientId)
        }
        // threadId, address, body, date, direction and status are non-null in MessageLog and are
        // bound without a null check.
        statement.bindLong(4, entity.threadId)
        statement.bindText(5, entity.address)
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.date)
        statement.bindText(8, entity.direction)
        statement.bindText(9, entity.status)
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDisplayName)
        }
      }
    }
  }

  /**
   * Inserts the whole list inside one transaction and returns one Long per input row, in input
   * order. An empty list inserts nothing and gives an empty result. A row skipped by OR IGNORE
   * adds nothing to the table.
   */
  public override suspend fun insertAll(rows: List<MessageLog>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfMessageLog.insertAndReturnIdsList(_connection, rows)
    _result
  }

  /**
   * Single-row form of insertAll, run in its own transaction; the returned Long is the row id the
   * adapter reports for this insert.
   */
  public override suspend fun insertOne(row: MessageLog): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMessageLog.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * True once at least one row has a non-null provider_id; rows inserted with providerId null do
   * not count. For example, a table holding only rows with a null provider_id gives false.
   */
  public override suspend fun hasIngested(): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM message_log WHERE provider_id IS NOT NULL)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Boolean
        // EXISTS yields one row holding 0 or 1, so the value read decides the result; the else
        // branch only covers a step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the highest seq among non-pending rows, or null when no such row exists, including on
   * an empty table. For example, seq 3 'sent', 5 'sent' and 7 'pending' give 5. This matches the
   * largest seq that since can ever return.
   */
  public override suspend fun headCursor(): Long? {
    val _sql: String = "SELECT seq FROM message_log WHERE status != 'pending' ORDER BY seq DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pages forward through non-pending rows, returning up to limit rows whose seq is strictly
   * greater than since, in ascending seq order. Passing the last returned seq as the next since
   * continues without repeats. For example, non-pending seqs 2, 4, 6 and 8 give 4 and 6 for
   * since(3, 2), then 8 for since(6, 2). A limit of 0 returns an empty list, and SQLite treats a
   * negative LIMIT as no upper bound.
   */
  public override suspend fun since(since: Long, limit: Int): List<MessageLog> {
    val _sql: String = "SELECT * FROM message_log WHERE seq > ? AND status != 'pending' ORDER BY seq ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name because SELECT * returns them in the table's own order;
        // getColumnIndexOrThrow throws at once if a column is absent.
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "provider_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MutableList<MessageLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageLog
          val _tmpSeq: Long
          // Nullable columns are checked with isNull before reading, so a stored NULL becomes a
          // Kotlin null rather than 0 or an empty value.
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpProviderId: Long?
          if (_stmt.isNull(_columnIndexOfProviderId)) {
            _tmpProviderId = null
          } else {
            _tmpProviderId = _stmt.getLong(_columnIndexOfProviderId)
          }
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpThreadId: Long
          _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          // The constructor arguments are positional and must follow MessageLog's parameter order,
          // from seq through displayName.
          _item = MessageLog(_tmpSeq,_tmpProviderId,_tmpClientId,_tmpThreadId,_tmpAddress,_tmpBody,_tmpDate,_tmpDirection,_tmpStatus,_tmpDisplayName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single row by seq and returns null if none matches; step is called once, so only
   * the first matching row is read.
   */
  public override suspend fun bySeq(seq: Long): MessageLog? {
    val _sql: String = "SELECT * FROM message_log WHERE seq = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "provider_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MessageLog?
        if (_stmt.step()) {
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpProviderId: Long?
          if (_stmt.isNull(_columnIndexOfProviderId)) {
            _tmpProviderId = null
          } else {
            _tmpProviderId = _stmt.getLong(_columnIndexOfProviderId)
          }
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpThreadId: Long
          _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          _result = MessageLog(_tmpSeq,_tmpProviderId,_tmpClientId,_tmpThreadId,_tmpAddress,_tmpBody,_tmpDate,_tmpDirection,_tmpStatus,_tmpDisplayName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a row by client_id. A row with a NULL client_id never matches, because equality with
   * NULL is not true in SQL. If several rows share the id, LIMIT 1 without ORDER BY returns one of
   * them with no set order.
   */
  public override suspend fun byClientId(clientId: String): MessageLog? {
    val _sql: String = "SELECT * FROM message_log WHERE client_id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, clientId)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "provider_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MessageLog?
        if (_stmt.step()) {
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpProviderId: Long?
          if (_stmt.isNull(_columnIndexOfProviderId)) {
            _tmpProviderId = null
          } else {
            _tmpProviderId = _stmt.getLong(_columnIndexOfProviderId)
          }
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpThreadId: Long
          _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          _result = MessageLog(_tmpSeq,_tmpProviderId,_tmpClientId,_tmpThreadId,_tmpAddress,_tmpBody,_tmpDate,_tmpDirection,_tmpStatus,_tmpDisplayName)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every pending row whose date is at or after minDate, ordered by seq, with no row
   * limit. For example, pending rows dated 100, 200 and 300 with minDate 200 give the rows dated
   * 200 and 300. Non-pending rows are never included, whatever their date.
   */
  public override suspend fun pendingSince(minDate: Long): List<MessageLog> {
    val _sql: String = "SELECT * FROM message_log WHERE status = 'pending' AND date >= ? ORDER BY seq ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minDate)
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfProviderId: Int = getColumnIndexOrThrow(_stmt, "provider_id")
        val _columnIndexOfClientId: Int = getColumnIndexOrThrow(_stmt, "client_id")
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfDirection: Int = getColumnIndexOrThrow(_stmt, "direction")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "display_name")
        val _result: MutableList<MessageLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: MessageLog
          val _tmpSeq: Long
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq)
          val _tmpProviderId: Long?
          if (_stmt.isNull(_columnIndexOfProviderId)) {
            _tmpProviderId = null
          } else {
            _tmpProviderId = _stmt.getLong(_columnIndexOfProviderId)
          }
          val _tmpClientId: String?
          if (_stmt.isNull(_columnIndexOfClientId)) {
            _tmpClientId = null
          } else {
            _tmpClientId = _stmt.getText(_columnIndexOfClientId)
          }
          val _tmpThreadId: Long
          _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpDirection: String
          _tmpDirection = _stmt.getText(_columnIndexOfDirection)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          _item = MessageLog(_tmpSeq,_tmpProviderId,_tmpClientId,_tmpThreadId,_tmpAddress,_tmpBody,_tmpDate,_tmpDirection,_tmpStatus,_tmpDisplayName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given seq inside a transaction. A seq with no matching row changes
   * nothing and raises no error, and the caller is not told how many rows were removed.
   */
  public override suspend fun deleteBySeq(seq: Long): Unit {
    val _sql: String = "DELETE FROM message_log WHERE seq = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, seq)
        // A single step runs the DELETE; its Boolean result is not used, since a DELETE returns no
        // rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns no type converters, because every MessageLog field binds directly as a Long or a
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
