/*
 * Plays a short notification sound from a raw resource through a SoundPool limited to one stream.
 * The sound is loaded at construction, and it plays only after the load-complete callback has
 * marked it ready.
 */
package net.velvebex.hoodroid.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.media.ToneGenerator
import net.velvebex.hoodroid.R

class OwlHootPlayer(context: Context) {

    private var soundPool: SoundPool? = null
    private var soundId: Int = 0
    /**
     * Written by the load-complete listener and read by play(), which may run on another thread.
     */
    @Volatile private var loaded: Boolean = false

    // Fallback tone kalau SoundPool tidak bisa dipakai
    private var toneFallback: ToneGenerator? = null

    init {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        val pool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attrs)
            .build()

        soundId = pool.load(context, R.raw.owl_hoot, 1)

        pool.setOnLoadCompleteListener { _, sampleId, status ->
            if (status == 0 && sampleId == soundId) {
                loaded = true
            }
        }

        soundPool = pool
    }

    fun play() {
        val pool = soundPool
        // Before loading succeeds, or after release(), the sound is skipped; the ?. call plays no
        // tone while toneFallback is null.
        if (pool == null || !loaded || soundId == 0) {
            // fallback
            toneFallback?.startTone(ToneGenerator.TONE_PROP_ACK, 200)
            return
        }

        // volume max, priority 1, loop 0, rate 1.0
        pool.play(soundId, 1f, 1f, 1, 0, 1f)
    }

    /**
     * Errors from releasing are ignored and both fields are cleared, so later play() calls take
     * the fallback path and a second release() does nothing.
     */
    fun release() {
        try { soundPool?.release() } catch (_: Throwable) {}
        soundPool = null

        try { toneFallback?.release() } catch (_: Throwable) {}
        toneFallback = null
    }
}
