package app.exceptions

import app.random.Random2
import app.random.SharedRandom
import java.lang.reflect.Method

/**
 * Platform helpers: registers suppressed exceptions through reflection and
 * supplies the default random source.
 */
abstract class SuppressionStrategy {

    /**
     * Returns the default random source.
     */
    open fun getStrategy(): Random2 = SharedRandom()

    /**
     * Adds [suppressed] to the suppressed exceptions of [self], when the
     * runtime offers Throwable.addSuppressed.
     *
     * @param self       the throwable that receives the suppressed exception.
     * @param suppressed the exception to add to the suppression list.
     */
    open fun addSuppressed(self: Throwable, suppressed: Throwable) {
        // Does nothing when the runtime lacks addSuppressed; an exception thrown by addSuppressed
        // itself, such as self-suppression, arrives wrapped in InvocationTargetException.
        SuppressionMethods.addSuppressedMethod?.invoke(self, suppressed)
    }

    private object SuppressionMethods {
        /*
         * @property getSuppressedMethod Throwable.getSuppressed()
         */
        @JvmStatic
        val getSuppressedMethod: Method?

        /**
         * @property addSuppressedMethod Throwable.addSuppressed(Throwable)
         */
        @JvmStatic
        val addSuppressedMethod: Method?

        init {
            // Looked up once, on first use of this object; methods lists only public members,
            // inherited ones included.
            val methods: Array<Method>  = Throwable::class.java.methods

            addSuppressedMethod = methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }

            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
