package chat.noko.ui.screens

/** Default content type for list items: always null. */
public object HomeScreenNullContentType : Function1<Any?, Void?> {
  /**
   * Every item gets the same content type, so all rows share one reuse pool.
   */
  public override operator fun invoke(it: Any?) = null
}
