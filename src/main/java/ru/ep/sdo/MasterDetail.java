/*
 * Contract for a master object that pushes new values to detail list models registered with
 * addDetail.
 */
package ru.ep.sdo;

import ru.ep.sdo.list.SDOListModel;

/**
 * Мастер/Деталь
 * 
 */
public interface MasterDetail {

  void setMaster( Object master, Object newValue );

  void addDetail( SDOListModel detail );

  SDOListModel[] getDetails();

}
