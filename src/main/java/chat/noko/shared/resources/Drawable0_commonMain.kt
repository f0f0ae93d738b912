/*
 * Declares two drawable resources as lazily created extension properties on Res.drawable, each
 * backed by one PNG under the MD prefix. It also registers both by short name through
 * _collectCommonMainDrawable0Resources, which fills the drawable map in ActualResourceCollectors.
 */
package chat.noko.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same prefix that Res.readBytes and Res.getUri prepend to relative paths.
 */
private const val MD: String = "composeResources/chat.noko.shared.resources/"

@delegate:ResourceContentHash(-16877414)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.noko_icon: DrawableResource by
      lazy { DrawableResource("drawable:noko_icon", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/noko_icon.png", -1, -1),
      )) }

@delegate:ResourceContentHash(907699173)
@OptIn(InternalResourceApi::class)
internal val Res.drawable.noko_mark: DrawableResource by
      lazy { DrawableResource("drawable:noko_mark", setOf(
        org.jetbrains.compose.resources.ResourceItem(setOf(), "${MD}drawable/noko_mark.png", -1, -1),
      )) }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Map keys leave out the "drawable:" prefix that the resource id carries.
  map.put("noko_icon", Res.drawable.noko_icon)
  map.put("noko_mark", Res.drawable.noko_mark)
}
