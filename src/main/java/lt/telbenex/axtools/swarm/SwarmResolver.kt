/*
 * Resolves services one at a time from a FIFO queue deduplicated by name, with at most one
 * question outstanding. Every question carries the run number, and reset() bumps it so answers to
 * older questions no longer count. A give-up timer frees the slot if no answer comes within
 * giveUpMs.
 */
package lt.telbenex.axtools.swarm

/**
 * One swarm resolve at a time. Answers from an earlier run are stale.
 */
internal class SwarmResolver<T>(private val nameOf: (T) -> String, private val ask: (Question<T>) -> Unit, private val later: (Long, () -> Unit) -> Unit, private val giveUpMs: Long = 30_000, private val retryMs: Long = 1_000, private val maxAttempts: Int = 3) {
	internal class Question<T>(val service: T, internal val run: Int)

	private val queue = ArrayDeque<T>()
	private var asked: Question<T>? = null
	private var run = 0
	private val refusals = HashMap<String, Int>()

	fun found(service: T) {
		if (queue.none { nameOf(it) == nameOf(service) }) queue.addLast(service)
		next()
	}

	fun reset() {
		run++
		queue.clear()
		refusals.clear()
	}

	fun current(question: Question<T>) = question.run == run

	fun resolved(question: Question<T>): Boolean {
		finish(question)
		val fresh = question.run == run
		if (fresh) refusals.remove(nameOf(question.service))
		next()
		return fresh
	}

	fun failed(question: Question<T>, busy: Boolean) {
		finish(question)
		if (question.run == run) {
			val name = nameOf(question.service)
			// Busy refusals retry after retryMs until the count reaches maxAttempts: with 3,
			// counts 1 and 2 retry, and the third busy refusal drops the service.
			val count = (refusals.remove(name) ?: 0) + 1
			if (busy && count < maxAttempts) {
				refusals[name] = count
				later(retryMs) { if (question.run == run) found(question.service) }
			}
		}
		next()
	}

	private fun finish(question: Question<T>) {
		if (asked == question) asked = null
	}

	private fun next() {
		while (asked == null) {
			val service = queue.removeFirstOrNull() ?: return
			val question = Question<T>(service, run)
			asked = question
			later(giveUpMs) { if (asked == question) {
				asked = null
				next()
			} }
			try {
				ask(question)
			} catch (error: Exception) {
				finish(question)
				refusals.remove(nameOf(service))
			}
		}
	}
}
