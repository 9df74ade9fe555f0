package ru.ep.sdo.mapping;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.def.TreeMetaData;

public class TreeMapping extends AbstractCustomMapping<TreeMetaData> {
	// описание meta тэгов
	private static final String TAGNAME_LEVEL_NODE = "level";
	private static final String TAGNAME_TREE_NODE = "tree";
	
	private static final String TAGNAME_TREE_ATTRIBUTE_ID = "id";
	private static final String TAGNAME_LEVEL_ATTRIBUTE_ID = "id";
	private static final String TAGNAME_LEVEL_ATTRIBUTE_MAPPING = "mapping";
	private static final String TAGNAME_LEVEL_ATTRIBUTE_RECURSION = "recursion";
	private static final String TAGNAME_LEVEL_ATTRIBUTE_RECURSION_POSITION = "recursion-position";
	
	
	
	public TreeMapping() {
		super(TAGNAME_TREE_NODE, TAGNAME_TREE_ATTRIBUTE_ID);
	}
	
	// создание мапинга по результату поиска в xml-файле
	protected TreeMetaData mappingByElement(String id, Element element) {
		TreeMetaData treeMetaData = new TreeMetaData();
		loadLevels(treeMetaData, element);
		
		return treeMetaData;
	}
	
	/** 
	 * Загружает в treeMetaData все уровни и рекурсивно их дочерние уровни по указанному node.
	 * Например если node = treeNode и в treeMetaData хранится только treeNode.level, то 
	 * эта процедура загрузит [level, level.level, level.level.level, ...]
	 * Если node = level и в treeMetaData хранится level.level то эта процедура загрузит
	 * [level.level, level.level.level, level.level.level.level, ...]
	 * @param treeMetaData куда помещать
	 * @param node из какого узла xml-дерева
	 */
	private void loadLevels(TreeMetaData treeMetaData, Node node) {
		// These stay null when node is the tree element, so top-level levels are added with a null
		// parent.
		Object parentId = null;
		Object parentMapping = null;
		
		if(node.getNodeName().equals(TAGNAME_LEVEL_NODE)) {
			if(node.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_ID) != null) {
				parentId = node.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_ID).getNodeValue();
			}
			
			// Every level must have a mapping attribute, or this throws NullPointerException. The
			// id falls back to mapping, so id="a" mapping="b" gives "a" and a bare mapping="b"
			// gives "b".
			parentMapping = node.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_MAPPING).getNodeValue();
			
			if(parentId == null) {
				parentId = parentMapping;
			}
		}
		
		NodeList levelList = node.getChildNodes();
		for(int indexChild=0; indexChild < levelList.getLength(); indexChild++) {
			Node level = levelList.item(indexChild);
			// Only direct child elements named level are taken. Text, comments and other tags are
			// skipped.
			if(level.getNodeName().equals(TAGNAME_LEVEL_NODE)) {
				Object id = null;
				
				if(level.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_ID) != null) {
					id = level.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_ID).getNodeValue();
				}
				
				Object mapping = level.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_MAPPING).getNodeValue();
				
				if(id == null) {
					id = mapping;
				}
				
				boolean isRecursion = false;
				{
					Node recursionAttribute = level.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_RECURSION);
					if(recursionAttribute!=null) {
						String recursion = recursionAttribute.getNodeValue();
						// Only the exact string "true" turns recursion on. "TRUE" or "1" leave it
						// false.
						if(recursion!= null && recursion.equals("true")) {
							isRecursion = true;
						}
					}
				}
				
				int pos = 0;
				{
					Node positionAttribute = level.getAttributes().getNamedItem(TAGNAME_LEVEL_ATTRIBUTE_RECURSION_POSITION);
					if(positionAttribute != null) {
						String position = positionAttribute.getNodeValue();
						if(position != null) {
							try {
								// A value that is not an integer, such as "x", leaves pos at 0.
								pos = Integer.parseInt(position);
							} catch (Exception e) {
								// ничего не делаем так как значение по умолчанию уже положили
							}
						}
					}
				}
				
				treeMetaData.addLevel(parentId, parentMapping, id, mapping, isRecursion, pos);
				
				// Depth-first: a level is added before its own children, and recursion depth
				// follows the XML nesting.
				loadLevels(treeMetaData, level);
			}
		}
	}
}
