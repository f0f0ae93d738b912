/*
 * Resolves relative resource paths against this package's composeResources directory to read their
 * bytes or get a URI. Its empty nested objects serve as receivers for resource properties.
 */
package chat.noko.shared.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

@Suppress(names = arrayOf("UNUSED"))
@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * For example, "drawable/noko_icon.png" is read as
   * "composeResources/chat.noko.shared.resources/drawable/noko_icon.png".
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/chat.noko.shared.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/chat.noko.shared.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
