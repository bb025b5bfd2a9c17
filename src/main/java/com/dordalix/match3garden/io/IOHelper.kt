/*
 * Keeps small text files in the app's private files directory, mainly JSON data, and reads,
 * overwrites or empties them through Sentry-instrumented streams. Every public method first calls
 * checkSaveFileExists, which creates a missing file holding "{}", so a first read yields an empty
 * JSON object. The writer and reader fields are shared by all calls and replaced on each one, and
 * the use blocks close them. IOExceptions while creating, writing or clearing are logged at debug
 * level and reported as false.
 */
package com.dordalix.match3garden.io

import android.content.Context
import android.util.Log
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileWriter
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.text.Charsets
import org.json.JSONObject

object IOHelper {

    private const val DEBUG_TAG = "IOHelper"

    private lateinit var fileWriter: SentryFileWriter
    private lateinit var bufferedWriter: BufferedWriter
    private var bufferedReader: BufferedReader? = null

    /**
     * Returns the whole file decoded as UTF-8, or "" when the file was missing and could not be
     * created; a file that was just created reads back as "{}".
     */
    fun readDataFromFile(cxt: Context, fileName: String): String {
        if (!checkSaveFileExists(cxt, fileName)) return ""
        val localFile = File(cxt.filesDir, fileName)
        bufferedReader = InputStreamReader(
            SentryFileInputStream.Factory.create(FileInputStream(localFile), localFile),
            Charsets.UTF_8
        ).buffered()

        val mutableStringBuilder = StringBuilder()
        // use closes the reader once readText has drained it, even if reading throws.
        bufferedReader.use { reader -> mutableStringBuilder.append(reader?.readText()) }

        return mutableStringBuilder.toString()
    }

    /**
     * Replaces the file's contents with json.toString() rather than appending, because the writer
     * opens the file without append; returns false if the file could not be created or the write
     * threw.
     */
    fun writeJsonToFile(cxt: Context, fileName: String, json: JSONObject): Boolean {
        if (!checkSaveFileExists(cxt, fileName)) return false
        var result: Boolean
        try {
            val localFile = File(cxt.filesDir, fileName).absoluteFile
            fileWriter = SentryFileWriter(localFile)
            bufferedWriter = BufferedWriter(fileWriter)
            bufferedWriter.use { it.write(json.toString()) }
            result = true
        } catch (e: IOException) {
            logIOErrors(e, "Failed to save $json to file.")
            e.printStackTrace()
            result = false
        }
        return result
    }

    /**
     * Opening the writer truncates the file to zero bytes and nothing is written, so the file is
     * left empty, not "{}". Later reads then return "", because checkSaveFileExists only seeds
     * files that are missing.
     */
    fun clearFileData(cxt: Context, fileName: String): Boolean {
        if (!checkSaveFileExists(cxt, fileName)) return false
        var result: Boolean
        try {
            val localFile = File(cxt.filesDir, fileName).absoluteFile
            fileWriter = SentryFileWriter(localFile)
            bufferedWriter = BufferedWriter(fileWriter)
            bufferedWriter.flush()
            bufferedWriter.close()
            result = true
        } catch (e: IOException) {
            logIOErrors(e, "Failed clear the file data.")
            e.printStackTrace()
            result = false
        }
        return result
    }

    /**
     * Returns true when the file already exists or was created and seeded with "{}", and false
     * only if that creation threw. An existing file, even an empty one, is left untouched.
     */
    private fun checkSaveFileExists(cxt: Context, fileName: String): Boolean {
        var result = true
        val localFile = File(cxt.filesDir, fileName)
        if (!localFile.exists()) {
            try {
                localFile.createNewFile()
                fileWriter = SentryFileWriter(localFile.absoluteFile)
                bufferedWriter = BufferedWriter(fileWriter)
                bufferedWriter.use { it.write("{}") }
            } catch (e: IOException) {
                logIOErrors(e, "Failed to create empty $fileName file.")
                e.printStackTrace()
                result = false
            }
        }
        return result
    }

    private fun logIOErrors(e: IOException, msg: String) {
        Log.d(DEBUG_TAG, msg)
        Log.d(DEBUG_TAG, "Cause: ${e.cause}")
        Log.d(DEBUG_TAG, "Msg: ${e.message}")
    }
}
