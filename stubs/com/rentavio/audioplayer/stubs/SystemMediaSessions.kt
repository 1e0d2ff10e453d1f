// Stand-in for the phone's media session service: as the system does, it passes a controller's
// transport controls and media buttons on to the session's callback. Robolectric's own session
// manager drops them.
package com.rentavio.audioplayer.stubs

import android.content.Intent
import android.media.session.ISession
import android.media.session.ISessionController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.view.KeyEvent
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers

@Implements(MediaSessionManager::class)
class SystemMediaSessions : ShadowMediaSessionManager() {

    // The session's side of the system: each controller command calls the session's callback binder.
    class Controls(private val cb: MediaSession.CallbackStub) {
        fun play(p: String) = cb.onPlay(p, 0, 0)
        fun pause(p: String) = cb.onPause(p, 0, 0)
        fun next(p: String) = cb.onNext(p, 0, 0)
        fun previous(p: String) = cb.onPrevious(p, 0, 0)
        fun stop(p: String) = cb.onStop(p, 0, 0)
        fun seekTo(p: String, pos: Long) = cb.onSeekTo(p, 0, 0, pos)
        fun sendMediaButton(p: String, key: KeyEvent): Boolean {
            cb.onMediaButtonFromController(p, 0, 0, Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, key))
            return true
        }
    }

    class Session(private val controller: ISessionController) {
        fun getController() = controller
    }

    @Implementation
    protected fun createSession(cb: MediaSession.CallbackStub, tag: String, info: Bundle?): ISession {
        val controller = ReflectionHelpers.createDelegatingProxy(ISessionController::class.java, Controls(cb))
        return ReflectionHelpers.createDelegatingProxy(ISession::class.java, Session(controller))
    }
}
