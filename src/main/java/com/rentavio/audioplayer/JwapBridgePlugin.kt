/*
 * Connects the WebView UI to native Android features through a Capacitor plugin. Each
 * @PluginMethod entry point receives a PluginCall and ends it with resolve or reject. Slow work
 * such as library scans, Drive calls, downloads and file writes runs on named background threads,
 * and those threads resolve the call themselves. Pickers and role prompts go through
 * startActivityForResult and return in the @ActivityCallback method named by string. Events go
 * back to the UI through notifyListeners: library changes, opened files, update progress, and
 * media actions relayed by the static emit through the instance set in load. Files handed in by
 * other apps are read from the Intent each time the activity starts, and an extra marks them so
 * they are taken in once.
 */
package com.rentavio.audioplayer

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

// The native surface for the WebView UI: files, library, media controls, links,
// updates, text to speech and Google Drive are handled here.
@CapacitorPlugin(
  name = "JwapBridge",
  permissions = [
    Permission(alias = "audio", strings = [Manifest.permission.READ_MEDIA_AUDIO]),
    Permission(alias = "storage", strings = [Manifest.permission.READ_EXTERNAL_STORAGE])
  ]
)
/**
 * The "audio" and "storage" aliases declared above are the names that getPermissionState and
 * requestPermissionForAlias take. musicPermissionAlias picks one of them by SDK level.
 */
class JwapBridgePlugin : Plugin() {

  /**
   * A getter rather than a stored field, so MusicLibrary.get(context) is called again on every
   * access.
   */
  private val library: MusicLibrary get() = MusicLibrary.get(context)

  // The loaded plugin, so media events from native code can reach the UI.
  companion object {
    // Written in load and handleOnDestroy and read by emit from any thread, so it is volatile.
    // While it is null, emit drops events silently.
    @Volatile private var instance: JwapBridgePlugin? = null
    // Only adds "position" to the event when a value is given, so the UI sees the key only for
    // actions that carry one.
    fun emit(action: String, position: Long? = null) {
      val p = instance ?: return
      val e = JSObject().put("action", action)
      if (position != null) e.put("position", position)
      p.notifyListeners("media", e)
    }
    private const val ROLE_MUSIC = "android.app.role.MUSIC"
    // Extra put on an Intent once it has been taken in. handleOnStart rechecks the same launch
    // Intent on every start, and this mark stops it from being added again.
    private const val HANDLED = "jwap_handled"
    // Source labels passed to the library with files that were opened from another app or picked
    // by the user.
    private const val OPENED = "(opened files)"
    private const val PICKED = "(picked files)"
    private const val STATE_FILE = "state.json"
    private const val EXTRA_SHOW_ADVANCED = "android.content.extra.SHOW_ADVANCED"

    // Hosts that openUrl may open over https; the host is lowercased before the lookup.
    private val LINK_HOSTS = setOf("www.apphost.example", "apphost.example", "onedrive.live.com", "1drv.ms")
    private val MUSIC_HOSTS = setOf("open.spotify.com", "music.youtube.com", "music.apple.com")

    private val DOC_MIMES = arrayOf(
      "application/pdf",
      "application/epub+zip",
      "text/plain",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    )
    // A set of the same strings, used for the lowercased MIME lookup in isDocumentUri.
    private val DOC_TYPES = DOC_MIMES.toSet()
    private val AUDIO_MIMES = arrayOf(
      "audio/*",
      "audio/mpeg",
      "audio/mp4",
      "audio/x-m4a",
      "audio/aac",
      "audio/wav",
      "audio/x-wav",
      "audio/flac",
      "audio/x-flac",
      "audio/ogg",
      "application/ogg",
      "audio/opus",
      "audio/webm",
      "audio/aiff",
      "audio/x-aiff"
    )
  }

  override fun load() {
    instance = this
    // Cleared again in handleOnDestroy so the library stops calling into a plugin that has been
    // torn down.
    library.onChanged = { notifyListeners("libraryChanged", JSObject()) }
  }

  override fun handleOnDestroy() {
    library.onChanged = null
    // Releases speech, stops playback and drops the static instance before the base teardown, so
    // later emit calls do nothing.
    Speech.release()
    PlaybackService.stop(context)
    instance = null
    super.handleOnDestroy()
  }

  // Files handed to the app ("Open with…" / Share) arrive as an Intent. Check
  // the launch Intent on start as well as any new one.
  override fun handleOnStart() {
    super.handleOnStart()
    // activity.intent stays the same across restarts, so this can see an Intent again;
    // ingestViewIntent skips it by its HANDLED extra.
    activity?.intent?.let(::ingestViewIntent)
  }

  override fun handleOnNewIntent(intent: Intent?) {
    super.handleOnNewIntent(intent)
    if (intent != null) ingestViewIntent(intent)
  }

  // Path-relative stream endpoint for the web player.
  @PluginMethod
  fun start(call: PluginCall) {
    call.resolve(JSObject().put("streamPath", MediaRoutes.STREAM_PATH))
  }

  @PluginMethod
  fun library(call: PluginCall) {
    // The snapshot is built and resolved on the worker thread, and its JSON text is reparsed into
    // a JSObject for the reply.
    thread(name = "jw-library") {
      call.resolve(JSObject(library.snapshot(MediaRoutes.ART_PREFIX).toString()))
    }
  }

  // On-device text to speech.
  @PluginMethod
  fun ttsVoices(call: PluginCall) {
    Speech.get(context).voices { voices ->
      call.resolve(JSObject().put("voices", voices))
    }
  }

  @PluginMethod
  fun ttsSpeak(call: PluginCall) {
    val text = call.getString("text").orEmpty()
    val voice = call.getString("voice").orEmpty()
    // A missing rate defaults to 1.0, and the double from JavaScript is narrowed to a float for
    // Speech.
    val rate = (call.getDouble("rate") ?: 1.0).toFloat()
    Speech.get(context).speak(text, voice, rate) { ok, message ->
      val out = JSObject().put("ok", ok)
      if (message != null) out.put("message", message)
      call.resolve(out)
    }
  }

  @PluginMethod
  fun ttsStop(call: PluginCall) {
    Speech.get(context).stop()
    call.resolve()
  }

  // Holds the rendered WAV between picking a destination and writing it out.
  internal var pendingSpeechFile: File? = null

  // Renders the text to a WAV in the cache, then lets the user choose where to
  // save it through the system document picker.
  @PluginMethod
  fun saveSpeech(call: PluginCall) {
    val text = call.getString("text")?.trim().orEmpty()
    // Text is trimmed first, so whitespace-only input is rejected the same way as missing text.
    if (text.isEmpty()) { call.reject("There is no text to save."); return }
    val voice = call.getString("voice").orEmpty()
    val rate = (call.getDouble("rate") ?: 1.0).toFloat()

    val dir = File(context.cacheDir, "tts").apply { mkdirs() }
    // The millisecond stamp keeps repeated saves from writing over a file that is still waiting
    // for its destination.
    val file = File(dir, "spoken-${System.currentTimeMillis()}.wav")
    Speech.get(context).synthesizeToFile(text, voice, rate, file) { ok, message ->
      if (!ok) {
        file.delete()
        call.reject(message ?: "Could not synthesise the audio")
        return@synthesizeToFile
      }
      // The pending file is stored and the picker launched on the UI thread. onSpeechSaved later
      // reads the same field.
      activity?.runOnUiThread {
        pendingSpeechFile = file
        val pick = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
          addCategory(Intent.CATEGORY_OPENABLE)
          type = "audio/x-wav"
          putExtra(Intent.EXTRA_TITLE, "spoken-text.wav")
        }
        startActivityForResult(call, pick, "onSpeechSaved")
      }
    }
  }

  @ActivityCallback
  fun onSpeechSaved(call: PluginCall, result: ActivityResult) {
    // The field is read and cleared before any branch, so cancel, failure and success all leave no
    // stale file for the next save.
    val source = pendingSpeechFile
    val target = result.data?.data
    pendingSpeechFile = null
    if (result.resultCode != Activity.RESULT_OK || target == null) {
      source?.delete()
      call.resolve(JSObject().put("ok", false).put("cancelled", true))
      return
    }
    thread(name = "jw-tts-save") {
      try {
        // A null output stream and a null source both raise the same exception, so either case
        // rejects through the catch and deletes the cache copy.
        context.contentResolver.openOutputStream(target)?.use { out ->
          (source ?: throw Exception("Could not open the destination"))
            .inputStream().use { it.copyTo(out) }
        } ?: throw Exception("Could not open the destination")
        source?.delete()
        // "path" holds the destination's display name, not a filesystem path.
        call.resolve(JSObject().put("ok", true).put("path", displayName(target)))
      } catch (e: Exception) {
        source?.delete()
        call.reject(e.message ?: "Could not save the audio")
      }
    }
  }

  /**
   * Asks the provider for DISPLAY_NAME. A missing row or column, a null cursor or any exception
   * falls back to the URI's last path segment, and then to "spoken-text.wav". The fallback applies
   * to every URI passed here, not only saved speech.
   */
  private fun displayName(uri: Uri): String = try {
    context.contentResolver.query(uri, null, null, null, null)?.use { c ->
      val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
      if (c.moveToFirst() && i >= 0) c.getString(i) else null
    } ?: uri.lastPathSegment ?: "spoken-text.wav"
  } catch (_: Exception) { uri.lastPathSegment ?: "spoken-text.wav" }

  @PluginMethod
  fun rescan(call: PluginCall) {
    library.rescanAll()
    call.resolve()
  }

  @PluginMethod
  fun drive(call: PluginCall) {
    // op is read on the calling thread and the Drive work runs on the worker. Any throw, including
    // an unknown op or a null activity failing the cast for signIn, becomes a rejection.
    val op = call.getString("op").orEmpty()
    thread(name = "jw-drive") {
      try {
        val drive = DriveClient.get(context)
        val result = when (op) {
          "setClientId" -> drive.setClientId(call.getString("clientId").orEmpty())
          "signIn" -> drive.signIn(activity as Activity)
          "status" -> drive.status()
          "list" -> drive.list(call.getString("folder") ?: "root")
          "download" -> drive.download(call.getString("fileId").orEmpty(), call.getString("name") ?: "audio")
          "syncPull" -> drive.pullSync()
          "syncPush" -> drive.pushSync(JSONObject(call.data?.toString() ?: "{}"))
          "signOut" -> drive.signOut()
          else -> throw IllegalArgumentException("Unknown Google Drive action")
        }
        // Whatever the Drive client returns is turned into text and reparsed, so its toString must
        // be a JSON object.
        call.resolve(JSObject(result.toString()))
      } catch (e: Exception) {
        call.reject(e.message ?: "Google Drive failed")
      }
    }
  }

  @PluginMethod
  fun pickDocument(call: PluginCall) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      // Any type is allowed here. Documents and audio are told apart only for files that arrive by
      // Intent.
      type = "*/*"
      putExtra(EXTRA_SHOW_ADVANCED, true)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }
    startActivityForResult(call, intent, "onDocumentPicked")
  }

  @ActivityCallback
  fun onDocumentPicked(call: PluginCall, result: ActivityResult) {
    val uri = result.data?.data
    if (result.resultCode == Activity.RESULT_OK && uri != null) {
      // The URI goes to library.persistRead before it is reported, while the grant from this
      // picker result is still in hand.
      library.persistRead(uri)
      call.resolve(JSObject().put("uri", uri.toString()).put("name", displayName(uri)))
      return
    }
    call.resolve(JSObject().put("cancelled", true))
  }

  @PluginMethod
  fun pickFiles(call: PluginCall) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "audio/*"
      putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      putExtra(Intent.EXTRA_MIME_TYPES, AUDIO_MIMES)
      putExtra(EXTRA_SHOW_ADVANCED, true)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }
    startActivityForResult(call, intent, "onFilesPicked")
  }

  @ActivityCallback
  fun onFilesPicked(call: PluginCall, result: ActivityResult) {
    if (result.resultCode != Activity.RESULT_OK) {
      call.resolve(JSObject().put("added", 0).put("cancelled", true)); return
    }
    val uris = ArrayList<Uri>()
    // A multi-selection arrives in clipData and a single pick in data, and clipData is checked
    // first. When neither is present, an empty list reaches addFiles.
    val clip = result.data?.clipData
    if (clip != null) for (i in 0 until clip.itemCount) uris.add(clip.getItemAt(i).uri)
    else result.data?.data?.let { uris.add(it) }
    // Adding can take a while, so it runs off the main thread and resolves with
    // the count.
    thread(name = "jw-pick-files") {
      val added = library.addFiles(uris, PICKED)
      call.resolve(JSObject().put("added", added))
    }
  }

  @PluginMethod
  fun pickFolder(call: PluginCall) {
    // From API 33 the READ_MEDIA_AUDIO alias applies; older releases use READ_EXTERNAL_STORAGE.
    val alias = musicPermissionAlias()
    if (getPermissionState(alias) != PermissionState.GRANTED) {
      requestPermissionForAlias(alias, call, "folderPermissionCallback")
      return
    }
    launchFolderPicker(call)
  }

  @PermissionCallback
  private fun folderPermissionCallback(call: PluginCall) {
    // Checked again after the system dialog; a denial rejects instead of opening the picker.
    if (getPermissionState(musicPermissionAlias()) != PermissionState.GRANTED) {
      call.reject("Allow JW Audio to access music on this phone, then add the folder again.")
      return
    }
    launchFolderPicker(call)
  }

  private fun launchFolderPicker(call: PluginCall) {
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
      putExtra(EXTRA_SHOW_ADVANCED, true)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    }
    startActivityForResult(call, intent, "onFolderPicked")
  }

  private fun musicPermissionAlias(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "audio" else "storage"

  @ActivityCallback
  fun onFolderPicked(call: PluginCall, result: ActivityResult) {
    val tree = result.data?.data
    if (result.resultCode != Activity.RESULT_OK || tree == null) {
      call.resolve(JSObject().put("added", 0).put("cancelled", true)); return
    }
    // This call also passes the result flags, unlike the single-file calls, before the tree is
    // walked.
    library.persistRead(tree, result.data?.flags ?: 0)
    // Walking a large tree is I/O; keep it off the UI thread. Resolve with both
    // the added count and the folder name.
    thread(name = "jw-pick-folder") {
      try {
        val (added, folder) = library.addTree(tree)
        // "path" is the tree URI string, the value removeFolder later receives as its "path".
        call.resolve(JSObject().put("added", added).put("folder", folder).put("path", tree.toString()))
      } catch (e: Exception) {
        // Every failure gets the same message; the exception text is dropped.
        call.reject("Could not read that folder. Try picking it again.")
      }
    }
  }

  @PluginMethod
  fun removeFolder(call: PluginCall) {
    // The "path" reported by onFolderPicked is used as the folder id. The reply is the snapshot
    // taken after removal.
    val id = call.getString("path").orEmpty()
    thread(name = "jw-remove-folder") {
      library.removeFolder(id)
      call.resolve(JSObject(library.snapshot(MediaRoutes.ART_PREFIX).toString()))
    }
  }

  @PluginMethod
  fun nowPlaying(call: PluginCall) {
    // Duration and position arrive as doubles and are truncated to Long. A missing title falls
    // back to the app name and other missing strings become empty.
    val playing = PlaybackService.NowPlaying(
      title = call.getString("title") ?: "JW Audio",
      artist = call.getString("artist").orEmpty(),
      album = call.getString("album").orEmpty(),
      artId = call.getString("artId").orEmpty(),
      duration = (call.getDouble("duration") ?: 0.0).toLong(),
      position = (call.getDouble("position") ?: 0.0).toLong(),
      playing = call.getBoolean("playing") ?: false
    )
    // Stops only when hasQueue is explicitly false and nothing is playing. A missing hasQueue
    // gives null, which is not false, so state is still published. For example, {playing:false}
    // publishes and {hasQueue:false, playing:false} stops.
    if (call.getBoolean("hasQueue") == false && !playing.playing) {
      PlaybackService.stop(context)
    } else {
      PlaybackService.publish(context, playing)
    }
    call.resolve()
  }

  @PluginMethod
  fun setNativeOptions(call: PluginCall) {
    // Both options default to true when absent. Turning off controls also stops the service at
    // once; turning off keys only saves the option.
    val controls = call.getBoolean("mediaControls") ?: true
    val keys = call.getBoolean("mediaKeys") ?: true
    PlaybackService.saveOptions(context, controls, keys)
    if (!controls) PlaybackService.stop(context)
    call.resolve()
  }

  @PluginMethod
  fun setKeepScreenOn(call: PluginCall) {
    val on = call.getBoolean("on") ?: false
    // Copied to a local so the null check holds inside the lambda. Without an activity the call
    // resolves without an "on" value.
    val activity = activity
    if (activity == null) {
      call.resolve()
      return
    }
    activity.runOnUiThread {
      if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      // The window flag change must run on the UI thread, so the call resolves there once the flag
      // is set.
      call.resolve(JSObject().put("on", on))
    }
  }

  @PluginMethod
  fun resetLibrary(call: PluginCall) {
    thread(name = "jw-reset") {
      // The library is reset and the saved UI state deleted before the snapshot is taken, so the
      // reply reflects both.
      library.reset()
      File(context.filesDir, STATE_FILE).delete()
      call.resolve(JSObject(library.snapshot(MediaRoutes.ART_PREFIX).toString()))
    }
  }

  // Keeps a copy of the user's state in app storage. Written to a temp file,
  // then renamed over the previous one.
  @PluginMethod
  fun saveState(call: PluginCall) {
    // A missing state is saved as "{}".
    val state = call.getString("state") ?: "{}"
    thread(name = "jw-save-state") {
      try {
        val file = File(context.filesDir, STATE_FILE)
        val temp = File(context.filesDir, "$STATE_FILE.tmp")
        temp.writeText(state)
        // If the rename fails, the old file is deleted and the rename tried once more. A second
        // failure is not detected, and the call still resolves.
        if (!temp.renameTo(file)) { file.delete(); temp.renameTo(file) }
        call.resolve()
      } catch (e: Exception) {
        call.reject(e.message ?: "Could not save")
      }
    }
  }

  @PluginMethod
  fun loadState(call: PluginCall) {
    val state = try {
      // A missing or unreadable file yields an empty string rather than a rejection.
      File(context.filesDir, STATE_FILE).takeIf { it.isFile }?.readText().orEmpty()
    } catch (_: Exception) { "" }
    call.resolve(JSObject().put("state", state))
  }

  // Starts Android's default-music-app prompt, or opens settings where it is
  // not available.
  @PluginMethod
  fun openDefaultPlayerSettings(call: PluginCall) {
    // The role prompt is used only from API 31 and when the platform offers the music role. In
    // every other case the settings fallback is used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val roleManager = context.getSystemService(RoleManager::class.java)
      if (roleManager != null && roleManager.isRoleAvailable(ROLE_MUSIC)) {
        // When the role is already held, no prompt is shown.
        if (roleManager.isRoleHeld(ROLE_MUSIC)) {
          call.resolve(
            JSObject()
              .put("held", true)
              .put("message", "JW Audio is already the default music app")
          )
          return
        }
        val intent = roleManager.createRequestRoleIntent(ROLE_MUSIC)
        startActivityForResult(call, intent, "onMusicRole")
        return
      }
    }
    openFallbackDefaultSettings(call)
  }

  @ActivityCallback
  fun onMusicRole(call: PluginCall, result: ActivityResult) {
    // The result code is ignored and the role is checked directly. Declining the prompt therefore
    // leads on to the settings fallback.
    val held =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(ROLE_MUSIC) == true
    if (held) {
      call.resolve(JSObject().put("held", true).put("message", "JW Audio is the default music app"))
      return
    }
    openFallbackDefaultSettings(call)
  }

  @PluginMethod
  fun openUrl(call: PluginCall) {
    val value = call.getString("url")?.trim().orEmpty()
    // A parse failure is treated like an unsupported link.
    val uri = try { Uri.parse(value) } catch (_: Exception) { null }
    if (uri == null || !isAllowedLink(uri)) {
      call.reject("Unsupported link")
      return
    }
    // FLAG_ACTIVITY_NEW_TASK lets the view start from a context that is not an Activity.
    val intent = Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    try {
      context.startActivity(intent)
      call.resolve(JSObject().put("ok", true))
    } catch (_: Exception) {
      call.reject("Could not open that link")
    }
  }

  // Fetches text from the update host over https only.
  @PluginMethod
  fun fetchText(call: PluginCall) {
    val url = call.getString("url").orEmpty()
    val host = try { java.net.URL(url).host.lowercase(Locale.ROOT) } catch (_: Exception) { "" }
    if (!url.startsWith("https://") || host != "www.apphost.example" && host != "apphost.example") {
      call.reject("Unsupported update URL")
      return
    }
    thread(name = "jw-fetch-text") {
      try {
        call.resolve(JSObject().put("text", downloadText(url)))
      } catch (e: Exception) {
        call.reject(e.message ?: "Could not reach apphost.example")
      }
    }
  }

  @PluginMethod
  fun installFromUrl(call: PluginCall) {
    val url = call.getString("url").orEmpty()
    // The expected hash is lowercased to match sha256's lowercase hex. An empty value skips the
    // comparison below.
    val expected = call.getString("sha256").orEmpty().lowercase(Locale.ROOT)
    val version = call.getString("version") ?: "update"
    val host = try { java.net.URL(url).host.lowercase(Locale.ROOT) } catch (_: Exception) { "" }
    if (!url.startsWith("https://") || host != "www.apphost.example" && host != "apphost.example") {
      call.reject("Unsupported download URL")
      return
    }
    thread(name = "jw-update") {
      try {
        emitUpdate("downloading", "Downloading $version…", 0)
        // Progress is reported from the worker thread as each chunk is copied. It tops out at 99,
        // and 100 is sent only with "installing".
        val apk = downloadUpdate(url) { percent ->
          emitUpdate("downloading", "Downloading $version… $percent%", percent)
        }
        // A mismatch deletes the download and both emits a failure event and rejects the call.
        if (expected.isNotEmpty() && sha256(apk) != expected) {
          apk.delete()
          emitUpdate("failed", "Download checksum did not match. Update cancelled.", 0)
          call.reject("Download checksum did not match")
          return@thread
        }

        emitUpdate("installing", "Installing $version…", 100)
        activity?.runOnUiThread {
          // When install permission is missing, ensureInstallPermission has already opened its
          // settings screen. The call resolves with needsPermission so the user can tap Update
          // again.
          if (!ensureInstallPermission()) {
            emitUpdate("failed", "Allow installing unknown apps for JW Audio, then tap Update again.", 0)
            call.resolve(
              JSObject()
                .put("ok", false)
                .put("needsPermission", true)
                .put("message", "Allow installing unknown apps, then tap Update again.")
            )
            return@runOnUiThread
          }
          startApkInstall(apk)
          call.resolve(JSObject().put("ok", true).put("message", "Android will prompt to install $version"))
        }
      } catch (e: Exception) {
        emitUpdate("failed", e.message ?: "Update failed", 0)
        call.reject(e.message ?: "Update failed")
      }
    }
  }

  private fun emitUpdate(status: String, message: String, percent: Int) {
    notifyListeners(
      "updateProgress",
      JSObject().put("status", status).put("message", message).put("percent", percent)
    )
  }

  private fun ensureInstallPermission(): Boolean {
    // Before API 26 there is no per-app install permission to check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
    if (context.packageManager.canRequestPackageInstalls()) return true
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
      data = Uri.parse("package:${context.packageName}")
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // If the settings screen cannot open, the failure is ignored and the answer stays false.
    try { context.startActivity(intent) } catch (_: Exception) {}
    return false
  }

  private fun startApkInstall(file: File) {
    // getUriForFile throws IllegalArgumentException when no path configured for this authority
    // covers cache/updates. The catch in installFromUrl does not wrap this UI-thread block.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(intent)
  }

  private fun downloadUpdate(url: String, onProgress: (Int) -> Unit): File {
    val dir = File(context.cacheDir, "updates").apply { mkdirs() }
    // A fixed name, so each download replaces the previous file.
    val apk = File(dir, "jw-audio-update.apk")
    var current = url
    // At most five requests: up to four redirects followed by a final response. A fifth redirect
    // ends the loop and throws.
    repeat(5) {
      val connection = (java.net.URL(current).openConnection() as java.net.HttpURLConnection).apply {
        // Redirects are followed by hand so that each hop can be checked for https and an allowed
        // host before it is requested.
        instanceFollowRedirects = false
        connectTimeout = 20_000
        readTimeout = 60_000
        requestMethod = "GET"
      }
      val code = connection.responseCode
      if (code in 300..399) {
        val next = connection.getHeaderField("Location") ?: throw Exception("Redirect without location")
        connection.disconnect()
        val resolvedUrl = java.net.URL(java.net.URL(current), next)
        val host = resolvedUrl.host
        if (resolvedUrl.protocol != "https" || host != "www.apphost.example" && host != "apphost.example") {
          throw Exception("Download refused an unexpected host")
        }
        current = resolvedUrl.toString()
        return@repeat
      }
      if (code !in 200..299) {
        connection.disconnect()
        throw Exception("Download failed ($code)")
      }
      // contentLength is -1 when the size is unknown, so no progress is reported. With a total of
      // 1,000,000 and 655,360 bytes copied, the reported value is 65.
      val total = connection.contentLength.toLong()
      connection.inputStream.use { input ->
        apk.outputStream().use { output ->
          val buffer = ByteArray(64 * 1024)
          var copied = 0L
          while (true) {
            val read = input.read(buffer)
            // read returns -1 at the end of the stream, which ends the copy.
            if (read <= 0) break
            output.write(buffer, 0, read)
            copied += read
            if (total > 0) onProgress(((copied * 100) / total).toInt().coerceIn(0, 99))
          }
        }
      }
      connection.disconnect()
      return apk
    }
    throw Exception("Too many redirects")
  }

  /**
   * Streams the file in 64 KB chunks. Each digest byte is formatted as two lowercase hex digits,
   * giving 64 characters for SHA-256.
   */
  private fun sha256(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
  }

  // True for a document rather than audio. Decided from the MIME type the
  // intent carried or the provider reports, then from the file name.
  private fun isDocumentUri(uri: Uri, intent: Intent): Boolean {
    // The Intent's own type is preferred over the provider's. For example, a type of
    // "application/pdf" returns true before any name lookup.
    val mime = intent.type
      ?: context.contentResolver.getType(uri)
      ?: ""
    if (mime.lowercase(Locale.ROOT) in DOC_TYPES) return true
    // The name check catches files with a generic or missing type. For example, "Book.EPUB"
    // lowercases to "book.epub" and counts as a document.
    val name = displayName(uri).lowercase(Locale.ROOT)
    return name.endsWith(".pdf") || name.endsWith(".docx") ||
      name.endsWith(".txt") || name.endsWith(".epub")
  }

  private fun isAllowedLink(uri: Uri): Boolean {
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    // The spotify scheme is accepted with any host or path. Every other link needs https and a
    // host in one of the two sets.
    if (scheme == "spotify") return true
    if (scheme != "https") return false
    val host = uri.host?.lowercase(Locale.ROOT) ?: return false
    return host in LINK_HOSTS || host in MUSIC_HOSTS
  }

  private fun openFallbackDefaultSettings(call: PluginCall) {
    // Intents are tried in order, and the first one that starts stops the loop. The reply message
    // depends on whether any of them opened.
    val candidates = ArrayList<Intent>()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      candidates.add(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS))
    }
    candidates.add(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${context.packageName}")
      }
    )
    var opened = false
    for (intent in candidates) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try { context.startActivity(intent); opened = true; break } catch (_: Exception) {}
    }
    call.resolve(
      JSObject()
        .put("held", false)
        .put(
          "message",
          if (opened) "Opened Android settings. Choose JW Audio as the default for music."
          else "Open Settings → Apps → Default apps and choose JW Audio for music."
        )
    )
  }

  // Files handed to JW Audio ("Open with…" or a "Share to…" target) arrive as a
  // VIEW or SEND intent whose data or EXTRA_STREAM is the file's URI. Documents
  // are passed to the UI; anything else is added to the library as a track.
  private fun ingestViewIntent(intent: Intent) {
    // The HANDLED check comes first, so the same launch Intent is ignored on later starts.
    if (intent.getBooleanExtra(HANDLED, false)) return
    if (intent.action != Intent.ACTION_VIEW && intent.action != Intent.ACTION_SEND) return
    // data is tried before EXTRA_STREAM. A SEND without a stream, such as shared text, is ignored.
    val uri = intent.data ?: extraStream(intent) ?: return
    // The Intent is marked before the worker starts, so a quick second start does not queue a
    // second ingest.
    intent.putExtra(HANDLED, true)
    thread(name = "jw-open-file") {
      library.persistRead(uri)
      if (isDocumentUri(uri, intent)) {
        notifyListeners(
          "openDocument",
          JSObject().put("uri", uri.toString()).put("name", displayName(uri))
        )
        return@thread
      }
      // When no track can be made from the URI, nothing is added and no event is sent. The track
      // is looked up before addFiles runs.
      val track = library.trackForDocument(uri, OPENED) ?: return@thread
      library.addFiles(listOf(uri), OPENED)
      // "id" and "path" both carry the track's URI.
      notifyListeners(
        "openTrack",
        JSObject()
          .put("id", track.uri)
          .put("path", track.uri)
          .put("name", track.name)
      )
    }
  }

  private fun extraStream(intent: Intent): Uri? {
    // The single-argument getParcelableExtra is deprecated from API 33 but still works there, so
    // the warning is suppressed.
    @Suppress("DEPRECATION")
    return intent.getParcelableExtra(Intent.EXTRA_STREAM)
  }

  /**
   * Uses the same manual, host-checked redirect loop as downloadUpdate, with shorter timeouts and
   * a no-store header, and reads the whole body as UTF-8.
   */
  internal fun downloadText(url: String): String {
    var current = url
    repeat(5) {
      val connection = (java.net.URL(current).openConnection() as java.net.HttpURLConnection).apply {
        instanceFollowRedirects = false
        connectTimeout = 15_000
        readTimeout = 20_000
        requestMethod = "GET"
        setRequestProperty("Cache-Control", "no-store")
      }
      val code = connection.responseCode
      if (code in 300..399) {
        val next = connection.getHeaderField("Location") ?: throw Exception("Redirect without location")
        connection.disconnect()
        val resolvedUrl = java.net.URL(java.net.URL(current), next)
        val host = resolvedUrl.host
        if (resolvedUrl.protocol != "https" || host != "www.apphost.example" && host != "apphost.example") {
          throw Exception("Update check refused an unexpected host")
        }
        current = resolvedUrl.toString()
        return@repeat
      }
      if (code !in 200..299) {
        connection.disconnect()
        throw Exception("Update check failed ($code)")
      }
      // The connection is disconnected only after the body has been fully read and its stream
      // closed.
      return connection.inputStream.use { input ->
        BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { it.readText() }
      }.also { connection.disconnect() }
    }
    throw Exception("Too many redirects")
  }
}
