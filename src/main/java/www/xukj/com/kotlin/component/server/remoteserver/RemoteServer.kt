/*
 * Serves GET and POST requests described by a JSON parameter string through one shared OkHttp
 * client, and hands each caller a JSON reply holding status and, on success, data, posted to the
 * UI thread. GET replies that are not JSON are written to a randomly named file under
 * files/ui/tmp. When the request asks for caching, the URL is mapped to that file's relative path
 * in a table, and later cached GETs for that URL answer from the table without a network call.
 * onCreate loads the table, and a daemon timer writes it back every ten seconds once a download
 * has marked it dirty, until onDestroy cancels the timer. POST replies come back as text or as a
 * Base64 data URI.
 */
package www.xukj.com.kotlin.component.server.remoteserver

import android.os.Bundle
import android.util.Base64
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import www.xukj.com.kotlin.CONNECT_TIMEOUT
import www.xukj.com.kotlin.MAX_BUFFER
import www.xukj.com.kotlin.OPERATION_TIMEOUT
import www.xukj.com.kotlin.component.server.ServerInterface
import www.xukj.com.kotlin.component.server.ServerRequest

class RemoteServer : Fragment(),ServerInterface{
    private var okHttpClient: OkHttpClient
    /**
     * Set to true by a cached GET download on an OkHttp thread and read by the flush timer.
     * Nothing resets it, so once set, every later tick rewrites the file.
     */
    private var needFlush: Boolean = false
    private val timerFlush: Timer
    /**
     * Maps a request URL to the relative path of its downloaded file. It stays null until onCreate
     * loads or creates it.
     */
    private var cacheMap: HashMap<String,String>? = null
    val gson:Gson

    /**
     * The client and timer are built with the fragment object, before onCreate, so one client
     * serves every request. The timer thread is a daemon and does not keep the process alive.
     */
    init {
        val builder = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(OPERATION_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(OPERATION_TIMEOUT, TimeUnit.SECONDS)

        okHttpClient = builder.build()

        timerFlush = Timer(true)
        gson = Gson()
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The flush task below writes this same file. It only acts after a cached download, and
        // that download has already created the tmp directory.
        val uipath = context!!.filesDir.absolutePath+ File.separator+"ui"+File.separator+"tmp"+File.separator+"cache.data"
        val cacheTable = File(uipath)
        if(cacheTable.exists()){
            // Reads back the HashMap the timer serialised. The unchecked cast expects the file to
            // hold only that map.
            ObjectInputStream(FileInputStream(cacheTable)).use { ois ->
                cacheMap = ois.readObject() as HashMap<String, String>
            }
        }else{
            cacheMap = HashMap()
        }
        // The first run comes after ten seconds, then one every ten seconds. A tick does nothing
        // until a cached download sets needFlush.
        timerFlush.schedule(object :TimerTask(){
            override fun run() {
                if(!needFlush){
                    return
                }
                // Each write replaces the whole file with the current table. The table is
                // serialised under the map's lock, so a concurrent put cannot change it midway.
                val fout = FileOutputStream(cacheTable)
                val objectOutputStream = ObjectOutputStream(fout)
                // Downloads add to the table on other threads.
                synchronized(cacheMap!!) { objectOutputStream.writeObject(cacheMap) }

                objectOutputStream.close()
                fout.close()
            }

        },10*1000,10*1000)





    }
    override fun onDestroy() {
        super.onDestroy()
        // The flush timer ends with this fragment; a new one reads the table and runs its own.
        timerFlush.cancel()
    }
    /**
     * request.pars must be a JSON object with url and a Boolean iscached; the casts with !! throw
     * if either is missing. It may also carry header. Example: pars with url U and iscached true,
     * where U is already in the table, answers {"status":200,"data":"tmp/<uuid>"} straight away.
     * Otherwise the GET is enqueued and one of the callbacks below replies.
     */
    override fun get(request: ServerRequest) {
        val requestmap = gson.fromJson(request.pars,Map::class.java)
        //查询缓存
        if(requestmap["iscached"]!! as Boolean){
            val cache = cacheMap?.get(requestmap["url"]!! as String)
            if(cache!=null) {
                // A cache hit is also delivered through runOnUiThread. If the fragment has no
                // activity, the callback is never called.
                activity?.runOnUiThread{
                    val response = mutableMapOf<String,Any?>()
                    response["status"] = 200
                    response["data"] = cache
                    request.callback.onResponse(gson.toJson(response))
                }
                return
            }
        }
        val builder = Request.Builder()
        //添加请求头
        if(requestmap.containsKey("header")){
            // header arrives as a string that holds JSON, so it is parsed a second time. Every
            // value must be a string or the cast fails.
            val reqhead = requestmap["header"]!! as String
            val reqheader = gson.fromJson(reqhead, Map::class.java)
            for (entry in reqheader.entries) {
                val k = entry.key as String
                val v = entry.value as String
                builder.header(k,v)
            }
        }
        builder.url(requestmap["url"]!! as String) //请求接口。如果需要传参拼接到接口后面。
        val httprequest = builder.get().build()
        val call = okHttpClient.newCall(httprequest)
        // OkHttp runs these callbacks on a worker thread, so every reply is posted to the UI
        // thread through the activity.
        call.enqueue(object : Callback {
            // Every transport failure is reported as status 404, whatever the IOException was.
            override fun onFailure(call: Call, e: IOException) {
                Log.d("RemoteServer", e.toString())
                activity?.runOnUiThread {
                    val response = mutableMapOf<String,Any?>()
                    response.put("status",404)
                    request.callback.onResponse(gson.toJson(response))
                }
            }
            @Throws(IOException::class)

            override fun onResponse(call: Call, res: Response) {
                // Only exactly 200 counts as success. Any other code, including other 2xx codes,
                // is passed back as status with no data.
                if(res.code==200) {
                    // Lower-cased before the check, so "Application/JSON" also counts as JSON
                    // here. A reply without a Content-Type is not JSON.
                    val responseContentType = (res.header("Content-Type") ?: "").toLowerCase()
                    if (responseContentType.contains("application/json")) {
                        // Reads the body in 1024-byte chunks, keeps an exact-size copy of each,
                        // then joins them, so the whole reply sits in memory before decoding.
                        // Example: 2500 bytes read in full chunks gives copies of 1024, 1024 and
                        // 452 bytes, and totallength 2500.
                        val stream = res.body!!.byteStream()
                        val buffers = ArrayList<ByteArray>()
                        var currentcount: Int
                        var totallength = 0
                        do {
                            val buffer = ByteArray(1024)
                            currentcount = stream.read(buffer, 0, buffer.size)
                            if(currentcount==-1) break
                            totallength += currentcount
                            val temp = ByteArray(currentcount)
                            for(i in 0 until currentcount){
                                temp[i] = buffer[i]
                            }
                            buffers.add(temp)
                        } while (true)
                        //缓冲区不足或者，将缓冲区数据，重新合并到一个新数组中。
                        val temp = ByteArray(totallength)
                        var index = 0;
                        for (chunk in buffers) {
                            for (byte in chunk) {
                                temp[index++] = byte
                            }
                        }
                        // Decoded as UTF-8 whatever charset the Content-Type names.
                        val responsestr = String(temp, Charsets.UTF_8)
                        activity?.runOnUiThread{
                            val response = mutableMapOf<String,Any?>()
                            response.put("status",200)
                            response.put("data",responsestr)
                            request.callback.onResponse(gson.toJson(response))
                        }
                    }else{
                        val stream = res.body!!.byteStream()
                        // Built from the activity when the reply arrives. With no activity
                        // attached, append writes the text null in place of the files directory.
                        val storedir = StringBuilder().append(activity?.filesDir?.absolutePath).append(File.separator).append("ui").append(File.separator).append("tmp").toString()
                        val storedirfile = File(storedir)
                        Log.d("RemoteServer",storedirfile.absolutePath)
                        if (!storedirfile.exists()) {
                            storedirfile.mkdirs()
                        }
                        // Each download gets a fresh UUID, so repeated fetches of one URL leave
                        // separate files, and the table keeps only the newest path.
                        val filename = UUID.randomUUID().toString()
                        var fileos = FileOutputStream(storedirfile.absolutePath+ File.separator+filename)
                        // Streams straight to disk in MAX_BUFFER chunks, unlike the JSON branch,
                        // which holds the whole reply in memory.
                        val buffer = ByteArray(MAX_BUFFER)
                        var currentcount: Int
                        do {
                            currentcount = stream.read(buffer, 0, buffer.size)
                            if(currentcount==-1) break
                            fileos.write(buffer, 0, currentcount);
                        } while (true)
                        fileos.flush()
                        fileos.close()
                        //结束本地文件缓存
                        if(requestmap["iscached"]!! as Boolean){
                            // The stored path is relative to files/ui and matches the data
                            // returned below. needFlush is set after the put, so the next tick
                            // writes the new entry.
                            synchronized(cacheMap!!) { cacheMap?.put(requestmap["url"]!! as String,"tmp/"+filename) }
                            needFlush = true
                        }
                        activity?.runOnUiThread{
                            val response = mutableMapOf<String,Any?>()
                            response.put("status",200)
                            response.put("data","tmp"+File.separator+filename)
                            request.callback.onResponse(gson.toJson(response))
                        }
                    }
                }else{
                    activity?.runOnUiThread{
                        val response = mutableMapOf<String,Any?>()
                        response.put("status",res.code)
                        request.callback.onResponse(gson.toJson(response))
                    }
                }
            }
        })
    }

    /**
     * Takes the same parameters as get, except that iscached is not read. The data string becomes
     * the body, sent as application/json, and an empty body is sent when data is absent. Replies
     * are never cached or written to disk.
     */
    override fun post(request: ServerRequest) {
        val requestmap = gson.fromJson(request.pars,Map::class.java)
        // The !! holds because this literal is a valid media type.
        val JSON = "application/json".toMediaTypeOrNull()!!
        val requestbody = if(requestmap.containsKey("data")) requestmap["data"] as String else ""
        val body:RequestBody = RequestBody.create(JSON, requestbody)
        val builder = Request.Builder()
        if(requestmap.containsKey("header")){
            val reqhead = requestmap["header"]!! as String
            val reqheader = gson.fromJson(reqhead, Map::class.java)
            for (entry in reqheader.entries) {
                val k = entry.key as String
                val v = entry.value as String
                builder.header(k,v)
            }
        }
        builder.url(requestmap["url"]!! as String) //请求接口。如果需要传参拼接到接口后面。
        val httprequest = builder.post(body).build()
        val call = okHttpClient.newCall(httprequest)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.d("RemoteServer", e.toString())
                activity?.runOnUiThread{
                    val response = mutableMapOf<String,Any?>()
                    response.put("status",404)
                    request.callback.onResponse(gson.toJson(response))
                }
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, res: Response) {
                if(res.code==200) {
                    // Unlike get, this check is case-sensitive. A reply without a Content-Type is
                    // not JSON.
                    val responseContentType = res.header("Content-Type") ?: ""
                    if (responseContentType.contains("application/json")) {
                        val stream = res.body!!.byteStream()
                        val buffers = ArrayList<ByteArray>()
                        var currentcount: Int
                        var totallength = 0
                        do {
                            val buffer = ByteArray(1024)
                            currentcount = stream.read(buffer, 0, buffer.size)
                            if(currentcount==-1) break
                            totallength += currentcount
                            val temp = ByteArray(currentcount)
                            for(i in 0 until currentcount){
                                temp[i] = buffer[i]
                            }
                            buffers.add(temp)
                        } while (true)
                        //缓冲区不足或者，将缓冲区数据，重新合并到一个新数组中。
                        val temp = ByteArray(totallength)
                        var index = 0;
                        for (chunk in buffers) {
                            for (byte in chunk) {
                                temp[index++] = byte
                            }
                        }
                        val responsestr = String(temp, Charsets.UTF_8)
                        activity?.runOnUiThread{
                            val response = mutableMapOf<String,Any?>()
                            response.put("status",200)
                            response.put("data",responsestr)
                            request.callback.onResponse(gson.toJson(response))
                        }
                    }else{
                        // Buffered in memory like the JSON branch, because the whole reply is
                        // needed to Base64-encode it below.
                        val stream = res.body!!.byteStream()
                        val buffers = ArrayList<ByteArray>()
                        var currentcount: Int
                        var totallength = 0
                        do {
                            val buffer = ByteArray(1024)
                            currentcount = stream.read(buffer, 0, buffer.size)
                            if(currentcount==-1) break
                            totallength += currentcount
                            val temp = ByteArray(currentcount)
                            for(i in 0 until currentcount){
                                temp[i] = buffer[i]
                            }
                            buffers.add(temp)
                        } while (true)
                        //缓冲区不足或者，将缓冲区数据，重新合并到一个新数组中。
                        val temp = ByteArray(totallength)
                        var index = 0;
                        for (chunk in buffers) {
                            for (byte in chunk) {
                                temp[index++] = byte
                            }
                        }
                        activity?.runOnUiThread{
                            val response = mutableMapOf<String,Any?>()
                            response.put("status",200)
                            // A non-JSON reply is returned inline as a data URI labelled PNG
                            // whatever its real type; Base64.DEFAULT puts line breaks into the
                            // output.
                            response.put("data","data:image/png;base64,"+Base64.encodeToString(temp,Base64.DEFAULT))
                            request.callback.onResponse(gson.toJson(response))
                        }
                    }
                }else{
                    activity?.runOnUiThread{
                        val response = mutableMapOf<String,Any?>()
                        response.put("status",res.code)
                        request.callback.onResponse(gson.toJson(response))
                    }
                }
            }
        })
    }
}
