/*
 * Exposes its random property by fetching the current value of a private RandomThreadLocal on
 * every read.
 */
package app.random

import java.util.Random

class SharedRandom2() : RandomSource() {
    private val threadLocal = RandomThreadLocal()

    override val random: Random get() = threadLocal.get()
}
