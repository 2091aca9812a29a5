/*
 * Comparison callback for GameUtils.sort; it also receives a type code and a descending flag from
 * the caller.
 */
package RenroNex;

//排序用的比较接口（GameUtils.sort）
public interface ElementComparator {

	int compare(Object a, Object b, int type, boolean desc);
}
