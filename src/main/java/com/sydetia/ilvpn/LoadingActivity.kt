package com.sydetia.ilvpn

var ads = 0

var apps = ""

var appstatus = 0

var disabledads = 0

var disabledadmobnativeads = 0

var disabledgamads = 0

var disabledgamnativeads = 0

var vpnstatus = 0

var vpnmode = 0

var dnsmode = 0

var setupdns1 = ""

var setupdns2 = ""

var ipaddr = ""

var adsense = 0

var exportipaddr = ""

var exportport = ""

var exportad = 0

var exportselect = 0

var adsratio = 0

var serverselect = 0

var customads = 0
