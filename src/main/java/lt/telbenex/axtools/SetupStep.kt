package lt.telbenex.axtools

/** Steps of the lock pattern setup. */
internal sealed interface SetupStep {
  object TooShort : SetupStep
  object Confirm : SetupStep
  object Mismatch : SetupStep
  /**
   * The only step that carries the pattern's dots.
   */
  data class Done(val dots: List<Int>) : SetupStep
}
