/*
 * Builds name-keyed maps of drawable, string, string-array, plural and font resources, each on
 * first access, by passing one shared mutable map to collector functions that insert entries into
 * it. Extension functions on Res then return those maps read-only. Each map is built once under
 * lazy, so the collectors run only when a getter is first called.
 */
package chat.noko.shared.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResources: Map<String, DrawableResource> by lazy {
    // The map is filled in place and then returned, and its declared Map type keeps callers from
    // changing it.
    mutableMapOf<String, DrawableResource>().also { map -> 
        chat.noko.shared.resources._collectCommonMainDrawable0Resources(map)
    }
}

@OptIn(InternalResourceApi::class)
private val allStringResources: Map<String, StringResource> by lazy {
    mutableMapOf<String, StringResource>().also { map -> 
        chat.noko.shared.resources._collectCommonMainString0Resources(map)
        // The collectors run in this order and insert with put, so if two of them add the same
        // key, the later entry replaces the earlier one.
        chat.noko.shared.resources._collectCommonMainString1Resources(map)
        chat.noko.shared.resources._collectCommonMainString2Resources(map)
        chat.noko.shared.resources._collectCommonMainString3Resources(map)
        chat.noko.shared.resources._collectCommonMainString4Resources(map)
        chat.noko.shared.resources._collectCommonMainString5Resources(map)
    }
}

@OptIn(InternalResourceApi::class)
private val allStringArrayResources: Map<String, StringArrayResource> by lazy {
    mutableMapOf<String, StringArrayResource>().also { map -> 
        chat.noko.shared.resources._collectCommonMainArray0Resources(map)
    }
}

@OptIn(InternalResourceApi::class)
private val allPluralStringResources: Map<String, PluralStringResource> by lazy {
    mutableMapOf<String, PluralStringResource>().also { map -> 
        chat.noko.shared.resources._collectCommonMainPlurals0Resources(map)
    }
}

@OptIn(InternalResourceApi::class)
private val allFontResources: Map<String, FontResource> by lazy {
    // No collector is called here, so getAllFontResources always returns an empty map.
    mutableMapOf<String, FontResource>().also { map -> 
    }
}

/**
 * Every call returns the same cached map, and the first call on any thread triggers the
 * collection.
 */
public fun Res.getAllDrawableResources(): Map<String, DrawableResource> = allDrawableResources

public fun Res.getAllStringResources(): Map<String, StringResource> = allStringResources

public fun Res.getAllStringArrayResources(): Map<String, StringArrayResource> = allStringArrayResources

public fun Res.getAllPluralStringResources(): Map<String, PluralStringResource> = allPluralStringResources

public fun Res.getAllFontResources(): Map<String, FontResource> = allFontResources
