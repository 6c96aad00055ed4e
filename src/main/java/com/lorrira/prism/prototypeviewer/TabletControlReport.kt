/*
 * Wraps the receiver's report as a three-string function taking id, state and message.
 */
package com.lorrira.prism.prototypeviewer

internal class TabletControlReport(private val receiver: TabletControl) : (String, String, String) -> Unit {
    override fun invoke(id: String, state: String, message: String) {
        receiver.report(id, state, message)
    }
}
