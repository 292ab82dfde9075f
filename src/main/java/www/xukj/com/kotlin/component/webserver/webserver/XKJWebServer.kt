/*
 * Serves a static web UI over HTTP from the ui folder in the app's files directory, and keeps that
 * folder in step with a remote server by comparing MD5 hashes and downloading new archives.
 * start() runs everything on a two-thread pool. One task runs selfCheck to restore or upgrade the
 * ui folder, queues the update check on the other thread, and then binds Netty and blocks.
 * checkUpdate decides whether a new archive is needed and calls downloadComponent, which streams
 * to ui.zip.tmp and hands off to unzip. State persists across runs in the MD5, CONSISTENCY and
 * ISUPGRADE preference files: CONSISTENCY false means the files were never written or a rewrite
 * did not finish, and ISUPGRADE true means a downloaded ui.zip still waits to be unpacked.
 */
package www.xukj.com.kotlin.component.webserver.webserver

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import com.google.gson.Gson

import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.ChannelOption
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioServerSocketChannel

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup

import www.xukj.com.kotlin.component.notification.sendXKJOrderedBroadcast

/**
 * port is the TCP port bound by start(); content supplies assets, filesDir, SharedPreferences and
 * the Context for every broadcast.
 */
class XKJWebServer(val port:Int,val content:Context) {

    /**
     * With two threads, the server task holds one for its whole life because it blocks on
     * closeFuture, so the update task and every retry run one after another on the other thread.
     */
    private val poolThread: ExecutorService
    private val okHttpClient : OkHttpClient
    private val gson = Gson()
    /**
     * Holds the stored MD5 (empty string if none) once the update task loads it; checkUpdate
     * replaces it with the remote hash, and unzip persists that value.
     */
    private var md5str:String? = null
    /**
     * Loaded by the update task before checkUpdate runs; its "server" entry is the base URL for
     * both the MD5 check and the download.
     */
    private val properties = Properties()
    /**
     * Each failed attempt increments a counter, and a success resets it to 0. Once a counter
     * exceeds MAX_RETRY_COUNT, UPDATEFAILURE is broadcast and no retry is queued. The first
     * attempt plus MAX_RETRY_COUNT retries therefore all run before giving up.
     */
    private var download_try_count:Int = 0
    private var md5_try_count:Int = 0
    /**
     * bossGroup accepts connections and workGroup handles the accepted channels; stop() shuts both
     * down.
     */
    private val bossGroup = NioEventLoopGroup()
    private val workGroup = NioEventLoopGroup()
    init {
        poolThread = Executors.newFixedThreadPool(2)
        // The same client and timeouts serve both the MD5 request and the archive download.
        okHttpClient = OkHttpClient.Builder().connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(10,TimeUnit.SECONDS)
                .writeTimeout(10,TimeUnit.SECONDS)
                .build()
    }

    /**
     * Returns at once; setup, unpacking, update checking and serving all happen on poolThread.
     */
    fun start() {
        val bootstrap = ServerBootstrap()
        // SO_REUSEADDR lets the port be bound again while an earlier socket on it is still in
        // TIME_WAIT; each accepted connection gets its pipeline from HttpServerInitializer.
        bootstrap.group(bossGroup, workGroup)
                .option(ChannelOption.SO_REUSEADDR,true)
                .channel(NioServerSocketChannel::class.java)
                .childHandler(HttpServerInitializer(content))
        val task = object :Runnable{
            override fun run() {
                // Runs synchronously before bind, so the ui folder is complete before the first
                // request can be served.
                selfCheck()
                val updateTask = object : Runnable{
                    override fun run() {
                        // Must run before checkUpdate, because both request URLs are built from
                        // the "server" property.
                        content.assets.open("config.properties").use { properties.load(it) }
                        md5str = content.getSharedPreferences("MD5",Context.MODE_PRIVATE).getString("MD5","")
                        checkUpdate()
                    }
                }
                // Queued only after selfCheck, so it reads the MD5 that copyAssetsToDocument may
                // have just written.
                poolThread.execute(updateTask)
                // sync() waits for the bind; if the port cannot be bound, the error is thrown out
                // of this task and nothing is served.
                val future = bootstrap.bind(InetSocketAddress(port)).sync()
                Log.d("XKJWebServer", "server start up on port$port")
                // Keeps this pool thread busy until the server channel closes, such as when stop()
                // shuts the event loops down.
                future.channel().closeFuture().sync()
            }
        }
        poolThread.execute(task)
    }

    /** Closes the port and ends the server's event loops. */
    fun stop() {
        bossGroup.shutdownGracefully()
        workGroup.shutdownGracefully()
    }

    /**
     * Handles three cases. If CONSISTENCY is true and ISUPGRADE is false, nothing happens. If both
     * are true, the staged ui.zip is unpacked over an emptied ui folder. If CONSISTENCY is false
     * (first run or an interrupted rewrite), ui.zip and ui are rebuilt from the bundled asset.
     */
    private fun selfCheck() {
        val consistency = content.getSharedPreferences("CONSISTENCY", Context.MODE_PRIVATE)
        val consistencyEdit = consistency.edit()
        val checkstatus = consistency.getBoolean("CONSISTENCY", false)
        val isupgrade = content.getSharedPreferences("ISUPGRADE", Context.MODE_PRIVATE)
        val isupgradeEdit = isupgrade.edit()
        if(checkstatus)
        {
            val upgradejudge :Boolean = isupgrade.getBoolean("ISUPGRADE",false)
            if(upgradejudge)
            {
                // CONSISTENCY goes false before ui is deleted, so a crash during unpacking makes
                // the next start take the rebuild-from-assets branch.
                consistencyEdit.clear()
                consistencyEdit.putBoolean("CONSISTENCY",false)
                consistencyEdit.commit()
                // The old folder is removed first, so files that are missing from the new archive
                // do not linger.
                removeRootDoc(File(content.filesDir.absolutePath + File.separator + "ui"))
                //版本升级
                val zipFile = ZipFile(content.filesDir.absolutePath + File.separator + "ui.zip")
                var uiZipEntryEnum = zipFile.entries()
                for(zipEntry in uiZipEntryEnum){
                    // Skips any entry whose resolved path escapes filesDir, for example a name
                    // like "../shared_prefs/x.xml".
                    if (!isInsideFilesDir(File(content.filesDir,zipEntry.name))) {
                        continue
                    }
                    if(zipEntry.isDirectory)
                    {
                        val tdir = File(content.filesDir,zipEntry.name)
                        tdir.mkdirs()
                        continue
                    }
                    val file = File(content.filesDir,zipEntry.name)
                    // Parent folders are created here because an archive may list a file without
                    // listing its directory first.
                    if (!file.parentFile.exists())
                    {
                        file.parentFile.mkdirs()
                    }
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    var zipInputStream = zipFile.getInputStream(zipEntry)
                    // FileOutputStream truncates an existing file, so unpacking again overwrites
                    // it fully.
                    var fileOutputStream = FileOutputStream(file)
                    var dataBlock = ByteArray(MAX_BUFFER)
                    while (true) {
                        val readLength = zipInputStream.read(dataBlock)
                        if (readLength != -1) {
                            fileOutputStream.write(dataBlock, 0, readLength)
                        } else {
                            break
                        }
                    }
                    fileOutputStream.flush()
                    fileOutputStream.close()
                    zipInputStream.close()
                }
                //解压结束
                zipFile.close()
                // CONSISTENCY=true is committed last, so it marks success only after the files and
                // ISUPGRADE are written.
                isupgradeEdit.clear()
                isupgradeEdit.putBoolean("ISUPGRADE",false)
                isupgradeEdit.commit()
                consistencyEdit.clear()
                consistencyEdit.putBoolean("CONSISTENCY", true)
                consistencyEdit.commit()
            }
        }
        else{
            //从asset中copy静态文件包到document
            removeRootDoc(File(content.filesDir.absolutePath + File.separator + "ui.zip"))
            removeRootDoc(File(content.filesDir.absolutePath + File.separator + "ui"))
            // Writes a fresh ui.zip from assets and resets the MD5 preference to the bundled hash
            // before unpacking.
            copyAssetsToDocument()
            val zipFile = ZipFile(content.filesDir.absolutePath + File.separator + "ui.zip")
            var uiZipEntryEnum = zipFile.entries()
            for(zipEntry in uiZipEntryEnum){
                if (!isInsideFilesDir(File(content.filesDir,zipEntry.name))) {
                    continue
                }
                if(zipEntry.isDirectory)
                {
                    val tdir = File(content.filesDir,zipEntry.name)
                    tdir.mkdirs()
                    continue
                }
                val file = File(content.filesDir,zipEntry.name)
                if (!file.parentFile.exists())
                {
                    file.parentFile.mkdirs()
                }
                if (!file.exists())
                {
                    file.createNewFile()
                }
                var zipInputStream = zipFile.getInputStream(zipEntry)
                var fileOutputStream = FileOutputStream(file)
                var dataBlock = ByteArray(MAX_BUFFER)
                while (true) {
                    val readLength = zipInputStream.read(dataBlock)
                    if (readLength != -1) {
                        fileOutputStream.write(dataBlock, 0, readLength)
                    } else {
                        break
                    }
                }
                fileOutputStream.flush()
                fileOutputStream.close()
                zipInputStream.close()
            }
            //解压结束
            zipFile.close()
            // Same ending as the upgrade branch: ISUPGRADE is cleared, and CONSISTENCY becomes
            // true only after unpacking finishes.
            isupgradeEdit.clear()
            isupgradeEdit.putBoolean("ISUPGRADE",false)
            isupgradeEdit.commit()
            consistencyEdit.clear()
            consistencyEdit.putBoolean("CONSISTENCY", true)
            consistencyEdit.commit()
        }
    }

    /**
     * Sends a GET to server + CheckMd5URL and expects a JSON object with status, md5, minversion,
     * maxversion and filesize. Gson turns JSON numbers into Double, so each number is read as
     * Double and then converted. Example: with minversion 3 and maxversion 5, a local UI version
     * of 4 takes the non-forced path, while 2 or 6 forces the update.
     */
    private fun checkUpdate()
    {
        val request = Request.Builder().url(properties.getProperty("server") + CheckMd5URL).build()
        okHttpClient.newCall(request).enqueue(object : Callback{
            // Runs on an OkHttp thread; the retry is queued on poolThread with a one-second pause
            // before it calls checkUpdate again.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("XKJWebServer", e.toString())
                md5_try_count++
                if(md5_try_count > MAX_RETRY_COUNT){
                    val intent = Intent("UPDATEFAILURE")
                    sendXKJOrderedBroadcast(content,intent)
                    //尝试更新静态文件包5次以上
                }
                else{
                    poolThread.execute {
                        try {
                            Thread.sleep(1000)
                        } catch (e: InterruptedException) {
                        }
                        checkUpdate()
                    }
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // An error status is a failed attempt; its body is no answer.
                if (!response.isSuccessful) {
                    response.close()
                    // Sends a non-2xx status through onFailure, so it counts toward the same retry
                    // limit as a network error.
                    onFailure(call, IOException("HTTP " + response.code))
                    return
                }
                //访问成功的话就清空count
                md5_try_count = 0
                val resmap = gson.fromJson(response.body!!.string(),Map::class.java) as Map<String,Any>
                // Any status other than "success" ends the check with no broadcast and no retry.
                if(resmap["status"] as String == "success")
                {
                    // Updates only when the remote hash is non-empty and differs from the stored
                    // one. md5str is replaced at once so that unzip later persists the new value.
                    if(resmap["md5"] as String != md5str && resmap["md5"] as String != "")
                    {
                        md5str = resmap["md5"] as String
                        // Reads the version meta tag from ui/index.html; returns 0 if there is no
                        // such tag.
                        val curUiVersion = getCurrentUiVersion()
                        if(curUiVersion>=(resmap["minversion"] as Double).toInt()
                                && curUiVersion <= (resmap["maxversion"] as Double).toInt())
                        {
                            Log.d("XKJWebServer", "非强制更新")
                            // On the non-forced path, UPDATEACCOMPLISH is sent before downloading;
                            // the current UI stays in use and the new archive is only staged for
                            // the next start.
                            val intent = Intent("UPDATEACCOMPLISH")
                            sendXKJOrderedBroadcast(content,intent)
                            downloadComponent(false,resmap["filesize"] as Double)
                        }else{
                            Log.d("XKJWebServer", "需要强制更新")
                            // On the forced path, the archive is downloaded and unpacked
                            // immediately, and UPDATEACCOMPLISH follows only after unzip.
                            downloadComponent(true,resmap["filesize"] as Double)
                        }
                    }else{
                        Log.d("XKJWebServer", "不需要更新")
                        val intent = Intent("UPDATEACCOMPLISH")
                        sendXKJOrderedBroadcast(content,intent)
                    }

                }
            }
        })
    }
    /**
     * Both branches stream server + UiDownURL into ui.zip.tmp and then call unzip with the same
     * flag. Only the forced branch broadcasts progress and a final UPDATEACCOMPLISH. totalsize is
     * the server's filesize, used only for progress.
     */
    private fun downloadComponent(forceupdate: Boolean, totalsize: Double) {
        if(forceupdate){
            // Counts bytes received in this call; a retry calls downloadComponent again and so
            // starts over at 0.
            var rec: Int = 0
            val request = Request.Builder().url(properties.getProperty("server") + UiDownURL).build()
            okHttpClient.newCall(request).enqueue(object : Callback{
                override fun onFailure(call: Call, e: IOException) {
                    Log.d("XKJWebServer", e.toString())
                    download_try_count++
                    if(download_try_count > MAX_RETRY_COUNT){
                        val intent = Intent("UPDATEFAILURE")
                        sendXKJOrderedBroadcast(content,intent)
                        //尝试下载静态文件包5次以上
                    }
                    else{
                        poolThread.execute {
                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                            }
                            downloadComponent(forceupdate,totalsize)
                        }
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body stream is opened before the status check so that the finally block
                    // can close it in every case.
                    val inputStream: InputStream = response.body!!.byteStream()
                    var dataBlock = ByteArray(MAX_BUFFER)
                    // Writing to a .tmp file means a partial download never replaces ui.zip.
                    val fileOutputStream = FileOutputStream(content.filesDir.absolutePath + File.separator + "ui.zip.tmp")
                    try {
                        // An error status is a failed download; its body is not the archive.
                        if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                        while (true) {
                            val readLength = inputStream.read(dataBlock)
                            if (readLength != -1) {
                                fileOutputStream.write(dataBlock, 0, readLength)
                                rec += readLength
                                // Sends one progress broadcast per chunk read. Example: with
                                // filesize 2000000.0 and 30000 bytes received so far, the extra
                                // "UPDATEPROCESS" holds {"total":2000000,"current":30000}.
                                val intent = Intent("UPDATEPROCESS")
                                val bundle = Bundle()
                                val map = mutableMapOf<String, Any>()
                                map.put("total",totalsize.toLong())
                                map.put("current",rec)
                                val resString = gson.toJson(map)
                                bundle.putString("UPDATEPROCESS", resString)
                                intent.putExtras(bundle)
                                sendXKJOrderedBroadcast(content,intent)

                            } else {
                                //下载完毕
                                break
                            }
                        }
                        fileOutputStream.flush()
                        // Resets the counter before unzip; an IOException thrown by unzip still
                        // lands in the catch below and counts as a failed download.
                        download_try_count = 0
                        unzip(forceupdate)
                        val intent = Intent("UPDATEACCOMPLISH")
                        sendXKJOrderedBroadcast(content,intent)
                    } catch (e: IOException) {
                        // On failure, the partial .tmp is deleted, the counter is bumped and,
                        // below the limit, the download is queued again after a one-second pause
                        // on this callback thread.
                        File(content.filesDir.absolutePath + File.separator + "ui.zip.tmp").delete()
                        download_try_count++
                        if(download_try_count > MAX_RETRY_COUNT){
                            val intent = Intent("UPDATEFAILURE")
                            sendXKJOrderedBroadcast(content,intent)
                            //尝试下载静态文件包5次以上
                        }
                        else{
                            Thread.sleep(1000)
                            poolThread.execute {
                                downloadComponent(forceupdate,totalsize)
                            }
                        }
                    } finally {
                        // Both streams are closed whether the download succeeds, fails or is
                        // retried.
                        inputStream.close()
                        fileOutputStream.close()
                    }
                }
            })
        }else{
            // Same download as the forced branch, but silent: no progress or completion
            // broadcasts, and unzip(false) only stages the archive.
            val request = Request.Builder().url(properties.getProperty("server") + UiDownURL).build()
            okHttpClient.newCall(request).enqueue(object : Callback{
                override fun onFailure(call: Call, e: IOException) {
                    Log.d("XKJWebServer", e.toString())
                    download_try_count++
                    if(download_try_count > MAX_RETRY_COUNT){
                        val intent = Intent("UPDATEFAILURE")
                        sendXKJOrderedBroadcast(content,intent)
                        //尝试下载静态文件包5次以上
                    }
                    else{
                        poolThread.execute {
                            try {
                                Thread.sleep(1000)
                            } catch (e: InterruptedException) {
                            }
                            downloadComponent(forceupdate,totalsize)
                        }
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    val inputStream: InputStream = response.body!!.byteStream()
                    var dataBlock = ByteArray(MAX_BUFFER)
                    val fileOutputStream = FileOutputStream(content.filesDir.absolutePath + File.separator + "ui.zip.tmp")
                    try {
                        // An error status is a failed download; its body is not the archive.
                        if (!response.isSuccessful) throw IOException("HTTP " + response.code)
                        while (true) {
                            val readLength = inputStream.read(dataBlock)
                            if (readLength != -1) {
                                fileOutputStream.write(dataBlock, 0, readLength)
                            } else {
                                //下载完毕
                                break
                            }
                        }
                        fileOutputStream.flush()
                        download_try_count = 0
                        unzip(forceupdate)
                    } catch (e: IOException) {
                        File(content.filesDir.absolutePath + File.separator + "ui.zip.tmp").delete()
                        download_try_count++
                        if(download_try_count > MAX_RETRY_COUNT){
                            val intent = Intent("UPDATEFAILURE")
                            sendXKJOrderedBroadcast(content,intent)
                            //尝试下载静态文件包5次以上
                        }
                        else{
                            Thread.sleep(1000)
                            poolThread.execute {
                                downloadComponent(forceupdate,totalsize)
                            }
                        }
                    } finally {
                        inputStream.close()
                        fileOutputStream.close()
                    }
                }
            })
        }
    }

    /**
     * Copies the bundled ui.zip from assets into filesDir and stores the config's uimd5 as the
     * current MD5, so the next update check compares against the bundled archive. The copy loop
     * ends on the first read that returns 0 or less.
     */
    private fun copyAssetsToDocument() {
        Log.d("XKJWebServer", "将资源文件拷贝到Doc目录")
        val inputStream  =  content.getResources().getAssets().open("ui.zip")
        val fileOutputStream = FileOutputStream(content.filesDir.absolutePath + File.separator + "ui.zip")
        val dataBlock = ByteArray(MAX_BUFFER)
        var readLength = inputStream.read(dataBlock)
        while(readLength > 0){
            fileOutputStream.write(dataBlock,0,readLength)
            readLength = inputStream.read(dataBlock)
        }
        fileOutputStream.close()
        inputStream.close()
        // A local Properties object is used because this runs inside selfCheck, before the update
        // task has loaded the field.
        val properties = Properties()
        content.assets.open("config.properties").use { properties.load(it) }

        val md5SP = content.getSharedPreferences("MD5",Context.MODE_PRIVATE)

        val md5Edit = md5SP.edit()
        md5Edit.clear()
        // Kotlin's getValue throws NoSuchElementException if config.properties has no uimd5 key.
        md5Edit.putString("MD5", properties.getValue("uimd5") as String)
        md5Edit.commit()
    }

    /**
     * When forceupdate is true, it swaps in the new archive, unpacks it at once and records the
     * new MD5, bracketed by CONSISTENCY false and true. When false, it only replaces ui.zip,
     * records the MD5 and sets ISUPGRADE so that selfCheck unpacks the archive at the next start.
     */
    private fun unzip(forceupdate: Boolean) {
        if(forceupdate){
            val consistency = content.getSharedPreferences("CONSISTENCY",Context.MODE_PRIVATE)
            val consistencyEdit = consistency.edit()
            val md5sp = content.getSharedPreferences("MD5",Context.MODE_PRIVATE)
            val md5spEdit = md5sp.edit()
            val isUpgrade = content.getSharedPreferences("ISUPGRADE",Context.MODE_PRIVATE)
            val isUpgradeEdit = isUpgrade.edit()
            // 此处一定要将一致性状态修改为false
            consistencyEdit.clear()
            consistencyEdit.putBoolean("CONSISTENCY",false)
            consistencyEdit.commit()
            // Both the old folder and the old archive are removed before the renamed .tmp becomes
            // ui.zip.
            removeRootDoc(File(content.filesDir.absolutePath + File.separator + "ui"))
            removeRootDoc(File(content.filesDir.absolutePath + File.separator + "ui.zip"))
            File(content.filesDir.absolutePath + File.separator + "ui.zip.tmp").renameTo(File(content.filesDir.absolutePath + File.separator + "ui.zip"))
            val zipFile = ZipFile(content.filesDir.absolutePath + File.separator + "ui.zip")
            val uiZipEntryEnum = zipFile.entries()
            for(zipEntry in uiZipEntryEnum){
                if (!isInsideFilesDir(File(content.filesDir,zipEntry.name))) {
                    continue
                }
                if(zipEntry.isDirectory)
                {
                    val  tdir = File(content.filesDir,zipEntry.name)
                    tdir.mkdirs()
                    continue;
                }
                val file = File(content.filesDir,zipEntry.name)
                if (!file.parentFile.exists())
                {
                    file.parentFile.mkdirs()
                }
                if (!file.exists())
                {
                    file.createNewFile()
                }
                var zipInputStream = zipFile.getInputStream(zipEntry)
                var fileOutputStream = FileOutputStream(file)
                var dataBlock = ByteArray(MAX_BUFFER)
                while (true) {
                    val readLength = zipInputStream.read(dataBlock)
                    if (readLength != -1) {
                        fileOutputStream.write(dataBlock, 0, readLength)
                    } else {
                        break
                    }
                }
                fileOutputStream.flush()
                fileOutputStream.close()
                zipInputStream.close()
            }
            //解压结束
            zipFile.close()
            //更新MD5
            md5spEdit.clear()
            // md5str is the remote hash that checkUpdate accepted; after this, future checks skip
            // this archive.
            md5spEdit.putString("MD5",md5str)
            md5spEdit.commit()
            //更新isupgrade
            isUpgradeEdit.clear()
            isUpgradeEdit.putBoolean("ISUPGRADE",false)
            isUpgradeEdit.commit()
            //修改一致性状态
            consistencyEdit.clear()
            consistencyEdit.putBoolean("CONSISTENCY", true)
            consistencyEdit.commit()
        }else{
            val consistency = content.getSharedPreferences("CONSISTENCY",Context.MODE_PRIVATE)
            val consistencyEdit = consistency.edit()
            val isUpgrade = content.getSharedPreferences("ISUPGRADE",Context.MODE_PRIVATE)
            val isUpgradeEdit = isUpgrade.edit()
            val md5sp = content.getSharedPreferences("MD5",Context.MODE_PRIVATE)
            val md5spEdit = md5sp.edit()
            //修改一致性状态为false
            consistencyEdit.clear()
            consistencyEdit.putBoolean("CONSISTENCY",false)
            consistencyEdit.commit()
            // The ui folder is left untouched, so the running server keeps serving the old files.
            removeRootDoc(File(content.filesDir.absolutePath + File.separator + "ui.zip"))
            File(content.filesDir.absolutePath + File.separator + "ui.zip.tmp").renameTo(File(content.filesDir.absolutePath + File.separator + "ui.zip"))
            //更新MD5
            md5spEdit.clear()
            md5spEdit.putString("MD5",md5str)
            md5spEdit.commit()
            //修改isupgrade
            isUpgradeEdit.clear()
            // ISUPGRADE=true hands the unpacking to selfCheck, which runs before the server is
            // bound on the next start.
            isUpgradeEdit.putBoolean("ISUPGRADE",true)
            isUpgradeEdit.commit()
            //修改一致性状态
            consistencyEdit.clear()
            consistencyEdit.putBoolean("CONSISTENCY", true)
            consistencyEdit.commit()
        }
    }

    /**
     * canonicalPath resolves ".." and symbolic links. The trailing separator on the base stops a
     * sibling directory such as "files2" from matching the prefix "files", and it also excludes
     * filesDir itself.
     */
    private fun isInsideFilesDir(file: File): Boolean {
        val base = content.filesDir.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    /**
     * Deletes depth-first, so each directory is empty before its own delete; a path that does not
     * exist is ignored.
     */
    private fun removeRootDoc(file: File){
        if (file.exists()) {
            if(file.isDirectory)
            {
                for(child in file.list()){
                    val c = File(file,child)
                    if(c.isDirectory)
                    {
                        removeRootDoc(c)
                    }else{
                        c.delete()
                    }
                }
                file.delete()
            }
            else{
                file.delete()
            }
        }
    }

    /**
     * If several version meta tags exist, the last one wins. For example, <meta name="version"
     * content="7"> gives 7. A missing index.html makes readText throw, and non-numeric content
     * makes toInt throw.
     */
    private fun getCurrentUiVersion(): Int {
        var resint :Int = 0
        val htmlStr =File(content.filesDir.absolutePath + File.separator + "ui" + File.separator + "index.html").readText()
        val document = Jsoup.parse(htmlStr)
        val metaTagList = document.getElementsByTag("meta")
        for (element in metaTagList) {
            if(element.attr("name") == "version")
            {
                resint = element.attr("content").toInt()
                Log.d("XKJWebServer", "当前UI版本号"+resint)
            }
        }
        return resint
    }
}
