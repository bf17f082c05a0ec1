package lanvovia.supervisor;

/**
 * 空のページの印。
 */
interface Null {
}
