// Stand-in for the OpenVPN library's service: this app starts no OpenVPN connection, so it is never connected.
package de.blinkt.openvpn.core

class OpenVPNService {
    val isConnected = false
}
