/*
 * Pairs each VPN command with its namespaced action string, exposed through value.
 */
package com.sydetia.ilvpn

enum class VpnAction(val value: String) {
    ACTION_CONNECT("com.sydetia.ilvpn.CONNECT"),
    ACTION_DISCONNECT("com.sydetia.ilvpn.DISCONNECT")
}
