package helium314.keyboard.keyboard

/** A key of the keyboard: its code and its bounds in the keyboard view. */
class Key(@JvmField val mCode: Int, val x: Int, val y: Int, @JvmField val mWidth: Int, @JvmField val mHeight: Int)

/** The keys of the keyboard view as laid out now. */
class Keyboard(private val keys: List<Key>) {
    @JvmField val mMostCommonKeyWidth: Int = keys.groupingBy { it.mWidth }.eachCount().maxByOrNull { it.value }?.key ?: 0

    fun getSortedKeys(): List<Key> = keys.sortedWith(compareBy({ it.y }, { it.x }))
}
