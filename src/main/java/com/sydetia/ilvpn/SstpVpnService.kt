/*
 * Keeps at most one ControlClient: a connect action stops any current client without retry and
 * starts a fresh one, while any other action stops the client and the service.
 */
package com.sydetia.ilvpn

import android.content.Intent
import android.net.VpnService

class SstpVpnService : VpnService() {
    private var controlClient: ControlClient? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return if (intent?.action == VpnAction.ACTION_CONNECT.value) {
            // kill(null) so the old client does not schedule a retry.
            controlClient?.kill(null)
            controlClient = ControlClient(this).also { it.run() }
            START_STICKY
        } else {
            controlClient?.kill(null)
            controlClient = null
            stopSelf()
            START_NOT_STICKY
        }
    }
}
