// Stand-in for the OpenVPN library's process thread: this app starts no OpenVPN process, so there is none to stop.
package de.blinkt.openvpn.core

class OpenVPNThread {
    fun stopProcess() {}
}
