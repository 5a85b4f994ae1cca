/*
 * Adapts DialogInterface.OnClickListener to ServersActivity.onDialogClick, passing the captured
 * state along with the dialog and the chosen item index.
 */
package com.sydetia.ilvpn

import android.content.DialogInterface
import android.content.SharedPreferences
import kotlin.jvm.internal.Ref

/**
 * The four Ref.ObjectRef holders are shared mutable boxes, so anything stored into them is visible
 * to every other holder of the same ref.
 */
class ServersDialogListener( private val  host : Ref.ObjectRef<*>,
                             private val editor : SharedPreferences.Editor,
                             private val port : Ref.ObjectRef<*>,
                             private val preferences : SharedPreferences,
                             private val protocol : Ref.ObjectRef<*>,
                             private val dialogItemsArray : Ref.ObjectRef<*>,
                             private val activity : ServersActivity
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        ServersActivity.onDialogClick(host, editor, port, preferences, protocol, dialogItemsArray, activity, dialog, which)
    }
}
