/*
 * Holds the app's fixed colour values, a shared corner shape and the composable that installs them
 * as a Material 3 expressive theme. NokoTheme picks one of three schemes for each call: the dark
 * scheme with its background, surface and container roles darkened, the dark scheme as it is, or
 * the light scheme. The chosen scheme and the expressive motion scheme go to
 * MaterialExpressiveTheme, which makes them available to everything composed inside content. Both
 * schemes are constant values, so every screen under NokoTheme sees the same colours for a given
 * pair of dark and amoled flags.
 */
package chat.noko.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** The brand colour, the colour of the app mark. */
val NokoBrandPurple: Color = Color(0xFF7C4DFF)

/** Shape of every outlined text field and of the recent-chat rows. */
val nokoFieldShape: Shape = RoundedCornerShape(16.dp)

/** Light scheme seeded from [NokoBrandPurple]. */
private val NokoLightColors: ColorScheme = lightColorScheme(
    primary = Color(0xFF6A3DE8),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8DDFF),
    onPrimaryContainer = Color(0xFF22005D),
    secondary = Color(0xFF625B71),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8DEF8),
    onSecondaryContainer = Color(0xFF1E192B),
    tertiary = Color(0xFF7E5260),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFD9E3),
    onTertiaryContainer = Color(0xFF31101D),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    background = Color(0xFFFDF7FF),
    onBackground = Color(0xFF1D1B20),
    surface = Color(0xFFFDF7FF),
    onSurface = Color(0xFF1D1B20),
    surfaceVariant = Color(0xFFE7E0EB),
    onSurfaceVariant = Color(0xFF49454E),
    outline = Color(0xFF7A757F),
    outlineVariant = Color(0xFFCAC4CF),
    inverseSurface = Color(0xFF322F35),
    inverseOnSurface = Color(0xFFF5EFF7),
    inversePrimary = Color(0xFFCFBCFF),
    surfaceContainerLowest = Color.White,
    surfaceContainerLow = Color(0xFFF8F1FA),
    surfaceContainer = Color(0xFFF2ECF4),
    surfaceContainerHigh = Color(0xFFECE6EE),
    surfaceContainerHighest = Color(0xFFE6E0E9),
)

/** Dark scheme seeded from [NokoBrandPurple]. */
private val NokoDarkColors: ColorScheme = darkColorScheme(
    primary = Color(0xFFCFBCFF),
    onPrimary = Color(0xFF381E72),
    primaryContainer = Color(0xFF5427D0),
    onPrimaryContainer = Color(0xFFE8DDFF),
    secondary = Color(0xFFCBC2DB),
    onSecondary = Color(0xFF332D41),
    secondaryContainer = Color(0xFF4A4458),
    onSecondaryContainer = Color(0xFFE8DEF8),
    tertiary = Color(0xFFEFB8C8),
    onTertiary = Color(0xFF4A2532),
    tertiaryContainer = Color(0xFF633B48),
    onTertiaryContainer = Color(0xFFFFD9E3),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    background = Color(0xFF141218),
    onBackground = Color(0xFFE6E0E9),
    surface = Color(0xFF141218),
    onSurface = Color(0xFFE6E0E9),
    surfaceVariant = Color(0xFF49454E),
    onSurfaceVariant = Color(0xFFCAC4CF),
    outline = Color(0xFF948F99),
    outlineVariant = Color(0xFF49454E),
    inverseSurface = Color(0xFFE6E0E9),
    inverseOnSurface = Color(0xFF322F35),
    inversePrimary = Color(0xFF6A3DE8),
    surfaceContainerLowest = Color(0xFF0F0D13),
    surfaceContainerLow = Color(0xFF1D1B20),
    surfaceContainer = Color(0xFF211F26),
    surfaceContainerHigh = Color(0xFF2B2930),
    surfaceContainerHighest = Color(0xFF36343B),
)

/**
 * The app theme. [amoled] only applies in dark theme: backgrounds turn pure black.
 */
@OptIn(ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun NokoTheme(
    amoled: Boolean = false,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The branches are tried in order, so amoled only matters when darkTheme is true; for example,
    // darkTheme = false with amoled = true falls to the else branch and gets the light scheme
    // unchanged.
    val colorScheme = when {
        // copy keeps every other dark role, such as primary and the on-colours, and replaces only
        // the backgrounds. The two lowest containers become pure black, while the three higher
        // containers stay slightly above black, each a little lighter than the last, so raised
        // surfaces can still be told apart from the backdrop.
        darkTheme && amoled -> NokoDarkColors.copy(
            background = Color.Black,
            surface = Color.Black,
            surfaceContainerLowest = Color.Black,
            surfaceContainerLow = Color.Black,
            surfaceContainer = Color(0xFF0E0E10),
            surfaceContainerHigh = Color(0xFF17161A),
            surfaceContainerHighest = Color(0xFF201F23),
        )
        darkTheme -> NokoDarkColors
        else -> NokoLightColors
    }
    // MaterialExpressiveTheme belongs to the experimental expressive API, which is why the
    // function carries the OptIn annotation. darkTheme defaults to the system setting read during
    // composition, so a caller that passes nothing follows the device.
    MaterialExpressiveTheme(
        colorScheme = colorScheme,
        motionScheme = MotionScheme.expressive(),
        content = content,
    )
}
