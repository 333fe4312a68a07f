// Stand-in for the gallery server that the app's API object names (not to be had here): serves
// the albums, images and parameters of a data file (stubs/gallery.json) on 127.0.0.1:8081, and
// the images themselves as solid-colour PNGs that it makes from their URLs.
package gallery

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

/**
 * Answers HTTP requests on the loopback port from one JSON file read once at construction, and
 * start() must run before any request is served. Album pages are cut as page×size with each
 * album's "images" array left out, and /images looks an album up by its descUrl. /delete_album
 * removes only from the in-memory list, under a lock, so the data file never changes. /png/ paths
 * are drawn into one-colour PNGs.
 */
class GalleryServer(dataFile: File = File("stubs/gallery.json"), private val port: Int = 8081) {
    private val gson = Gson()
    private val data = JsonParser().parse(dataFile.readText()).asJsonObject
    private val albums = data.getAsJsonArray("albums").map { it.asJsonObject }.toMutableList()
    private var server: HttpServer? = null

    fun start(): GalleryServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        this.server = server
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = query(exchange.requestURI.rawQuery)
        when {
            path == "/albums" -> {
                val size = query["size"]?.toInt() ?: 10
                val from = (query["page"]?.toInt() ?: 0) * size
                val page = synchronized(albums) { albums.drop(from).take(size) }
                json(exchange, page.map { album -> JsonObject().also { copy -> album.entrySet().filter { it.key != "images" }.forEach { copy.add(it.key, it.value) } } })
            }
            path == "/images" -> {
                val album = synchronized(albums) { albums.firstOrNull { it.get("descUrl").asString == query["albumurl"] } }
                json(exchange, album?.getAsJsonArray("images")?.map { url -> mapOf("url" to url.asString) } ?: emptyList<Any>())
            }
            path == "/parameter" -> json(exchange, data.getAsJsonArray("parameters"))
            path == "/delete_album" -> {
                val removed = synchronized(albums) { albums.removeAll { it.get("descUrl").asString == query["url"] } }
                exchange.sendResponseHeaders(if (removed) 200 else 404, -1)
            }
            path.startsWith("/png/") -> png(exchange, path.removePrefix("/png/"))
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun json(exchange: HttpExchange, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** "600x900/e91e63/name.png": a PNG of that size, all of that colour. */
    private fun png(exchange: HttpExchange, spec: String) {
        val (size, colour) = spec.split("/")
        val (width, height) = size.split("x").map { it.toInt() }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(colour.toInt(16))
        graphics.fillRect(0, 0, width, height)
        graphics.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
