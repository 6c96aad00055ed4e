/*
 * Function object resolving a hash to the store's transition media file.
 */
package com.lorrira.prism.prototypeviewer

import java.io.File

internal class TransitionMediaReference(private val receiver: TabletStore) : (String) -> File {
    override fun invoke(hash: String): File = receiver.transitionMedia(hash)
}
