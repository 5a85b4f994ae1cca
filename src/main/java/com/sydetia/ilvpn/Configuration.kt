/*
 * Byte sizes shared by the package: a control buffer size, plus default, minimum and maximum MTU
 * and MRU values.
 */
package com.sydetia.ilvpn

const val CONTROL_BUFFER_SIZE = 1500

const val DEFAULT_MTU = 1500
const val MIN_MTU = 68
const val MAX_MTU = 2000

const val DEFAULT_MRU = 1500
const val MIN_MRU = 68
const val MAX_MRU = 2000
