package works.bru.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The message log's database. `Room.databaseBuilder` finds MessageLogDatabase_Impl by name.
 */
@Database(entities = [MessageLog::class], version = 1)
public abstract class MessageLogDatabase : RoomDatabase() {
  public abstract fun messageLogDao(): MessageLogDao
}
