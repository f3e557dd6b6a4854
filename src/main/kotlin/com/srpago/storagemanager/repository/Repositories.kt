/*
 * Keeps the SDK's account and reader rows in SQLite. All work runs on StorageHelper's single
 * background thread, which opens a fresh helper on the application context for each task and
 * closes it after, so tasks run in call order and a read sees every write queued before it. Writes
 * return without waiting; reads answer on the main thread, except isReaderInDB, which blocks its
 * caller.
 */
package com.srpago.storagemanager.repository

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import androidx.lifecycle.MutableLiveData
import com.srpago.sdkentities.reader.model.database.ReaderInfo
import com.srpago.sdkentities.services.model.database.AccountInfo
import java.util.concurrent.Executors

/** The SDK's database: the logged-in account and the paired reader, one row each. */
internal class StorageHelper(context: Context) : SQLiteOpenHelper(context, "srpago_sdk.db", null, 1) {
    /**
     * Runs when the database file is first created; neither table has a key, so one row per table
     * holds only because the repositories delete before each insert.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE account (token TEXT, expiration_date TEXT, mail TEXT, phone TEXT, username TEXT, operator_name TEXT, operator_mail TEXT, is_operator INTEGER)")
        db.execSQL("CREATE TABLE reader (type TEXT, mac TEXT, extras TEXT, battery TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        /** All database work, one task at a time in call order. */
        private val executor = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())

        /**
         * Returns the task's Future: the write methods drop it and return at once, while get()
         * waits for this and every earlier task and rethrows a failure inside an
         * ExecutionException.
         */
        fun <T> execute(context: Context, work: (SQLiteDatabase) -> T) =
            executor.submit<T> { StorageHelper(context.applicationContext).use { work(it.writableDatabase) } }

        /** Runs [work] in turn and hands its result to [result] on the main thread. */
        fun <T> query(context: Context, work: (SQLiteDatabase) -> T, result: (T) -> Unit) {
            // Uses the same queue, so the read waits for earlier writes; the value is posted to
            // the main looper, and if work throws, result is never called.
            executor.execute {
                val value = StorageHelper(context.applicationContext).use { work(it.writableDatabase) }
                main.post { result(value) }
            }
        }
    }
}

class AccountRepository {
    companion object {
        /**
         * Delete and insert run in one task, so the table holds only this account afterwards.
         */
        fun insertAccountInfo(context: Context, info: AccountInfo) {
            StorageHelper.execute(context) { db ->
                db.delete("account", null, null)
                db.insert("account", null, ContentValues().apply {
                    put("token", info.token)
                    put("expiration_date", info.expirationDate)
                    put("mail", info.mail)
                    put("phone", info.phone)
                    put("username", info.username)
                    put("operator_name", info.operatorName)
                    put("operator_mail", info.operatorMail)
                    put("is_operator", info.isOperator)
                })
            }
        }

        /** Gives (token, expirationDate) of the stored account, or null when there is none. */
        fun getBearerTokenAndExpiration(context: Context, consumer: Consumer<Pair<String, String>?>) {
            // Queued after any earlier insertAccountInfo, so it sees that account; with an empty
            // table the consumer gets null.
            StorageHelper.query(context, { db ->
                db.rawQuery("SELECT token, expiration_date FROM account", null).use {
                    if (it.moveToFirst()) Pair(it.getString(0), it.getString(1)) else null
                }
            }) { consumer.accept(it) }
        }
    }
}

/** One paired reader at a time. */
class ReaderRepository {
    companion object {
        /**
         * Shared by all callers; getReaderInfo(context) sets it on the main thread, and it keeps
         * the last read.
         */
        val getReaderInfoLiveData = MutableLiveData<ReaderInfo>()

        /**
         * Puts all four fields, nulls included, so an update with it overwrites every column.
         */
        private fun values(info: ReaderInfo) = ContentValues().apply {
            put("type", info.type)
            put("mac", info.mac)
            put("extras", info.extras)
            put("battery", info.battery)
        }

        fun insertReaderInfo(context: Context, info: ReaderInfo) {
            StorageHelper.execute(context) { db ->
                db.delete("reader", null, null)
                db.insert("reader", null, values(info))
            }
        }

        fun updateReaderInfo(context: Context, info: ReaderInfo) {
            // Rewrites every column of the stored row; with no row stored it changes nothing and
            // adds none.
            StorageHelper.execute(context) { db -> db.update("reader", values(info), null, null) }
        }

        fun updateReaderBattery(context: Context, percent: String) {
            // Changes only the battery column; a no-op when no reader is stored.
            StorageHelper.execute(context) { db -> db.update("reader", ContentValues().apply { put("battery", percent) }, null, null) }
        }

        fun deleteReaders(context: Context) {
            StorageHelper.execute(context) { db -> db.delete("reader", null, null) }
        }

        /** Answers after the writes queued before it. */
        fun isReaderInDB(context: Context): Boolean =
            StorageHelper.execute(context) { db -> db.rawQuery("SELECT 1 FROM reader", null).use { it.count > 0 } }.get()

        /**
         * Used by both getReaderInfo overloads: the first row, columns in constructor order, or
         * null for an empty table.
         */
        private fun read(db: SQLiteDatabase) = db.rawQuery("SELECT type, mac, extras, battery FROM reader", null).use {
            if (it.moveToFirst()) ReaderInfo(it.getString(0), it.getString(1), it.getString(2), it.getString(3)) else null
        }

        fun getReaderInfo(context: Context) {
            StorageHelper.query(context, ::read) { getReaderInfoLiveData.value = it }
        }

        fun getReaderInfo(context: Context, consumer: Consumer<ReaderInfo?>) {
            StorageHelper.query(context, ::read) { consumer.accept(it) }
        }
    }
}
