package ru.ep.sdo.tree;

import ru.ep.sdo.Entity;

/**
 * Условие, определяющее листовые узлы по значению свойства.
 */
public class PropertyLeafCondition extends DefaultLeafCondition {

  private String propertyName;
  private String[] leafValues;

  /**
   * <b>Note:</b> Значения листового узла: "0", "" или "true"
   * @param propertyName имя проверяемого свойства
   */
  public PropertyLeafCondition(String propertyName) {
    // The default leaf values are compared with the property's toString(). A null property value
    // counts as "", so it is a leaf under these defaults.
    this(propertyName, new String[] {"0", "", "true"});
  }
  /**
   * @param propertyName имя проверяемого свойства
   * @param leafValues значения проверяемого свойства,
   * определяющие листовой узел
   */
  public PropertyLeafCondition(String propertyName, String[] leafValues) {
    this.propertyName = propertyName;
    this.leafValues = leafValues;
  }

  /**
   * Проверяет, является ли узел листом
   * @param node узел
   * @return true - если узел является листом. false - в остальных случаях
   */
  public boolean isLeaf(Object node) {
    boolean leaf = false;
    // Always false while not attached to a tree model. The base condition is checked first, and a
    // null entry in leafValues matches "".
    if (getTreeListModel() != null) {
      leaf = super.isLeaf(node);
      if (!leaf) {
        if (node != null && node instanceof Entity) {
          Entity entity = (Entity) node;
          Object value = entity.getPropertyValue(propertyName);
          String str = value == null ? "" : value.toString();
          for (int i = 0; !leaf && i < leafValues.length; i++) {
            String leafValue = leafValues[i] == null ? "" : leafValues[i];
            leaf = leafValue.equals(str);
          }
        }
      }
    }
    return leaf;
  }
}
