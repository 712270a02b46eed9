/*
 * Stand-in for the uni-app runtime's (io.dcloud.uts) collections, numbers and console, which no
 * registry serves: only the members that mChooseFile/Index.kt calls, written from those calls.
 */
package io.dcloud.uts

/** A key-value map, empty or filled from `[key, value]` pairs. */
class Map<K, V>(entries: List<List<Any?>>? = null) {
    private val store = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        entries?.forEach { store[it[0] as K] = it[1] as V }
    }

    fun get(key: K): V? = store[key]

    fun set(key: K, value: V): Map<K, V> {
        store[key] = value
        return this
    }
}

/** A JS-style array. */
open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(item: E): Number {
        add(item)
        return size
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

/** A JSON object whose keys are the properties its subclasses declare. */
open class UTSJSONObject {
    fun get(key: String): Any? {
        var type: Class<*>? = javaClass
        while (type != null) {
            val field = type.declaredFields.firstOrNull { it.name == key }
            if (field != null) {
                field.isAccessible = true
                return field.get(this)
            }
            type = type.superclass
        }
        return null
    }
}

object Math {
    fun min(a: Number, b: Number): Number = if (a <= b) a else b
}

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Number): Int =
    if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/** Adds one; an Int stays an Int. */
operator fun Number.inc(): Number = when (this) {
    is Int -> this + 1
    is Long -> this + 1
    else -> toDouble() + 1
}

object console {
    fun error(vararg args: Any?) {
        System.err.println(args.joinToString(" "))
    }
}
