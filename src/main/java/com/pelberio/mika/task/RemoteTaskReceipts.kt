/*
 * Keeps remote task requests in a SQLite table keyed by request id, so a retried request finds its
 * earlier receipt instead of starting a second task. Opening the store marks every row still
 * without a result as interrupted, then prunes. A receipt moves through insert, then claimStart,
 * which lets one runner take it, then finish, which writes its terminal state once. forget turns
 * the rows of a deleted conversation into tombstones that find and task report as GONE.
 */
package com.pelberio.mika.task

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.pelberio.mika.core.agent.FailKind
import com.pelberio.mika.core.agent.TaskState
import com.pelberio.mika.core.remote.RemoteSteer
import com.pelberio.mika.core.remote.RemoteTask
import com.pelberio.mika.core.remote.RemoteTaskError

/** Durable receipt store: an unfinished request must survive retries and a process death. */
class RemoteTaskReceipts(
    context: Context,
    name: String = "remote-tasks.db",
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val keep: Int = KEEP,
) : SQLiteOpenHelper(context, name, null, 1) {
    companion object {
        /**
         * Size of the newest-row window, counted by rowid over all rows; finished rows outside it
         * are pruned.
         */
        const val KEEP = 1000
        /**
         * Age limit in milliseconds, compared against each row's started value.
         */
        const val KEEP_MS = 2_592_000_000L
    }

    init {
        // Tasks left running by a previous process can never finish; mark them as interrupted.
        val interrupted = TaskState.Failed(
            "The phone process stopped before this task finished.", FailKind.Interrupted)
        // This runs in the constructor, so any row that has a goal but no result when the database
        // opens counts as abandoned.
        writableDatabase.execSQL(
            "UPDATE receipts SET result=? WHERE result IS NULL AND goal IS NOT NULL",
            arrayOf(RemoteTaskRecord.encode(interrupted)))
        prune(clock())
    }

    // The column order fixes the cursor indices that task and find read, 0 through 6.
    private val columns = "id, conversation, goal, started, result, steers, new_chat"

    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
        """CREATE TABLE receipts (
            id TEXT PRIMARY KEY NOT NULL, conversation TEXT, goal TEXT, started INTEGER NOT NULL,
            new_chat INTEGER NOT NULL, claimed INTEGER NOT NULL DEFAULT 0, result TEXT, steers TEXT)""")

    // Only schema version 1 exists, so any version change throws instead of migrating.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Nothing =
        error("Unknown remote task receipt schema $oldVersion -> $newVersion")

    /** Sweeps finished receipts and tombstones by age, then by count; live tasks are never swept. */
    private fun prune(now: Long) {
        // The subquery returns the rowid of the (keep+1)th newest row. With keep=2 and rowids 1..5
        // it returns 3, so finished rows 1..3 may go. Live rows still take places in that ranking.
        // With keep or fewer rows the subquery is NULL and only the age test can match.
        writableDatabase.execSQL(
            """DELETE FROM receipts WHERE (result IS NOT NULL OR goal IS NULL) AND
            (started < ? OR rowid <= (SELECT rowid FROM receipts ORDER BY rowid DESC LIMIT 1 OFFSET ?))""",
            arrayOf(now - KEEP_MS, keep))
    }

    private fun task(cursor: Cursor): RemoteTask {
        // A NULL goal marks a tombstone written by forget.
        if (cursor.isNull(2)) {
            throw RemoteTaskError.General(
                RemoteTaskError.Code.GONE, "This task's conversation was deleted.")
        }
        return RemoteTask(
            cursor.getString(0),
            cursor.getString(1),
            cursor.getString(2),
            cursor.getLong(3),
            cursor.getString(4)?.let { RemoteTaskRecord.decode(it) as TaskState },
            cursor.getString(5)?.let(RemoteTaskRecord::decodeSteers).orEmpty())
    }

    fun find(id: String, goal: String? = null, requestedChat: String? = null): RemoteTask? = readableDatabase
        .rawQuery("SELECT $columns FROM receipts WHERE id=?", arrayOf(id)).use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            val task = task(cursor)
            // When the row was inserted with newChat, its conversation was created for it, so a
            // matching retry must pass requestedChat = null.
            val originalChat = task.conversation.takeUnless { cursor.getInt(6) != 0 }
            // Without a goal the call is a plain lookup, and no conflict check is made.
            if (goal != null && (goal != task.goal || requestedChat != originalChat)) {
                throw RemoteTaskError.General(
                    RemoteTaskError.Code.CONFLICT, "This request_id was already used for a different task.")
            }
            task
        }

    /** Newest-first, tombstones excluded. */
    fun recent(limit: Int): List<RemoteTask> = readableDatabase.rawQuery(
        "SELECT $columns FROM receipts WHERE goal IS NOT NULL ORDER BY rowid DESC LIMIT ?",
        arrayOf(limit.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(task(cursor)) } }

    fun insert(task: RemoteTask, newChat: Boolean) {
        // id is the primary key, so inserting a reused request id throws.
        writableDatabase.insertOrThrow("receipts", null, ContentValues().apply {
            put("id", task.id)
            put("conversation", task.conversation)
            put("goal", task.goal)
            put("started", task.createdAtMs)
            put("new_chat", newChat)
        })
        prune(clock())
    }

    // Returns true for only one caller, because the first update sets claimed=1. Tombstones and
    // finished rows also return false.
    fun claimStart(id: String): Boolean = writableDatabase.update(
        "receipts", ContentValues().apply { put("claimed", 1) },
        "id=? AND goal IS NOT NULL AND result IS NULL AND claimed=0", arrayOf(id)) == 1

    fun finish(
        id: String, state: TaskState.Terminal, steers: List<RemoteSteer>, onlyUnclaimed: Boolean = false,
    ): Boolean {
        // onlyUnclaimed lets a caller finish only a task that no runner has claimed.
        val condition = "id=? AND goal IS NOT NULL AND result IS NULL" +
                if (onlyUnclaimed) " AND claimed=0" else ""
        return writableDatabase.update("receipts", ContentValues().apply {
            put("result", RemoteTaskRecord.encode(
                if (state is TaskState.Succeeded) {
                    // The sources of a Succeeded state are emptied before storing.
                    state.copy(sources = emptyList())
                } else {
                    state
                }))
            // An empty list leaves any stored steers as they are.
            if (steers.isNotEmpty()) put("steers", RemoteTaskRecord.encodeSteers(steers))
        }, condition, arrayOf(id)) == 1
    }

    /** Replaces the receipt with a tombstone rather than deleting it, so a late retry reports GONE. */
    fun forget(conversation: String) {
        // Resetting goal to NULL makes these rows prunable, since prune deletes tombstones like
        // finished rows.
        writableDatabase.execSQL(
            "UPDATE receipts SET conversation=NULL, goal=NULL, result=NULL, steers=NULL, claimed=0, new_chat=0 WHERE conversation=?",
            arrayOf(conversation))
    }
}
