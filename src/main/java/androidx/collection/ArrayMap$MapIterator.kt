/*
 * Iterates an ArrayMap's entries by position and returns itself from next() as the entry, so key,
 * value, setValue, equals and hashCode all read the owner's slot at the current mIndex.
 * mEntryValid gates those accessors: next() sets it and remove() clears it. An entry kept after
 * the iterator moves reflects the new slot.
 */
package androidx.collection

import dev.gallanor.DirectReader

class `ArrayMap$MapIterator`(@JvmField val owner: ArrayMap<*, *>) : MutableIterator<Any?>, MutableMap.MutableEntry<Any?, Any?> {
    /**
     * mIndex is the slot last returned and starts one before the first. mEnd is the last slot, so
     * for size 3 hasNext holds while mIndex is -1, 0 or 1.
     */
    @JvmField var mIndex: Int = -1
    @JvmField var mEnd: Int = owner.size - 1
    @JvmField var mEntryValid: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (!mEntryValid) {
            DirectReader.failState("This container does not support retaining Map.Entry objects")
            return false
        }
        if (other !is Map.Entry<*, *>) { return false }
        return other.key == owner.keyAt(mIndex) && other.value == owner.valueAt(mIndex)
    }

    override val key: Any?
        get() {
            if (!mEntryValid) {
                DirectReader.failState("This container does not support retaining Map.Entry objects")
                return null
            }
            return owner.keyAt(mIndex)
        }

    override val value: Any?
        get() {
            if (!mEntryValid) {
                DirectReader.failState("This container does not support retaining Map.Entry objects")
                return null
            }
            return owner.valueAt(mIndex)
        }

    override fun hasNext(): Boolean {
        return mIndex < mEnd
    }

    override fun hashCode(): Int {
        if (!mEntryValid) {
            DirectReader.failState("This container does not support retaining Map.Entry objects")
            return 0
        }
        // Combines the key and value hashes with xor, with null counting as 0.
        val keyHash: Int = owner.keyAt(mIndex)?.hashCode() ?: 0
        val valueHash: Int = owner.valueAt(mIndex)?.hashCode() ?: 0
        return keyHash xor valueHash
    }

    override fun next(): MutableMap.MutableEntry<Any?, Any?> {
        if (!hasNext()) { throw NoSuchElementException() }
        mIndex++
        mEntryValid = true
        return this
    }

    override fun remove() {
        // Unlike the accessors, remove throws directly when no entry is current.
        if (!mEntryValid) {
            throw IllegalStateException()
        }
        owner.removeAt(mIndex)
        // Both bounds step back because the next entry refills the removed slot. The following
        // next() returns to this same position.
        mIndex--
        mEnd--
        mEntryValid = false
    }

    override fun setValue(newValue: Any?): Any? {
        if (!mEntryValid) {
            DirectReader.failState("This container does not support retaining Map.Entry objects")
            return null
        }
        // Writes through to the owner's slot at mIndex, so the map sees the change at once.
        @Suppress("UNCHECKED_CAST")
        return (owner as ArrayMap<Any?, Any?>).setValueAt(mIndex, newValue)
    }

    override fun toString(): String {
        // Reads key and value through the getters, so outside a valid entry each side goes through
        // the failState path.
        return "$key=$value"
    }
}
