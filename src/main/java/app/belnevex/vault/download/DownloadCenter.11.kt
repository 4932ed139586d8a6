package app.belnevex.vault.download

import app.belnevex.vault.App
import app.belnevex.vault.crypto.EncryptingOutputStream
import java.io.IOException
import java.security.MessageDigest

class DownloadCenter(private val app: App) {
    companion object

    /**
     * Client headers (User-Agent, Referer, cookies) that go with a media request.
     */
    class MediaCtx(
        val userAgent: String?,
        val referer: String?,
        val cookies: String?
    )

    private class Saved(
        val key: String,
        val hls: Boolean,
        val name: String,
        val url: String,
        val ua: String?,
        val referer: String?,
        val cookies: String?,
        val cd: String?,
        val mime: String?
    ) {
        val ctx get() = MediaCtx(ua, referer, cookies)
        var partId: String? = null
        var fileKind = ""
        var identity: HttpResumeIdentity? = null
        var total = 0L
        var committed = 0L
        val segEnds = ArrayList<Long>()
        var parts = 0
        var fails = 0
    }

    // Writes a download into an encrypted partial file in the vault and hashes the bytes as they pass.
    // A resumed sink continues the existing partial file and starts counting from its committed size.
    private inner class Sink(val id: String=app.vault.newId(),resume:Boolean=false){var size=0L;private set;private val md=MessageDigest.getInstance("SHA-256");private val out:EncryptingOutputStream=(if(resume)app.vault.resumePartialWriter(id,md)else app.vault.openPartialWriter(id)).also{size=it.committed};private var closed=false;private val ownership=DownloadOwnership();fun registered(){ownership.registered()}fun write(b:ByteArray,o:Int,n:Int){out.write(b,o,n);md.update(b,o,n);size+=n}fun checkpoint():Long=out.checkpoint()
        /**
         * A second call returns the committed size without pausing again. A failed pause reports 0
         * committed bytes.
         */
        fun pause():Long{if(closed)return out.committed;closed=true;return runCatching{out.pause()}.getOrDefault(0L)}
        /**
         * Closing commits the partial file into the vault, and a failed commit surfaces as
         * IOException. sha() finalizes the digest, so only its first call gives the hash of the
         * written bytes.
         */
        fun close(){if(!closed){closed=true;out.close();if(!app.vault.commitPartial(id)){throw IOException("Не удалось сохранить файл")}}};fun sha():String=md.digest().joinToString(""){"%02x".format(it)}
        /**
         * Cleanup runs through the ownership guard. The writer is paused before the partial and
         * vault entries are deleted, and each failure is ignored.
         */
        fun abort(){ownership.abort{if(!closed){closed=true;runCatching{out.pause()}}
        runCatching{app.vault.deletePartial(id)};runCatching{app.vault.delete(id)}}}}

    // Throttles progress updates (at most every 250 ms unless forced) and checkpoints
    // (every 8 MiB or 10 s unless forced) for a running download.
    private inner class Ticker(val id:Long,val s:Saved,val sink:Sink){
        /**
         * The byte baseline starts at the sink's size, so a resumed download waits for 8 MiB of
         * new data before a size-based checkpoint.
         */
        private var lastUi=0L;private var lastCp=System.currentTimeMillis();private var lastCpBytes=sink.size
        suspend fun tick(total:Long,force:Boolean=false){
            val now=System.currentTimeMillis()
            if(force||now-lastUi>=250){lastUi=now;progress(id,sink.size,total)}
            // 8L*1024*1024 is 8,388,608 bytes. The size and time limits trigger independently.
            if(force||sink.size-lastCpBytes>=8L*1024*1024||now-lastCp>=10_000){
                lastCp=now;lastCpBytes=sink.size;val committed=sink.checkpoint()
                // Committed and fails change under the Saved lock. Any committed progress clears
                // the failure count.
                synchronized(s){s.committed=committed;if(committed>0)s.fails=0};persist()}};}}
