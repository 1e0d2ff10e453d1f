// Stand-in for the internet hosts that the app reaches over https: the update host (apphost.example,
// www.apphost.example) serving files from a folder, Google's OAuth 2.0 consent page, token and revoke
// endpoints (accounts.google.com, oauth2.googleapis.com), and the Drive v3 calls that DriveClient
// makes (www.googleapis.com) over a folder on disk plus a store for the app-data folder.
// It listens on 127.0.0.1:443. The tests' JVM finds it under the real names through
// -Djdk.net.hosts.file=stubs/hosts and trusts its self-signed certificate through
// -Djavax.net.ssl.trustStore=target/stand-in.jks (made by keytool in pom.xml); the app's code is unchanged.
package com.rentavio.audioplayer.stubs

import com.rentavio.audioplayer.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class WebHosts(private val site: File, private val drive: File) {
    /** Update-host paths answered with a 301 to the given Location. */
    val redirects = HashMap<String, String>()
    /** Lifetime in seconds of the access tokens issued from now on. */
    var expiresIn = 3600
    /** The Drive app-data folder: file id to (name, content). */
    val appData = LinkedHashMap<String, Pair<String, ByteArray>>()

    private class Grant(val client: String, val redirect: String, val challenge: String?)
    private val clients = mapOf(BuildConfig.GOOGLE_CLIENT_ID to BuildConfig.GOOGLE_CLIENT_SECRET)
    private val codes = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, String>()
    private val accessTokens = HashMap<String, Pair<String, Long>>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val pass = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("JKS")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, pass) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, pass)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(managers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { send(ex, 500, e.toString()) } finally { ex.close() }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = params(ex.requestURI.rawQuery)
        when (ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) {
            "apphost.example", "www.apphost.example" -> serveFile(ex, path)
            "accounts.google.com" -> consent(ex, path, query)
            "oauth2.googleapis.com" -> oauth(ex, path, params(ex.requestBody.readBytes().decodeToString()))
            "www.googleapis.com" -> driveApi(ex, path, query)
            else -> send(ex, 404, "Not Found")
        }
    }

    // A web server: the file's bytes, a 404 for a missing one, or a listed redirect.
    private fun serveFile(ex: HttpExchange, path: String) {
        redirects[path]?.let { ex.responseHeaders.add("Location", it); return send(ex, 301, "Moved Permanently") }
        val file = File(site, path).canonicalFile
        if (ex.requestMethod != "GET" || !file.path.startsWith(site.canonicalPath) || !file.isFile) {
            return send(ex, 404, "Not Found")
        }
        send(ex, 200, file.readBytes(), "application/octet-stream")
    }

    // The consent page, with the user agreeing at once: back to the app's redirect with a fresh code.
    private fun consent(ex: HttpExchange, path: String, q: Map<String, String>) {
        val client = q["client_id"].orEmpty()
        val redirect = q["redirect_uri"].orEmpty()
        if (path != "/o/oauth2/v2/auth" || client !in clients || q["response_type"] != "code" ||
            !redirect.startsWith("http://127.0.0.1:")) return send(ex, 400, "Error 400: invalid_request")
        val code = "code-" + UUID.randomUUID()
        codes[code] = Grant(client, redirect, q["code_challenge"])
        val state = URLEncoder.encode(q["state"].orEmpty(), "UTF-8")
        ex.responseHeaders.add("Location", "$redirect?code=$code&state=$state")
        send(ex, 302, "")
    }

    private fun oauth(ex: HttpExchange, path: String, f: Map<String, String>) {
        val client = f["client_id"].orEmpty()
        val known = client in clients && clients[client] == f["client_secret"]
        if (path == "/revoke") {
            // Revoking either token of a grant ends the whole grant.
            val token = f["token"].orEmpty()
            val refresh = (if (token in refreshTokens) token else accessTokens[token]?.first)
                ?: return send(ex, 400, """{"error":"invalid_token"}""")
            refreshTokens.remove(refresh)
            accessTokens.values.removeIf { it.first == refresh }
            return send(ex, 200, "{}")
        }
        val grant = if (f["grant_type"] == "authorization_code") codes.remove(f["code"]) else null
        val refresh = when {
            path != "/token" || !known -> null
            grant != null && grant.client == client && grant.redirect == f["redirect_uri"] &&
                (grant.challenge == null || grant.challenge == challenge(f["code_verifier"].orEmpty())) ->
                "refresh-" + UUID.randomUUID()
            f["grant_type"] == "refresh_token" && refreshTokens[f["refresh_token"]] == client -> f["refresh_token"]
            else -> null
        } ?: return send(ex, 400, """{"error":"invalid_grant","error_description":"Bad Request"}""")
        val access = "access-" + UUID.randomUUID()
        accessTokens[access] = refresh to System.currentTimeMillis() + expiresIn * 1000L
        val answer = JSONObject().put("access_token", access).put("expires_in", expiresIn)
            .put("token_type", "Bearer")
        if (refresh !in refreshTokens) answer.put("refresh_token", refresh)
        refreshTokens[refresh] = client
        send(ex, 200, answer.toString())
    }

    private fun driveApi(ex: HttpExchange, path: String, q: Map<String, String>) {
        val token = accessTokens[ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
        if (token == null || token.second < System.currentTimeMillis()) {
            return send(ex, 401, """{"error":{"code":401,"message":"Invalid Credentials"}}""")
        }
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        val id = path.substringAfterLast('/')
        when {
            method == "GET" && path == "/drive/v3/files" -> list(ex, q)
            method == "GET" && path == "/drive/v3/files/$id" && q["alt"] == "media" -> {
                val bytes = appData[id]?.second ?: file(id)?.takeIf { it.isFile }?.readBytes()
                    ?: return notFound(ex)
                send(ex, 200, bytes, "application/octet-stream")
            }
            method == "POST" && path == "/upload/drive/v3/files" && q["uploadType"] == "multipart" -> {
                // Metadata then content, as a multipart/related body; only app-data files are made here.
                val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
                val parts = ex.requestBody.readBytes().decodeToString().split("--$boundary")
                    .drop(1).dropLast(1).map { it.substringAfter("\r\n\r\n").removeSuffix("\r\n") }
                val meta = JSONObject(parts[0])
                if (meta.getJSONArray("parents").getString(0) != "appDataFolder") return send(ex, 403, "{}")
                val newId = "appdata-" + (appData.size + 1)
                appData[newId] = meta.getString("name") to parts[1].toByteArray()
                send(ex, 200, JSONObject().put("id", newId).put("name", meta.getString("name")).toString())
            }
            method == "PATCH" && path == "/upload/drive/v3/files/$id" && q["uploadType"] == "media" -> {
                val name = appData[id]?.first ?: return notFound(ex)
                appData[id] = name to ex.requestBody.readBytes()
                send(ex, 200, JSONObject().put("id", id).put("name", name).toString())
            }
            else -> notFound(ex)
        }
    }

    // files.list: by parent over the folder, or by name in the app-data folder.
    private fun list(ex: HttpExchange, q: Map<String, String>) {
        val query = q["q"].orEmpty()
        val files = JSONArray()
        if (q["spaces"] == "appDataFolder") {
            val name = Regex("name = '([^']*)'").find(query)?.groupValues?.get(1)
            appData.filter { name == null || it.value.first == name }
                .forEach { (id, v) -> files.put(JSONObject().put("id", id).put("name", v.first)) }
        } else {
            val parent = Regex("'([^']*)' in parents").find(query)?.groupValues?.get(1).orEmpty()
            val dir = (if (parent == "root") drive else file(parent))?.takeIf { it.isDirectory }
                ?: return notFound(ex)
            dir.listFiles()!!.sortedBy { it.name }.forEach {
                val item = JSONObject().put("id", idOf(it)).put("name", it.name)
                if (it.isDirectory) files.put(item.put("mimeType", "application/vnd.google-apps.folder"))
                else files.put(item.put("mimeType", mime(it.name)).put("size", it.length().toString()))
            }
        }
        send(ex, 200, JSONObject().put("files", files).toString())
    }

    // The file types that the storage stand-in gives.
    private fun mime(name: String) = StorageProvider.TYPES[name.substringAfterLast('.')] ?: "application/octet-stream"

    // A Drive id is the path under the folder, base64url-encoded.
    private fun idOf(f: File) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(f.relativeTo(drive).path.toByteArray())

    private fun file(id: String) =
        try { File(drive, String(Base64.getUrlDecoder().decode(id))) } catch (_: Exception) { null }

    private fun challenge(verifier: String) = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun params(raw: String?) = raw.orEmpty().split('&').filter { '=' in it }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun notFound(ex: HttpExchange) = send(ex, 404, """{"error":{"code":404,"message":"File not found"}}""")

    private fun send(ex: HttpExchange, code: Int, body: String) = send(ex, code, body.toByteArray(),
        if (body.startsWith("{")) "application/json; charset=UTF-8" else "text/plain; charset=UTF-8")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}
