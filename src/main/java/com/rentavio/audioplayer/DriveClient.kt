package com.rentavio.audioplayer

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Drive for the page, over Google's OAuth 2.0 and Drive v3 REST endpoints: sign-in with the
 * installed-app flow (consent in the browser, redirect to a loopback port, PKCE), browsing folders,
 * downloading audio into the library, and one sync file in the Drive app-data folder.
 *
 * The client id and tokens live in SharedPreferences. Every member blocks; callers use a worker thread.
 */
class DriveClient private constructor(private val context: Context) {

    companion object {
        private const val AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth"
        private const val TOKEN_URL = "https://oauth2.googleapis.com/token"
        private const val REVOKE_URL = "https://oauth2.googleapis.com/revoke"
        private const val FILES_URL = "https://www.googleapis.com/drive/v3/files"
        private const val UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files"
        private const val SCOPES =
            "https://www.googleapis.com/auth/drive.readonly https://www.googleapis.com/auth/drive.appdata"
        private const val FOLDER_MIME = "application/vnd.google-apps.folder"
        private const val SYNC_NAME = "jw-audio-sync.json"
        private const val GROUP = "Google Drive"
        private const val SIGN_IN_WAIT_MS = 5 * 60_000L
        private val DRIVE_ID = Regex("[A-Za-z0-9_-]+")

        // All state is in the preferences, so a fresh client per call is enough.
        fun get(context: Context) = DriveClient(context.applicationContext)
    }

    private class Refused(val code: Int, message: String) : Exception(message)

    private val prefs = context.getSharedPreferences("drive", Context.MODE_PRIVATE)
    private val clientId: String get() = prefs.getString("clientId", null) ?: BuildConfig.GOOGLE_CLIENT_ID
    // The built-in secret belongs to the built-in client only.
    private val clientSecret: String
        get() = if (clientId == BuildConfig.GOOGLE_CLIENT_ID) BuildConfig.GOOGLE_CLIENT_SECRET else ""

    /** An empty id goes back to the built-in one. Tokens belong to their client, so a change signs out. */
    fun setClientId(id: String): JSONObject {
        val next = id.trim().ifEmpty { BuildConfig.GOOGLE_CLIENT_ID }
        if (next != clientId) {
            val edit = prefs.edit().clear()
            if (next != BuildConfig.GOOGLE_CLIENT_ID) edit.putString("clientId", next)
            edit.commit()
        }
        return status()
    }

    fun status(): JSONObject =
        JSONObject().put("signedIn", prefs.contains("accessToken")).put("clientId", clientId)

    /** Opens Google's consent page in the browser and waits on 127.0.0.1 for its redirect. */
    fun signIn(activity: Activity): JSONObject {
        val verifier = random(48)
        val challenge = base64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val state = random(16)
        ServerSocket(0, 8, InetAddress.getByName("127.0.0.1")).use { server ->
            val redirect = "http://127.0.0.1:${server.localPort}"
            val url = AUTH_URL + "?" + form(
                "client_id" to clientId, "redirect_uri" to redirect, "response_type" to "code",
                "scope" to SCOPES, "state" to state, "code_challenge" to challenge,
                "code_challenge_method" to "S256", "access_type" to "offline", "prompt" to "consent"
            )
            activity.runOnUiThread {
                // Without a browser the wait is ended at once.
                try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                catch (_: ActivityNotFoundException) { server.close() }
            }
            val code = try { awaitCode(server, state) } catch (e: IOException) {
                throw Exception(if (server.isClosed) "No browser to sign in to Google" else "Google sign-in failed")
            }
            keep(JSONObject(text(TOKEN_URL, "POST", tokenForm(
                "code" to code, "redirect_uri" to redirect,
                "grant_type" to "authorization_code", "code_verifier" to verifier
            ), auth = false)))
        }
        return status()
    }

    // Answers the code from the redirect that carries our state. Other requests (a favicon, an
    // empty pre-connect) are answered and skipped.
    private fun awaitCode(server: ServerSocket, state: String): String {
        val end = System.currentTimeMillis() + SIGN_IN_WAIT_MS
        while (true) {
            server.soTimeout = (end - System.currentTimeMillis()).coerceAtLeast(1).toInt()
            val socket = try { server.accept() } catch (_: SocketTimeoutException) {
                throw Exception("Google sign-in timed out")
            }
            val target = socket.use {
                val line = try {
                    it.soTimeout = 10_000
                    it.getInputStream().bufferedReader().readLine()
                } catch (_: IOException) { null }
                val page = "<p>You can return to JW Audio.</p>"
                try {
                    it.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${page.length}\r\nConnection: close\r\n\r\n$page").toByteArray())
                } catch (_: IOException) {}
                Uri.parse("http://127.0.0.1" + (line?.split(' ')?.getOrNull(1) ?: "/"))
            }
            if (target.getQueryParameter("state") != state) continue
            target.getQueryParameter("code")?.let { return it }
            target.getQueryParameter("error")?.let { throw Exception("Google sign-in was refused ($it)") }
        }
    }

    /** Revokes the grant at Google and forgets the tokens, even when Google cannot be reached. */
    fun signOut(): JSONObject {
        val token = prefs.getString("refreshToken", null) ?: prefs.getString("accessToken", null)
        try {
            if (token != null) text(REVOKE_URL, "POST", form("token" to token), auth = false)
        } catch (_: Exception) {}
        forget()
        return status()
    }

    /** The folder's subfolders and the audio files in it. */
    fun list(folder: String): JSONObject {
        val folders = JSONArray()
        val files = JSONArray()
        var page = ""
        do {
            val query = form(
                "q" to "'${driveId(folder)}' in parents and trashed = false", "orderBy" to "folder,name",
                "fields" to "nextPageToken,files(id,name,mimeType,size)", "pageSize" to "1000", "pageToken" to page
            )
            val answer = JSONObject(text("$FILES_URL?$query"))
            val items = answer.optJSONArray("files") ?: JSONArray()
            for (i in 0 until items.length()) {
                val f = items.getJSONObject(i)
                val name = f.optString("name")
                val mime = f.optString("mimeType")
                val item = JSONObject().put("id", f.optString("id")).put("name", name)
                    .put("mimeType", mime).put("size", f.optLong("size"))
                if (mime == FOLDER_MIME) folders.put(item) else if (FolderScan.isAudio(name, mime)) files.put(item)
            }
            page = answer.optString("nextPageToken")
        } while (page.isNotEmpty())
        return JSONObject().put("folder", folder).put("folders", folders).put("files", files)
    }

    /** Saves the file under filesDir/drive/ and adds it to the library as a FileProvider URI. */
    fun download(fileId: String, name: String): JSONObject {
        // A folder per Drive file, so two files of one name do not overwrite each other.
        val dir = File(context.filesDir, "drive/${driveId(fileId)}").apply { mkdirs() }
        val safe = name.replace('/', '_').replace('\\', '_').takeIf { it.isNotBlank() && it != "." && it != ".." }
        val file = File(dir, safe ?: "audio")
        try {
            val connection = open("$FILES_URL/$fileId?alt=media")
            connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            connection.disconnect()
        } catch (e: Exception) {
            file.delete()
            throw e
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        MusicLibrary.get(context).addFiles(listOf(uri), GROUP)
        return JSONObject().put("uri", uri.toString()).put("name", file.name)
    }

    /** Stores the page's sync data as one file in the app-data folder: created once, then updated. */
    fun pushSync(data: JSONObject): JSONObject {
        data.remove("op")
        val id = syncFileId()
        val answer = if (id == null) {
            val boundary = "jw" + random(12)
            val meta = JSONObject().put("name", SYNC_NAME).put("parents", JSONArray().put("appDataFolder"))
            val body = "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$meta\r\n" +
                "--$boundary\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n$data\r\n--$boundary--\r\n"
            text("$UPLOAD_URL?uploadType=multipart", "POST", body, "multipart/related; boundary=$boundary")
        } else {
            text("$UPLOAD_URL/$id?uploadType=media", "PATCH", data.toString(), "application/json; charset=UTF-8")
        }
        return JSONObject().put("ok", true).put("id", JSONObject(answer).optString("id"))
    }

    /** The stored sync data, or found: false when there is none. */
    fun pullSync(): JSONObject {
        val id = syncFileId() ?: return JSONObject().put("found", false)
        return JSONObject().put("found", true).put("data", JSONObject(text("$FILES_URL/$id?alt=media")))
    }

    private fun syncFileId(): String? {
        val query = form(
            "spaces" to "appDataFolder", "q" to "name = '$SYNC_NAME' and trashed = false", "fields" to "files(id)"
        )
        return JSONObject(text("$FILES_URL?$query")).optJSONArray("files")?.optJSONObject(0)?.optString("id")
    }

    // A valid access token, refreshed a minute before it runs out.
    private fun token(): String {
        val access = prefs.getString("accessToken", null) ?: throw Exception("Sign in to Google Drive first")
        if (System.currentTimeMillis() < prefs.getLong("expiresAt", 0) - 60_000) return access
        val refresh = prefs.getString("refreshToken", null)
        val tokens = try {
            refresh?.let {
                val body = tokenForm("refresh_token" to it, "grant_type" to "refresh_token")
                JSONObject(text(TOKEN_URL, "POST", body, auth = false))
            }
        } catch (e: Refused) { if (e.code >= 500) throw e else null }
        // No refresh token, or Google no longer honours it: the user has to sign in again.
        if (tokens == null) {
            forget()
            throw Exception("Sign in to Google Drive again")
        }
        keep(tokens)
        return tokens.getString("access_token")
    }

    private fun keep(tokens: JSONObject) {
        val edit = prefs.edit().putString("accessToken", tokens.getString("access_token"))
            .putLong("expiresAt", System.currentTimeMillis() + tokens.optLong("expires_in", 3600) * 1000)
        tokens.optString("refresh_token").takeIf { it.isNotEmpty() }?.let { edit.putString("refreshToken", it) }
        edit.commit()
    }

    private fun forget() {
        prefs.edit().remove("accessToken").remove("refreshToken").remove("expiresAt").commit()
    }

    private fun text(url: String, method: String = "GET", body: String? = null,
                     type: String = "application/x-www-form-urlencoded", auth: Boolean = true): String {
        val connection = open(url, method, body?.toByteArray(), type, auth)
        return connection.inputStream.use { it.readBytes().decodeToString() }.also { connection.disconnect() }
    }

    // One request; throws with Google's message for any answer outside 2xx.
    private fun open(url: String, method: String = "GET", body: ByteArray? = null,
                     type: String = "", auth: Boolean = true): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 20_000
        connection.readTimeout = 60_000
        // HttpURLConnection has no PATCH; Google's APIs take it from this header on a POST.
        connection.requestMethod = if (method == "PATCH") "POST" else method
        if (method == "PATCH") connection.setRequestProperty("X-HTTP-Method-Override", "PATCH")
        if (auth) connection.setRequestProperty("Authorization", "Bearer ${token()}")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(body) }
        }
        val code = connection.responseCode
        if (code in 200..299) return connection
        val error = connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()
        connection.disconnect()
        val reason = try {
            JSONObject(error).let { it.optJSONObject("error")?.optString("message") ?: it.optString("error") }
        } catch (_: Exception) { "" }
        throw Refused(code, "Google Drive failed ($code)" + if (reason.isEmpty()) "" else ": $reason")
    }

    private fun tokenForm(vararg pairs: Pair<String, String>) =
        form("client_id" to clientId, "client_secret" to clientSecret, *pairs)

    // Empty values are left out.
    private fun form(vararg pairs: Pair<String, String>) = pairs.filter { it.second.isNotEmpty() }
        .joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }

    // Drive ids go into queries and paths, so only their own characters are let through.
    private fun driveId(id: String) =
        id.takeIf { DRIVE_ID.matches(it) } ?: throw IllegalArgumentException("Unknown Google Drive item")

    private fun random(bytes: Int) = base64(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun base64(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
