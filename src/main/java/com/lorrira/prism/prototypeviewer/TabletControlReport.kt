package com.lorrira.prism.prototypeviewer

/**
 * Forwards all three strings to TabletControl.report unchanged.
 */
internal class TabletControlReport(private val receiver: TabletControl) : (String, String, String) -> Unit {
    override fun invoke(p1: String, p2: String, p3: String) {
        receiver.report(p1, p2, p3)
    }
}
