/*
 * Walks an ArrayMap's keys or values, or an ArraySet's elements, by position, reading each slot
 * through keyAt or valueAt and removing through removeAt on the owner. The index and the cached
 * size move together, so a removal steps the walk back by one.
 */
package androidx.collection

import dev.gallanor.DirectReader

// classId: 0 iterates map keys, 1 map values, 2 set elements
class `ArrayMap$KeyIterator` private constructor(@JvmField val owner: Any?, @JvmField val classId: Int, @JvmField var size: Int) : MutableIterator<Any?> {
    @JvmField var canRemove: Boolean = false
    @JvmField var index: Int = 0

    override fun hasNext(): Boolean {
        return index < size
    }

    /**
     * Reads the slot at index for the kind chosen by classId, then advances. For example, with
     * size 3, calls read slots 0, 1 and 2, and a fourth call throws.
     */
    override fun next(): Any? {
        if (!hasNext()) { throw NoSuchElementException() }
        val value = when (classId) {
            0 -> {
                (owner as ArrayMap<*, *>).keyAt(index)
            }
            1 -> {
                (owner as ArrayMap<*, *>).valueAt(index)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                (owner as ArraySet<Any?>).valueAt(index)
            }
        }
        index++
        canRemove = true
        return value
    }

    override fun remove() {
        // Only one removal is allowed per next(). A second call reports through
        // DirectReader.failState and returns without touching the owner.
        if (!canRemove) {
            DirectReader.failState("Call next() before removing an element.")
            return
        }
        // Steps back to the slot next() just returned, so the following element, which slides into
        // that slot, is read next. Size drops by one to match the owner's smaller count.
        index--
        when (classId) {
            0 -> {
                (owner as ArrayMap<*, *>).removeAt(index)
            }
            1 -> {
                (owner as ArrayMap<*, *>).removeAt(index)
            }
            else -> {
                (owner as ArraySet<Any?>).removeAt(index)
            }
        }
        size--
        canRemove = false
    }

    constructor(set: ArraySet<*>) : this(set, 2, set.size)

    constructor(map: ArrayMap<*, *>, mode: Int) : this(map, mode, map.size)

    // The library's own ArrayMap makes its key iterator this way.
    constructor(map: ArrayMap<*, *>) : this(map, 0)

    constructor(size: Int) : this(null, 0, size)
}
