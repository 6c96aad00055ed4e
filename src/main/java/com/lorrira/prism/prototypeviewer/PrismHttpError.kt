/*
 * IOException carrying the HTTP status of a non-200 backend response.
 */
package com.lorrira.prism.prototypeviewer

import java.io.IOException

class PrismHttpError(val status: Int) : IOException("PRISM HTTP $status")
