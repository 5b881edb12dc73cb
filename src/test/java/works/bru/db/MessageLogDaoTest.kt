/*
 * Tests MessageLogDao against a named Room database that open builds before each test and close
 * shuts after it. row fills every MessageLog column from a few that vary, and seqs reduces results
 * to their seq numbers for order checks. The cases cover rows kept across close and reopen, seq
 * assignment and conflicts on insert, the cursor and paging queries that leave pending rows out,
 * date-filtered pending lookups, and lookups and deletes of absent rows.
 */
package works.bru.db

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MessageLogDaoTest {
  private lateinit var db: MessageLogDatabase
  private lateinit var dao: MessageLogDao

  @Before
  fun open() {
    // A named database, not an in-memory one, so rows survive the close and open in the first
    // test.
    db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), MessageLogDatabase::class.java, "messages.db").build()
    dao = db.messageLogDao()
  }

  @After
  fun close() = db.close()

  /**
   * seq 0 asks the database for a new seq; status defaults to sent and date to 100, and the body
   * embeds the seq passed here.
   */
  private fun row(seq: Long = 0, status: String = "sent", date: Long = 100, providerId: Long? = null, clientId: String? = null) =
    MessageLog(seq, providerId, clientId, 7, "+15550100", "text $seq", date, "out", status, null)

  private fun seqs(rows: List<MessageLog>) = rows.map { it.seq }

  @Test
  fun keepsMessagesAcrossReopenAndReadsThemBack() = runBlocking {
    // insertOne returns the new seq; the body stays text 0 because the row was built with seq 0,
    // and the expected row spells out every column so equality covers them all.
    val id = dao.insertOne(row(clientId = "c1", providerId = 5).copy(displayName = "Ann"))
    val stored = MessageLog(id, 5, "c1", 7, "+15550100", "text 0", 100, "out", "sent", "Ann")
    // Closing and reopening shows the row came back from the database file.
    close()
    open()
    assertEquals(stored, dao.bySeq(id))
    assertEquals(stored, dao.byClientId("c1"))
    assertEquals(listOf(stored), dao.since(0, 10))
    assertEquals(id, dao.headCursor())
    dao.deleteBySeq(id)
    assertNull(dao.bySeq(id))
  }

  @Test
  fun seqZeroGetsNewIdsAndAnExistingSeqGivesMinusOne() = runBlocking {
    // Zero seqs get 1 and 2 and an explicit 10 is kept; inserting seq 10 again returns -1 and
    // keeps the old body, so conflicts are ignored. New seqs continue from the highest: 11, then
    // 12.
    assertEquals(listOf(1L, 2L, 10L), dao.insertAll(listOf(row(), row(), row(seq = 10))))
    assertEquals(-1L, dao.insertOne(row(seq = 10).copy(body = "other")))
    assertEquals("text 10", dao.bySeq(10)!!.body)
    assertEquals(listOf(-1L, 11L), dao.insertAll(listOf(row(seq = 2), row())))
    assertEquals(12L, dao.insertOne(row()))
  }

  @Test
  fun headCursorAndSinceLeavePendingOutAndPageInSeqOrder() = runBlocking {
    // On an empty table there is no head cursor and paging gives an empty list.
    assertNull(dao.headCursor())
    assertEquals(emptyList<MessageLog>(), dao.since(0, 10))
    dao.insertAll(listOf(9L, 3L, 7L, 6L).map { row(seq = it) })
    dao.insertAll(listOf(row(seq = 4, status = "pending"), row(seq = 12, status = "pending")))
    // Pending rows 4 and 12 are left out, so the head is 9, the highest sent seq, not 12.
    assertEquals(9L, dao.headCursor())
    // since(after, limit) gives seqs strictly above after in ascending order, up to limit: after 5
    // gives 6 and 7, after 7 gives only 9, limit 0 gives nothing, and limit -1 means no limit in
    // SQLite, giving all four.
    assertEquals(listOf(6L, 7L), seqs(dao.since(5, 2)))
    assertEquals(listOf(9L), seqs(dao.since(7, 2)))
    assertEquals(emptyList<Long>(), seqs(dao.since(9, 2)))
    assertEquals(emptyList<Long>(), seqs(dao.since(0, 0)))
    assertEquals(listOf(3L, 6L, 7L, 9L), seqs(dao.since(0, -1)))
  }

  @Test
  fun pendingSinceTakesPendingRowsFromTheDateOnInSeqOrder() = runBlocking {
    dao.insertAll(
      listOf(
        row(seq = 1, status = "pending", date = 300), row(seq = 2, status = "pending", date = 199),
        row(seq = 3, status = "sent", date = 500), row(seq = 4, status = "pending", date = 200),
      ),
    )
    // Pending rows dated 200 or later: 1 (300) and 4 (200), in seq order; from 0 row 2 (199)
    // joins; no pending date reaches 301. Sent row 3 never counts.
    assertEquals(listOf(1L, 4L), seqs(dao.pendingSince(200)))
    assertEquals(listOf(1L, 2L, 4L), seqs(dao.pendingSince(0)))
    assertEquals(emptyList<Long>(), seqs(dao.pendingSince(301)))
  }

  @Test
  fun lookupsIngestedFlagAndDeletesOfAbsentRows() = runBlocking {
    // hasIngested stays false while every row has a null providerId and turns true once one row
    // has a providerId, even 0.
    assertFalse(dao.hasIngested())
    dao.insertAll(listOf(row(), row()))
    assertFalse(dao.hasIngested())
    assertNull(dao.bySeq(42))
    assertNull(dao.byClientId("c9"))
    // Deleting a seq that is not there changes nothing.
    dao.deleteBySeq(42)
    assertEquals(listOf(1L, 2L), seqs(dao.since(0, 10)))
    dao.insertOne(row(providerId = 0, clientId = "c9"))
    assertTrue(dao.hasIngested())
    // The third insert takes seq 3 after the first two.
    assertEquals(3L, dao.byClientId("c9")!!.seq)
  }
}
