/*
 * Provides a content-type function that yields null for any item, through a delegated lambda.
 */
package chat.noko.ui.screens

object MyCharactersScreenNullContentType : (Any?) -> Nothing? by { null }
