package app.random

import app.exceptions.RandomProvider
import java.io.Serializable

/** Base class for random number generators. */
abstract class Random2 {
    abstract fun nextInt(): kotlin.Int

    /**
     * The companion is itself a Random2, so Random2.nextInt() delegates to the instance from
     * RandomProvider, created once.
     */
    companion object Default: Random2(), Serializable {
        /** The default RNG instance */
        private val defaultRandom: Random2 = RandomProvider.provide()

        override fun nextInt() = defaultRandom.nextInt()
    }
}
