// Backend replacement, a stand-in for the app's server, which can't be had here: a small HTTPS server on
// localhost that answers every path NetworkHandler and DownloadImage call, in the shapes the models in
// src/main/java/mn/ubtz/eticket/models read. Stations, trains, wagons and banks come from stubs/data.json;
// the users it starts with too; what the app adds, passengers, orders and held seats live in memory. The certificate is made by keytool in
// build-resources.sh. Banks are not rebuilt: an order waits for its bank until its time runs out, and
// only a test's own call to pay() marks it paid.
// Start alone: see README.md; the tests start it themselves.
package stubs

import com.google.gson.Gson
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/**
 * Accepts each TLS connection on its own daemon thread, reads one request and lets answer pick a
 * reply by the first decoded path segment under the object's lock, so the shared lists change one
 * request at a time. Each answer first cancels overdue unpaid orders and frees their held seats. A
 * voyage id packs the train's list position with the epoch day it leaves its first stop; a wagon
 * id is that times 100 plus the wagon's place. A held seat blocks other sales only where stop
 * ranges overlap. An error or null reply goes out as 404, bytes as they are, anything else as
 * JSON.
 */
class Backend(port: Int = 0, dataFile: String = "stubs/data.json", keyStore: String = "target/stub.p12") {
    class Station(val id: Int, val name: String, val railway: Int)
    class Stop(val st: Int, val km: Int, val arr: String?, val dep: String?, val day: Long)
    class Wagon(val name: String, val sold: Int)
    class Group(val type: Int, val typeName: String, val classType: Int, val classDesc: String, val appendix: String,
                val railway: Int, val adult: Int, val child: Int, val wagons: List<Wagon>)
    class Train(val no: Int, val name: String, val type: String, val railway: String, val days: List<Int>,
                val stops: List<Stop>, val groups: List<Group>)
    class Bank(val ba_id: Int, val bank_name: String)
    class Data(val stations: List<Station>, val trains: List<Train>, val users: List<User>?, val banks: List<Bank>)

    class User(val id: Int, val name: String, val email: String, val password: String)
    class Person(@Transient val uid: Int, val PERID: Int) {
        var LNAME = ""; var FNAME = ""; var REGISTER_SERI = ""; var REGISTER_NUM = ""; var PASSPORTNO = ""; var BIRTH_DATE = ""
    }
    class Order(val id: Int, val uid: Int, val form: Map<String, String>, val recdate: String) {
        var state = 1
        var deadline: LocalDateTime = LocalDateTime.now().plusSeconds(8 * 60)
        var sum = 0
        var hash: String? = null
        var vwagon = 0
        val banks = mutableListOf<Map<String, String>>()
    }
    /** A seat held by a sale of an order from stop index [from] up to stop index [to]. */
    class Hold(val vwagon: Int, val seat: Int, val from: Int, val to: Int, val order: Int, val sale: Int)

    private val data = Gson().fromJson(File(dataFile).readText(), Data::class.java)
    /** Each train's wagons in the order they stand in the train. */
    private val trainWagons = data.trains.map { t -> t.groups.flatMap { it.wagons } }
    private val users = data.users.orEmpty().toMutableList()
    private val persons = mutableListOf<Person>()
    private val orders = mutableListOf<Order>()
    private val holds = mutableListOf<Hold>()
    private var sales = 0
    private val server: ServerSocket

    val url: String get() = "https://localhost:${server.localPort}/"

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(keyStore).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = ssl.serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (!server.isClosed) try {
                val socket = server.accept()
                thread(isDaemon = true) { serve(socket) }
            } catch (e: IOException) {
            }
        }
    }

    fun stop() = server.close()

    /** Marks an order paid, as its bank would: for tests only. */
    @Synchronized
    fun pay(orderId: Int) {
        orders.first { it.id == orderId }.state = 4
    }

    // The request line is read by hand: the app's paths may hold spaces ('1', '2'), which the JDK sends as they are.
    private fun serve(socket: Socket) = socket.use {
        try {
            val input = it.getInputStream().buffered()
            val request = input.line()
            val headers = generateSequence { input.line().ifEmpty { null } }.toList()
            val length = headers.find { h -> h.lowercase().startsWith("content-length:") }?.substringAfter(':')?.trim()?.toInt() ?: 0
            val form = String(input.readNBytes(length), Charsets.UTF_8).split('&').filter { p -> '=' in p }
                .associate { p -> p.substringBefore('=') to URLDecoder.decode(p.substringAfter('='), "UTF-8") }
            val path = request.substringAfter(' ').substringBeforeLast(' ').trimStart('/')
            val result = runCatching { answer(path.split('/').map { s -> URLDecoder.decode(s, "UTF-8") }, form) }.getOrNull()
            val body = if (result is ByteArray) result else Gson().toJson(result).toByteArray()
            val status = if (result == null) "404 Not Found" else "200 OK"
            it.getOutputStream().write("HTTP/1.1 $status\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
        } catch (e: IOException) {
        }
    }

    private fun InputStream.line(): String {
        val bytes = ByteArrayOutputStream()
        while (true) {
            val c = read()
            if (c < 0 || c == '\n'.code) return bytes.toString("UTF-8").trimEnd('\r')
            bytes.write(c)
        }
    }

    @Synchronized
    private fun answer(p: List<String>, form: Map<String, String>): Any? {
        val now = LocalDateTime.now()
        for (order in orders.filter { it.state != 4 && it.state != 5 && now.isAfter(it.deadline) }) {
            order.state = 5
            holds.removeAll { it.order == order.id }
        }
        fun int(i: Int) = p[i].toInt()
        return when (p[0]) {
            "getfromstations" -> data.stations.filter { s -> data.trains.any { t -> t.stops.dropLast(1).any { it.st == s.id } } }.map(::station)
            "gettostations" -> data.stations.filter { s -> data.trains.any { it.leg(int(1), s.id) != null } }.map(::station)
            "getdates" -> (0L until 14).map { LocalDate.now().plusDays(it) }.filter { voyages(int(1), int(2), it).isNotEmpty() }
                .map { mapOf("ORDERBY" to it.toString(), "DAY_NAME" to " " + DAY_NAMES[it.dayOfWeek.value - 1]) }
            "findvoyage" -> voyages(int(1), int(2), LocalDate.parse(p[3])).map { vid -> voyage(vid, int(1), int(2)) }
            "getvoyagestops" -> train(int(1)).stops.map {
                val date = origin(int(1)).plusDays(it.day)
                mapOf("STOP_NAME" to name(it.st), "ARR_TIME" to it.arr?.let { t -> "$date $t" }, "DEP_TIME" to it.dep?.let { t -> "$date $t" })
            }
            "appregister" -> when {
                listOf("name", "email", "password").any { form[it].isNullOrEmpty() } || users.any { it.email == form["email"] } -> message("nopost")
                else -> message("success").also { users += User(users.size + 1, form["name"]!!, form["email"]!!, form["password"]!!) }
            }
            "applogin" -> {
                val user = users.find { it.email == form["mail"] && it.password == form["pass"] }
                when {
                    form["mail"].isNullOrEmpty() || form["pass"].isNullOrEmpty() -> message("nopost")
                    user == null -> message("nouser")
                    else -> mapOf("message" to "success", "user" to mapOf("id" to user.id, "is_activated" to 1, "name" to user.name))
                }
            }
            "appforgotpassword" -> message(if (users.any { it.email == form["email"] }) "success" else "no")
            "getpersons" -> persons.filter { it.uid == int(1) }
            "addperson2" -> {
                val uid = form["uid"]!!.toInt()
                val person = persons.find { it.uid == uid && it.PERID.toString() == form["t0"] }
                    ?: Person(uid, persons.size + 1).also { persons += it }
                val register = form["t3"] ?: ""
                person.LNAME = form["t1"]!!; person.FNAME = form["t2"]!!; person.BIRTH_DATE = form["t5"]!!
                person.REGISTER_SERI = register.takeWhile { it.isLetter() }; person.REGISTER_NUM = register.dropWhile { it.isLetter() }
                person.PASSPORTNO = form["t4"] ?: ""
                message("success")
            }
            "createorder" -> Order(orders.size + 1, form["uid"]!!.toInt(), form, now.format(TIME)).also { orders += it }.id
            "getwagons" -> {
                val (from, to) = leg(int(1), int(2), int(3))
                train(int(1)).groups.find { "${it.railway}/${it.type}/${it.classType}/${it.appendix}" == p.subList(4, 8).joinToString("/") }
                    ?.let { g -> g.wagons.map { w -> val vw = wagonId(int(1), w); mapOf("VWAGON_ID" to vw, "WAGON_NAME" to w.name, "FREEMEST" to free(vw, from, to)) } }
            }
            "getmests" -> {
                val (from, to) = leg(int(3) / 100, int(4), int(5))
                (1..seatCount(group(int(3)).type)).map { mapOf("MEST_STATE" to if (taken(int(3), it, from, to, 0)) "2" else "0") }
            }
            "ordermest2" -> {
                val order = orders.find { it.id == int(2) && it.uid == int(1) && it.state == 1 } ?: return null
                val sale = if (p[8] == "0") ++sales else int(8)
                val (vw, seat) = int(3) to int(4)
                val (from, to) = leg(vw / 100, int(5), int(6))
                val mine = holds.find { it.vwagon == vw && it.seat == seat && it.sale == sale }
                val state = when {
                    taken(vw, seat, from, to, sale) -> "2"
                    p[7] == "1" -> "1".also { if (mine == null) holds += Hold(vw, seat, from, to, order.id, sale); order.vwagon = vw }
                    else -> "0".also { holds.remove(mine) }
                }
                mapOf("state" to mapOf("MEST_STATE" to state), "sale" to sale.toString(), "result" to "success")
            }
            "createpassenger" -> {
                val seats = holds.filter { it.sale == int(2) }.sortedBy { it.seat }
                val order = orders.find { it.uid == int(1) && it.id == seats.firstOrNull()?.order } ?: return null
                val group = group(order.vwagon)
                val km = train(order.vwagon / 100).let { t -> t.km(order.form["tstop"]!!.toInt()) - t.km(order.form["fstop"]!!.toInt()) }
                val passengers = p[3].split(',').map { id -> persons.first { it.uid == order.uid && it.PERID == id.trim().trim('\'').toInt() } }.zip(seats)
                val fees = passengers.groupBy { Period.between(LocalDate.parse(it.first.BIRTH_DATE), LocalDate.now()).years >= 12 }
                    .map { (adult, list) -> mapOf("GROUP_NAME" to if (adult) "Том хүн" else "Хүүхэд", "QUANTITY" to list.size,
                        "FEECOSTTUG" to list.size * km * if (adult) group.adult else group.child) }
                order.sum = fees.sumOf { it["FEECOSTTUG"] as Int }
                mapOf("sum" to order.sum, "banks" to data.banks, "fees" to fees, "passengers" to passengers.map { (person, hold) ->
                    mapOf("MEST_NO" to hold.seat, "PASSENGER_NAME" to "${person.LNAME} ${person.FNAME}",
                        "PASSENGER_DOCNO" to (person.REGISTER_SERI + person.REGISTER_NUM).ifEmpty { person.PASSPORTNO })
                })
            }
            "orderbank" -> {
                val order = orders.find { it.id == int(2) && it.uid == int(1) && it.state == 1 }
                val bank = data.banks.find { it.ba_id == int(4) }
                if (order == null || bank == null || order.sum != int(5) || holds.none { it.order == order.id && it.sale == int(3) }) return mapOf("result" to "fail")
                order.state = 3
                order.deadline = now.plusSeconds(p[6].toLong())
                order.hash = MessageDigest.getInstance("SHA-256").digest(p.subList(1, 6).joinToString("/").toByteArray()).joinToString("") { "%02x".format(it) }
                order.banks += mapOf("bank_name" to bank.bank_name, "state_name" to "Хүлээгдэж байна", "starttime" to now.format(TIME), "triedtime" to order.deadline.format(TIME))
                mapOf("result" to "success", "hash" to order.hash)
            }
            "getorderinfo" -> orders.filter { it.uid == int(1) }.map {
                mapOf("orderid" to it.id, "state" to it.state, "state_name" to STATE_NAMES[it.state], "recdate" to it.recdate,
                    "vid" to it.form["vid"]!!.toInt(), "train" to it.form["train"], "fstname" to it.form["fname"], "tstname" to it.form["tname"],
                    "deptime" to it.form["deptime"], "arrtime" to it.form["arrtime"], "ticketname" to it.hash, "orderbanks" to it.banks,
                    "wtname" to if (it.vwagon == 0) it.form["wtype"] else "${wagon(it.vwagon).name} ${it.form["wtype"]}")
            }
            "images" -> ByteArrayOutputStream().also {
                val image = BufferedImage(360, 200, BufferedImage.TYPE_INT_RGB)
                image.createGraphics().apply { color = java.awt.Color(0x90CAF9); fillRect(0, 0, 360, 200) }
                ImageIO.write(image, "png", it)
            }.toByteArray()
            else -> null
        }
    }

    private fun message(text: String) = mapOf("message" to text)
    private fun station(s: Station) = mapOf("ST_ID" to s.id, "ST_NAME_MON" to s.name, "RAILWAY_CODE" to s.railway)
    private fun name(id: Int) = data.stations.first { it.id == id }.name

    private fun Train.leg(from: Int, to: Int): Pair<Int, Int>? {
        val i = stops.indexOfFirst { it.st == from }
        val j = stops.indexOfFirst { it.st == to }
        return if (i >= 0 && i < j) i to j else null
    }
    private fun Train.km(st: Int) = stops.first { it.st == st }.km

    // A voyage is a train on the date it leaves its first stop; its id holds both.
    private fun trainIndex(vid: Int) = vid / 100000 - 1
    private fun train(vid: Int) = data.trains[trainIndex(vid)]
    private fun origin(vid: Int) = LocalDate.ofEpochDay(vid % 100000L)
    private fun leg(vid: Int, from: Int, to: Int) = train(vid).leg(from, to)!!

    private fun voyages(from: Int, to: Int, date: LocalDate) = data.trains.withIndex().mapNotNull { (i, t) ->
        val origin = date.minusDays(t.leg(from, to)?.let { t.stops[it.first].day } ?: return@mapNotNull null)
        if (origin.dayOfWeek.value in t.days) (i + 1) * 100000 + origin.toEpochDay().toInt() else null
    }

    private fun voyage(vid: Int, from: Int, to: Int): Map<String, Any?> {
        val t = train(vid)
        val (i, j) = leg(vid, from, to)
        val (a, b) = t.stops[i] to t.stops[j]
        val km = b.km - a.km
        return mapOf("VOYAGE_ID" to vid, "TRAIN_NO" to t.no, "TRAIN_NAME_MN" to t.name, "TRAINTYPE_NAME" to t.type, "RAILWAY" to t.railway,
            "FST_NAME" to name(from), "TST_NAME" to name(to), "FVSTOP_ID" to from, "TVSTOP_ID" to to, "KM" to km,
            "DEP_DATE" to origin(vid).plusDays(a.day).toString(), "DEP_TIME" to a.dep,
            "ARR_DATE" to origin(vid).plusDays(b.day).toString(), "ARR_TIME" to b.arr,
            "WAGONS" to t.groups.map { g ->
                mapOf("WAGONTYPE_CODE" to g.type, "WAGONTYPE_NAME" to g.typeName, "MEST_CLASSTYPE_CODE" to g.classType,
                    "CLASS_DESCRIPTION" to g.classDesc, "APPENDIX" to g.appendix, "RAILWAY_CODE" to g.railway,
                    "COST1" to km * g.adult, "COST2" to km * g.child, "FREEMEST" to g.wagons.sumOf { free(wagonId(vid, it), i, j) })
            })
    }

    // A voyage's wagon: its id is the voyage id times 100 plus the wagon's place in the train, from 1.
    private fun wagonId(vid: Int, w: Wagon) = vid * 100 + trainWagons[trainIndex(vid)].indexOf(w) + 1
    private fun wagon(vw: Int) = trainWagons[trainIndex(vw / 100)][vw % 100 - 1]
    private fun group(vw: Int) = train(vw / 100).groups.first { wagon(vw) in it.wagons }
    private fun seatCount(type: Int) = when (type) { 1 -> 81; 2 -> 54; else -> 36 }
    private fun free(vw: Int, from: Int, to: Int) = (1..seatCount(group(vw).type)).count { !taken(vw, it, from, to, 0) }

    /** Sold from the data set, or held for an overlapping stretch by another sale than [sale]. */
    private fun taken(vw: Int, seat: Int, from: Int, to: Int, sale: Int) = seat <= wagon(vw).sold ||
        holds.any { it.vwagon == vw && it.seat == seat && it.sale != sale && it.from < to && from < it.to }

    companion object {
        val DAY_NAMES = listOf("Даваа", "Мягмар", "Лхагва", "Пүрэв", "Баасан", "Бямба", "Ням")
        val STATE_NAMES = mapOf(1 to "Захиалсан", 3 to "Төлбөр хүлээгдэж байна", 4 to "Төлөгдсөн", 5 to "Цуцлагдсан")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

fun main(args: Array<String>) {
    val backend = Backend(args.firstOrNull()?.toInt() ?: 8443)
    println("Backend replacement at ${backend.url}; start the app with -Deticket.url=${backend.url}")
    Thread.currentThread().join()
}
