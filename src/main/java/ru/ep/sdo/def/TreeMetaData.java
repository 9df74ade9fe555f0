package ru.ep.sdo.def;

import com.jgoodies.binding.BindingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TreeMetaData {
	// карта соответсвия данных дочерние уровни->родительский уровень
	final private HashMap<Object, Object> levelsMap = new HashMap<Object, Object>();
	// Дублирует ключи предыдущей карты. Используется для возврата списка всех уровней дерева,а также для реализации рекурсии
	final private ArrayList<Object> levels = new ArrayList<Object>();
	// список уровней по которым рашается рекурсия
	final private ArrayList<Object> recursionLevels = new ArrayList<Object>();
	// карта обответствия уровень->системный идентификатор уровня
	final private HashMap<Object, Object> levelListIdMap = new HashMap<Object, Object>();
	// карта обответствия уровень -> порядок просмотра потомков текущего уровня в группе дочерних уровней
	final private HashMap<Object, Integer> levelPositionMap = new HashMap<Object, Integer>();

	public TreeMetaData() {
	};

	/**
	 * Each call appends levelId, so a repeated id is listed twice while the maps keep only its
	 * last parent, list id and position. The parent's list id is rewritten by every child.
	 */
	public void addLevel(Object parentLevelId, Object parentLevelListId, Object levelId, Object levelListId, boolean isRecursion,
			int pos) {
		levels.add(levelId);
		levelsMap.put(levelId, parentLevelId);
		if (isRecursion) {
			recursionLevels.add(levelId);
		}
		levelListIdMap.put(levelId, levelListId);
		levelListIdMap.put(parentLevelId, parentLevelListId);
		levelPositionMap.put(levelId, pos);
	}

	public Object getParentLevel(Object levelId) {
		return levelsMap.get(levelId);
	}

	public Object[] getLevels() {
		return levels.toArray();
	}

	/**
	 * Children come in registration order; a recursive parent is then inserted among them at its
	 * stored position, clamped. Children [A, B] with pos 5 give [A, B, P]; pos -1 gives [P, A, B].
	 */
	public Object[] getChildLevels(Object parentLevelId) {
		ArrayList<Object> childLevels = new ArrayList<Object>();
		Iterator<Object> iter = levels.iterator();
		while (iter.hasNext()) {
			Object levelId = iter.next();
			// Null-safe comparison, so null finds levels registered with a null parent.
			if (BindingUtils.equals(levelsMap.get(levelId), parentLevelId)) {
				childLevels.add(levelId);
			}
		}
		if (recursionLevels.contains(parentLevelId)) {
			int pos = levelPositionMap.get(parentLevelId);
			// проверим диапазон
			if (pos < 0) {
				pos = 0;
			}
			if (pos > childLevels.size()) {
				pos = childLevels.size();
			}
			childLevels.add(pos, parentLevelId);
		}
		return childLevels.toArray();
	}

	public boolean isRecursion(Object levelId) {
		return recursionLevels.contains(levelId);
	}

	public Object getListId(Object levelId) {
		return levelListIdMap.get(levelId);
	}

}
