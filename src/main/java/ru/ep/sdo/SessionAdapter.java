/*
 * Builds JGoodies selection models over the SDO list and tree models and wires them together with
 * property change listeners. The master-detail methods attach a handler to a master selection, so
 * each change of its value calls setMaster on the detail model, and then return a selection over
 * that detail. Synchronization registers, on a source selection, a synchronizer cached per
 * destination selection. Search narrows or wraps a model and makes the searched selection follow a
 * separate find selection. It keeps one iterator per searched selection, which findNext steps, so
 * find must be called before findNext.
 */
package ru.ep.sdo;

import com.jgoodies.binding.extras.list.MultiSelectionInList;
import com.jgoodies.binding.extras.tree.MultiSelectionInTree;
import com.jgoodies.binding.extras.tree.SelectionInTree;
import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.binding.value.ValueModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.tree.TreePath;

import ru.ep.sdo.filter.Filter;
import ru.ep.sdo.list.MasterDetailListModel;
import ru.ep.sdo.list.SDOListModel;
import ru.ep.sdo.list.XMLListModel;
import ru.ep.sdo.tree.MasterDetailTreeListModel;
import ru.ep.sdo.tree.SDOTreeListModel;
import ru.ep.sdo.tree.XMLTreeListModel;

public class SessionAdapter {
	/**
	 * Any direction value other than these two makes synchronizeSelection add no listener.
	 */
	public static final int SYNC_UNIDIRECTIONAL = 0;
	public static final int SYNC_BIDIRECTIONAL = 1;

	private Session session = null;

	/**
	 * Keyed by the searched selection, lists and trees alike; holds the iterator that findNext
	 * advances, replaced by each new find.
	 */
	private final HashMap iteratorMap = new HashMap();
	/**
	 * Keyed like iteratorMap; holds the find selection whose value findNext sets.
	 */
	private final HashMap selectionMap = new HashMap();
	/**
	 * One synchronizer per destination selection, so repeated synchronizeSelection calls reuse the
	 * same listener object.
	 */
	private final HashMap synchronizerMap = new HashMap();

	public SessionAdapter(Session session) {
		this.setSession(session);
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}

	public SelectionInList getSelection(XMLListModel listModel) {
		return new SelectionInList((ListModel) listModel);
	}

	public MultiSelectionInList getMultiSelection(XMLListModel listModel) {
		return new MultiSelectionInList(listModel);
	}

	public SelectionInTree getSelection(XMLTreeListModel treeListModel) {
		return new SelectionInTree(treeListModel);
	}

	public MultiSelectionInTree getMultiSelection(XMLTreeListModel treeListModel) {
		return new MultiSelectionInTree(treeListModel);
	}

	/**
	 * The master list model must be an SDOListModel; its id is sent with every update, and the
	 * detail is reset to that id with no master object before the first value change arrives.
	 */
	public SelectionInList getSelectionAsDetail(SelectionInList masterSelection, final MasterDetailListModel listModel) {
		Object masterListId = ((SDOListModel) masterSelection.getListModel()).getId();

		masterSelection.addPropertyChangeListener(new MasterValueChangedHandler(masterListId, listModel));
		return new SelectionInList((ListModel) listModel);
	}

	/**
	 * levelListIds must be non-empty or the handler constructor throws SDOException; the first id
	 * is used whenever the selected node belongs to no listed level.
	 */
	public SelectionInList getSelectionAsDetail(SelectionInTree masterSelection, Object[] levelListIds, final MasterDetailListModel listModel) {
		masterSelection.addPropertyChangeListener(new TreeMasterValueChangedHandler(levelListIds, listModel));
		return new SelectionInList((ListModel) listModel);
	}

	public SelectionInTree getSelectionAsDetail(SelectionInList masterSelection, final MasterDetailTreeListModel treeListModel) {
		Object masterListId = ((SDOListModel) masterSelection.getListModel()).getId();

		masterSelection.addPropertyChangeListener(new MasterValueChangedHandler(masterListId, treeListModel));
		return new SelectionInTree(treeListModel);
	}

	public SelectionInTree getSelectionAsDetail(SelectionInTree masterSelection, Object[] levelListIds, final MasterDetailTreeListModel treeListModel) {
		masterSelection.addPropertyChangeListener(new TreeMasterValueChangedHandler(levelListIds, treeListModel));
		return new SelectionInTree(treeListModel);
	}

	/**
	 * Creates the synchronizer lazily; its destination is the given selection, and it is installed
	 * on the other selection so that changes there reach this one. Objects that are neither list
	 * nor tree selections get no entry and yield null.
	 */
	private PropertyChangeListener getSynchronizer(Object selection) {
		if (!synchronizerMap.containsKey(selection)) {
			if (selection instanceof SelectionInList) {
				synchronizerMap.put(selection, new ListSelectionSynchronizer(selection));
			} else if (selection instanceof SelectionInTree) {
				synchronizerMap.put(selection, new TreeSelectionSynchronizer(selection));
			}
		}
		return (PropertyChangeListener) synchronizerMap.get(selection);
	}

	/**
	 * With SYNC_UNIDIRECTIONAL only selection2 drives selection1, because the synchronizer whose
	 * destination is selection1 is added to selection2; with SYNC_BIDIRECTIONAL each drives the
	 * other.
	 */
	public void synchronizeSelection(SelectionInList selection1, SelectionInList selection2, int direction) {
		if (direction == SYNC_UNIDIRECTIONAL) {
			selection2.addPropertyChangeListener(getSynchronizer(selection1));
		} else if (direction == SYNC_BIDIRECTIONAL) {
			selection1.addPropertyChangeListener(getSynchronizer(selection2));
			selection2.addPropertyChangeListener(getSynchronizer(selection1));
		}
	}

	public void synchronizeSelection(SelectionInTree selection1, SelectionInTree selection2, int direction) {
		if (direction == SYNC_UNIDIRECTIONAL) {
			selection2.addPropertyChangeListener(getSynchronizer(selection1));
		} else if (direction == SYNC_BIDIRECTIONAL) {
			selection1.addPropertyChangeListener(getSynchronizer(selection2));
			selection2.addPropertyChangeListener(getSynchronizer(selection1));
		}
	}

	/**
	 * Each call wraps the model in a new selection, so any earlier find state for this selection
	 * is replaced.
	 */
	public boolean find(SelectionInList selection, XMLListModel findListModel) {
		return find(selection, getSelection(findListModel));
	}

	/**
	 * Makes selection follow findSelection, then starts a fresh iteration over the find model,
	 * which must implement List, and selects its first element. Returns false when the find model
	 * is empty.
	 */
	public boolean find(SelectionInList selection, SelectionInList findSelection) {
		synchronizeSelection(selection, findSelection, SYNC_UNIDIRECTIONAL);

		Iterator iterator = ((List) findSelection.getListModel()).iterator();
		iteratorMap.put(selection, iterator);
		selectionMap.put(selection, findSelection);
		return findNext(selection);
	}

	/**
	 * Searches only the rows of the selection's own model that pass filter, by narrowing that
	 * model; any other model type throws SDOException.
	 */
	public boolean find(SelectionInList selection, Filter filter) {
		if (selection.getListModel() instanceof XMLListModel) {
			XMLListModel listModel = (XMLListModel) selection.getListModel();
			XMLListModel findListModel = (XMLListModel) listModel.narrow(filter);
			return find(selection, findListModel);
		}
		throw new SDOException("List model for selection must be instance of XMLListModel");
	}

	/**
	 * Sets the next found element on the find selection, and the synchronizer installed by find
	 * carries it to the searched selection. Returns false once the iterator is exhausted, and
	 * keeps returning false until find is called again.
	 */
	public boolean findNext(SelectionInList selection) {
		if (iteratorMap.containsKey(selection)) {
			Iterator iterator = (Iterator) iteratorMap.get(selection);
			if (iterator.hasNext()) {
				SelectionInList findSelection = (SelectionInList) selectionMap.get(selection);
				findSelection.setSelection(iterator.next());
				return true;
			} else {
				return false;
			}
		} else {
			throw new SDOException("In first, call method find(SelectionInListFetch, Filter)");
		}
	}

	public boolean find(SelectionInTree selection, XMLTreeListModel findTreeListModel) {
		return find(selection, getSelection(findTreeListModel));
	}

	public boolean find(SelectionInTree selection, SelectionInTree findSelection) {
		synchronizeSelection(selection, findSelection, SYNC_UNIDIRECTIONAL);

		Iterator iterator = findSelection.getTreeListModel().iterator();
		iteratorMap.put(selection, iterator);
		selectionMap.put(selection, findSelection);

		return findNext(selection);
	}

	/**
	 * levelListIds and filters are passed together to narrow, which builds the tree model to
	 * search; a non-XML tree model throws SDOException.
	 */
	public boolean find(SelectionInTree selection, Object[] levelListIds, Filter[] filters) {
		if (selection.getTreeListModel() instanceof XMLTreeListModel) {
			XMLTreeListModel treeListModel = ((XMLTreeListModel) selection.getTreeListModel());
			XMLTreeListModel findTreeListModel = (XMLTreeListModel) treeListModel.narrow(levelListIds, filters);
			return find(selection, findTreeListModel);
		}
		throw new SDOException("TreeList model for selection must be instance of XMLTreeListModel");
	}

	public boolean findNext(SelectionInTree selection) {
		if (iteratorMap.containsKey(selection)) {
			Iterator iterator = (Iterator) iteratorMap.get(selection);
			if (iterator.hasNext()) {
				SelectionInTree findSelection = (SelectionInTree) selectionMap.get(selection);
				findSelection.setSelection(iterator.next());
				return true;
			} else {
				return false;
			}
		} else {
			throw new SDOException("In first call method find(SelectionInListFetch, Filter)");
		}
	}

	//*********************** free inner classes **************************************************************************
	private static class MasterValueChangedHandler implements PropertyChangeListener {
		/**
		 * Id under which the detail receives the master; the same id accompanies every update.
		 */
		private final Object masterListId;
		private final MasterDetail detail;

		public MasterValueChangedHandler(Object masterListId, MasterDetail detail) {
			super();
			this.masterListId = masterListId;
			this.detail = detail;
			// Runs in the constructor so the detail starts cleared before the master's first
			// change.
			this.init();
		}

		private void init() {
			detail.setMaster(masterListId, null);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// Other properties of the selection, such as list or index changes, are ignored here.
			if (evt.getPropertyName().equals(SelectionInList.PROPERTYNAME_VALUE)) {
				// The event source is the master selection, whose current value is the selected
				// row, possibly null.
				Object masterObject = ((ValueModel) evt.getSource()).getValue();
				detail.setMaster(masterListId, masterObject);
			}
		}
	}

	//***********************************************************************************************************************
	private static class TreeMasterValueChangedHandler implements PropertyChangeListener {
		private final Object[] masterListIds;
		private final MasterDetail detail;

		public TreeMasterValueChangedHandler(Object[] masterListIds, MasterDetail detail) {
			super();
			this.masterListIds = masterListIds;
			this.detail = detail;
			this.init();
		}

		private void init() {
			// Rejected at construction because masterListIds[0] is the fallback used by every
			// reset below.
			if ((masterListIds == null) || (masterListIds.length == 0)) {
				throw new SDOException("Должно быть не пустым");
			}
			detail.setMaster(masterListIds[0], null);
		}

		public void propertyChange(PropertyChangeEvent evt) {
			if (evt.getPropertyName().equals(SelectionInTree.PROPERTYNAME_VALUE)) {
				Object masterObject = ((ValueModel) evt.getSource()).getValue();
				if (masterObject != null) {
					// The source tree's model must be a MasterDetailTreeListModel; the level list
					// containing the node supplies the id. Example: with ids {A, B}, a node in
					// level C sends setMaster(A, null).
					Object levelListId = ((MasterDetailTreeListModel) ((SelectionInTree) evt.getSource()).getTreeListModel()).findLevelListByNode(masterObject).getId();
					if (Arrays.asList(masterListIds).contains(levelListId)) {
						detail.setMaster(levelListId, masterObject);
					} else {
						detail.setMaster(masterListIds[0], null);
					}
				} else {
					detail.setMaster(masterListIds[0], null);
				}
			}
		}
	}

	//***********************************************************************************************************************
	private static class ListSelectionSynchronizer extends SelectionSynchronizer {

		/**
		 * The destination's list model must implement Finder, since getFinder casts it.
		 */
		public ListSelectionSynchronizer(Object destination) {
			super(destination);
		}

		@Override
		public Finder getFinder() {
			return (Finder) ((SelectionInList) getDestination()).getListModel();
		}

		@Override
		public void setSelection(Object o) {
			((SelectionInList) getDestination()).setSelection(o);
		}
	}

	//***********************************************************************************************************************
	private static class TreeSelectionSynchronizer extends SelectionSynchronizer {
		private final SelectionInTree selection;

		public TreeSelectionSynchronizer(Object destination) {
			super(destination);
			selection = (SelectionInTree) getDestination();
		}

		/**
		 * Tree selections are set by path, so a node coming from another tree is turned into its
		 * path to the root.
		 */
		@Override
		public Object getValue(PropertyChangeEvent event) {
			if (event.getSource() instanceof SelectionInTree) {
				return ((SelectionInTree) event.getSource()).getPathToRoot(event.getNewValue());
			} else {
				return super.getValue(event);
			}
		}

		@Override
		public Finder getFinder() {
			return ((SDOTreeListModel) selection.getTreeListModel()).getFinder();
		}

		/**
		 * Values other than TreePath are ignored, leaving the tree selection unchanged.
		 */
		@Override
		public void setSelection(Object o) {
			if (o instanceof TreePath) {
				selection.setSelectionPath((TreePath) o);
			}
		}
	}
}
