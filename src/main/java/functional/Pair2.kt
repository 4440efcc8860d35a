package functional

import java.io.Serializable

/**
 * Represents a generic pair of two values.
 *
 * There is no meaning attached to values in this class, it can be used for any purpose.
 * Pair2 exhibits value semantics, i.e. two pairs are equal if both components are equal.
 *
 * @param A type of the first value.
 * @param B type of the second value.
 * @property first First value.
 * @property second Second value.
 * @constructor Creates a new instance of Pair2.
 */

public data class Pair2<out A, out B>(
    public val first: A,
    public val second: B
) : Serializable {

    /**
     * Returns string representation of the [Pair2] including its [first] and [second] values.
     */
    public override fun toString(): String = "($first, $second)"

    /**
     * Any Pair2 can match whatever its type arguments are. Components are compared with ==, so two
     * null components are equal.
     */
    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is Pair2<*, *> &&
                first == other.first &&
                second == other.second
    }

    /**
     * Null components hash as 0. For example, component hashes 1 and 2 give 31 * 1 + 2 = 33, which
     * stays consistent with equals.
     */
    override fun hashCode(): Int {
        var result = first?.hashCode() ?: 0
        result = 31 * result + (second?.hashCode() ?: 0)
        return result
    }
}
