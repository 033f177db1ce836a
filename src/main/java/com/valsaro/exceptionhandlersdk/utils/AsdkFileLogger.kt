/*
 * Writes log lines to a file in the external cache directory on one background thread. Callers
 * never write directly: appendString, flush, deleteLogFile and terminate each queue a LogTask on a
 * static queue. run() takes tasks in order and treats three fixed strings as commands; any other
 * message is written as a line. getTmoFileLogger creates the single instance and starts its
 * thread, and the queue, map and running flag are shared through the companion.
 */
package com.valsaro.exceptionhandlersdk.utils

import android.annotation.SuppressLint
import android.content.Context
import androidx.annotation.Keep
import com.valsaro.commonssdk.ntp.TimeManagerRepo
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import filelog.LogTask

@Keep
class AsdkFileLogger private constructor(context: Context, private val name: String) : Runnable {
    private var outFile: File? = null
    private var out: Writer? = null
    var isAddPrefix = true

    init {
        // openFile also sets outFile and out itself. If it fails, out stays null and every write
        // is skipped.
        outFile = openFile(context, name)
    }

    /**
     * Removing the entry from loggers stops the finally block in run from closing this writer a
     * second time.
     */
    private fun cleanUp() {
        try {
            out?.close()
            outFile = null
            loggers.remove(name)
        } catch (err: IOException) {
            AsdkLog.e("Clean-up issue(s): " + err.message)
        }
    }

    private fun delete() {
        try {
            out?.close()
            outFile?.let {
                if(it.delete()) {
                    AsdkLog.d("Deleted file: $name")
                } else {
                    AsdkLog.d("Failed to delete file: $name. File might not exist.")
                }
                // Deleting the file does not end logging: a new appending writer on the same path
                // creates the file again on the next write.
                out = BufferedWriter(FileWriter(it, true), 8192)
            }
        } catch (err: Exception) {
            AsdkLog.e("Deleting file issue(s): " + err.message)
        }
    }

    private fun flushFile() {
        out?.flush()
    }

    private fun openFile(context: Context, fileName: String): File? {
        try {
            outFile = File(context.externalCacheDir,fileName)
            // The writer is created whether the file is new or already exists, so existing logs
            // are appended to.
            val createResult = outFile?.createNewFile()
            if(createResult != null)
                out = BufferedWriter(FileWriter(outFile, true), 8192)
            AsdkLog.d("Log creation result: $createResult")
        } catch (err: IOException) {
            AsdkLog.e("Cannot create log file: ${err.localizedMessage}")
            return null
        }
        return outFile
    }

    /**
     * Queueing keeps writes in call order and moves file I/O onto the logger thread.
     */
    fun appendString(aString: String) {
        inputQueue.add(LogTask(this).apply {
            logger = this@AsdkFileLogger
            message = aString
        })
    }

    /**
     * Append string to file
     * @param line
     */
    fun appendStringToFile(line: String) {
        // Each line is flushed right away, so it reaches the file even if the process dies later.
        try {
            out?.let {
                if(isAddPrefix) {
                    val date = TimeManagerRepo.getCurrentTime()
                    // The time is read as epoch milliseconds by Date and gets a prefix like
                    // "yyyy-MM-dd HH:mm:ss:SSS " with the trailing space.
                    it.write(datePrefix.format(Date(date)) + line)
                } else
                    it.write(line)
                it.write("\n")
                it.flush()
            }
        } catch (e: IOException) {
            // The exception is printed, not rethrown, so that line is dropped and the loop keeps
            // going.
            e.printStackTrace()
        }
    }

    fun deleteLogFile() {
        inputQueue.add(LogTask(this).apply {
            logger = this@AsdkFileLogger
            message = DELETE_STR
        })
    }

    /**
     * Flush the file
     */
    fun flush() {
        inputQueue.add(LogTask(this).apply {
            logger = this@AsdkFileLogger
            message = FLUSH_STR
        })
    }

    override fun run() {
        // The thread takes the log file's name, so it can be told apart in thread dumps.
        Thread.currentThread().name = name
        running = true
        try {
            while (running) {
                try {
                    // take blocks until a task arrives; an interrupt is logged and the loop
                    // stops.
                    val task = inputQueue.take()
                    // A task with a null logger or null message is skipped. Each task runs on its
                    // own logger, not necessarily this one.
                    task.logger?.let { logger ->
                        task.message?.let { msg ->
                            when(msg) {
                                // The match is by string equality, so a logged line identical to
                                // one of these strings runs that command instead of being written.
                                TERMINATE_STR -> {
                                    logger.cleanUp()
                                    running = false
                                }
                                FLUSH_STR -> logger.flushFile()
                                DELETE_STR -> logger.delete()
                                else -> logger.appendStringToFile(msg)
                            }
                        }
                    }
                } catch (e: InterruptedException) {
                    AsdkLog.w(e)
                    running = false
                }
            }
        } finally {
            // Runs however the loop ends. It closes writers still in the map, which after a
            // terminate no longer holds the cleaned-up logger.
            try {
                // Close the open files...
                for (logger in loggers.values) {
                    logger.out?.let {
                        logger.out?.close()
                    }
                }
            } catch (e: IOException) {
                AsdkLog.e("Error closing file.")
            }
        }
    }

    /**
     * The queue is FIFO, so earlier tasks are handled before the loop stops. Tasks queued after
     * this one are never taken.
     */
    fun terminate() {
        inputQueue.add(LogTask(this).apply {
            logger = this@AsdkFileLogger
            message = TERMINATE_STR
        })
    }

    companion object {
        private val TERMINATE_STR = "com.valsaro.tmoagent" + "AsdkFileLogger" + ".Terminate"

        private val FLUSH_STR = "com.valsaro.tmoagent" + "AsdkFileLogger" + ".Flush"

        private val DELETE_STR = "com.valsaro.tmoagent" + "AsdkFileLogger" + ".Delete"

        @SuppressLint("SimpleDateFormat")
        private val datePrefix = SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS ", Locale.ENGLISH)

        /**
         * One queue is shared by every instance, and one thread drains it.
         */
        private val inputQueue = LinkedBlockingQueue<LogTask>()

        private var tmofileLogger: AsdkFileLogger? = null
        private var loggers: HashMap<String, AsdkFileLogger> = HashMap()
        private var running = false
        private var busCount = 0

        @JvmStatic
        @Throws(IllegalStateException::class)
        fun getTmoFileLogger(context: Context, fileName: String): AsdkFileLogger? {
            // The first call returns the new logger, and every later call returns null even though
            // a logger exists. The empty-name check runs only while no logger exists yet.
            if(null == tmofileLogger) {
                synchronized(AsdkFileLogger::class.java) {
                    if (fileName.isNullOrEmpty()) {
                        throw IllegalStateException("TmoFileLogger must have a valid context and fileName")
                    }
                    if (null == tmofileLogger) {
                        tmofileLogger = AsdkFileLogger(context, fileName).also {
                            // The map is replaced, so it holds only this logger.
                            loggers = HashMap()
                            loggers[fileName] = it
                            // Tasks can be queued right away; they wait until this thread starts
                            // taking them.
                            Thread(it).start()
                        }
                        return tmofileLogger
                    }
                }
            }
            return null
        }
    }
}
