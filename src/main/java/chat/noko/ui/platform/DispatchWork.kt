/*
 * A JNA callback with one native pointer argument that may be null; as a fun interface it can be
 * written as a lambda.
 */
package chat.noko.ui.platform

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal fun interface DispatchWork : Callback {
    fun invoke(context: Pointer?)
}
