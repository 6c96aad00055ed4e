/*
 * Wraps the receiver's pushRegieLayout as a function object taking the JSON state.
 */
package com.lorrira.prism.prototypeviewer

import org.json.JSONObject

internal class PushRegieLayoutReference(private val receiver: MainActivity) : (JSONObject) -> Unit {
    override fun invoke(state: JSONObject) {
        receiver.pushRegieLayout(state)
    }
}
