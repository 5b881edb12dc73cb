/*
 * Implements MessageLogDatabase for Room with one table, message_log, at version 1. Room first
 * gets the open delegate. On a new file it creates the table. On every open it checks the file's
 * columns against the expected layout and registers the invalidation tracker. The DAO is made once
 * and shared. The database declares no type converters beyond the DAO's own, no auto migrations
 * and no FTS or view tables.
 */
package works.bru.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@SuppressWarnings("all")
public class MessageLogDatabase_Impl : MessageLogDatabase() {
  // Made on first use and kept, so every caller shares one DAO.
  private val _messageLogDao: Lazy<MessageLogDao> = lazy {
    MessageLogDao_Impl(this)
  }

  /**
   * Room calls this delegate while it opens the file. createAllTables runs on a new file,
   * onValidateSchema runs on an existing one, and onOpen runs after either.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The identity hash is the MD5 of the CREATE TABLE below; Room stores it in room_master_table
    // and refuses to open a file whose stored hash differs while the version is the same.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "7cae0cac36a08fc0fa4601a72b34a3ca", "7cae0cac36a08fc0fa4601a72b34a3ca") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and nullability follow what MessageLogDao_Impl binds and reads: Long is
        // INTEGER, String is TEXT, and only the nullable fields may hold NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_log` (`seq` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `provider_id` INTEGER, `client_id` TEXT, `thread_id` INTEGER NOT NULL, `address` TEXT NOT NULL, `body` TEXT NOT NULL, `date` INTEGER NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `display_name` TEXT)")
      }

      // IF EXISTS lets this run on a file that never got the table.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `message_log`")
      }

      // No seed rows or extra setup follow table creation.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // This has to run on each open so that writes to message_log reach the invalidation tracker
      // built in createInvalidationTracker.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes Room's FTS sync triggers; this database declares no
      // FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo and compares it with the live table. On a mismatch the
      // result carries both layouts, and Room refuses to open the file.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMessageLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are the name, SQL type, NOT NULL flag, position in the primary key (1 for
        // the single key column, 0 for the rest), default value and source.
        _columnsMessageLog.put("seq", TableInfo.Column("seq", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // NOT NULL is false here, matching providerId being Long? in MessageLog. A NOT NULL column
        // in the file would fail the comparison.
        _columnsMessageLog.put("provider_id", TableInfo.Column("provider_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("client_id", TableInfo.Column("client_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("thread_id", TableInfo.Column("thread_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("address", TableInfo.Column("address", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("direction", TableInfo.Column("direction", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessageLog.put("display_name", TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty. An extra index or foreign key on the file's table makes the
        // comparison fail.
        val _foreignKeysMessageLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessageLog: TableInfo = TableInfo("message_log", _columnsMessageLog, _foreignKeysMessageLog, _indicesMessageLog)
        // Reads the columns, keys and indices of message_log as they exist in the opened file.
        val _existingMessageLog: TableInfo = read(connection, "message_log")
        if (!_infoMessageLog.equals(_existingMessageLog)) {
          return RoomOpenDelegate.ValidationResult(false, "message_log(works.bru.db.MessageLog).\n Expected:\n" + _infoMessageLog + "\n Found:\n" + _existingMessageLog)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Only message_log is tracked; the empty maps mean no FTS shadow tables or views map onto it.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "message_log")
  }

  /**
   * The false argument says the schema has no foreign keys. The call deletes every row of
   * message_log but keeps the table.
   */
  public override fun clearAllTables() {
    super.performClear(false, "message_log")
  }

  /**
   * Room checks this map against the converters given to the builder; the DAO's list comes from
   * MessageLogDao_Impl.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(MessageLogDao::class, MessageLogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both auto-migration lists are empty, so moving past version 1 depends on migrations supplied
   * to the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same MessageLogDao_Impl from the lazy field.
   */
  public override fun messageLogDao(): MessageLogDao = _messageLogDao.value
}
