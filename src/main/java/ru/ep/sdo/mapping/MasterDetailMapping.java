/*
 * Builds master-detail relations from `master-detail` elements keyed by their `master` attribute.
 * Each element yields a MasterDetailMetaData holding master, detail, the optional whereClause and
 * embeded-field, and one nested MasterDetailMetaData per `link` child. loadMapping stores the
 * returned value under the master id. So mappingByElement fetches the map already stored for that
 * master and adds the new relation keyed by detail, and all details of one master collect in a
 * single HashMap.
 */
package ru.ep.sdo.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ep.sdo.def.MasterDetailMetaData;

/**
 * contains necessary methods for master-detail mapping
 *
 */
public class MasterDetailMapping extends AbstractCustomMapping<HashMap<Object, MasterDetailMetaData>> {
	// master-detail constants
	private static final String TAGNAME_MASTER_DETAIL_NODE = "master-detail";
	private static final String TAGNAME_MASTER_DETAIL_ATTRIBUTE_MASTER = "master";
	private static final String TAGNAME_MASTER_DETAIL_ATTRIBUTE_DETAIL = "detail";
	private static final String TAGNAME_MASTER_DETAIL_ATTRIBUTE_WHERE_CLAUSE = "whereClause";
	private static final String TAGNAME_MASTER_DETAIL_ATTRIBUTE_EMBEDED_FIELD = "embeded-field";

	// link constants
	private static final String TAGNAME_LINK_NODE = "link";
	private static final String TAGNAME_LINK_ATTRIBUTE_MASTER = "master";
	private static final String TAGNAME_LINK_ATTRIBUTE_DETAIL = "detail";
	private static final String TAGNAME_LINK_ATTRIBUTE_PARAM_INDEX = "paramIndex";

	public MasterDetailMapping() {
		super(TAGNAME_MASTER_DETAIL_NODE, TAGNAME_MASTER_DETAIL_ATTRIBUTE_MASTER);
	}

	@SuppressWarnings("unchecked")
	protected HashMap<Object, MasterDetailMetaData> mappingByElement(String id, Element element) {
		// 1. get master
		String master = id;
		// 2. get detail
		String detail = element.getAttributes().getNamedItem(TAGNAME_MASTER_DETAIL_ATTRIBUTE_DETAIL).getNodeValue();
		// 3. create new instance
		MasterDetailMetaData masterDetail = new MasterDetailMetaData();
		// The master is the id that loadMapping read from the `master` attribute; a missing
		// `detail` attribute makes getNamedItem return null and fails above, and loadMapping wraps
		// that failure in SDOException.
		masterDetail.setMaster(master);
		masterDetail.setDetail(detail);
		// 4. get whereclause
		if (element.getAttributes().getNamedItem(TAGNAME_MASTER_DETAIL_ATTRIBUTE_WHERE_CLAUSE) != null) {
			String whereClauseAttribute = element.getAttributes().getNamedItem(TAGNAME_MASTER_DETAIL_ATTRIBUTE_WHERE_CLAUSE).getNodeValue();
			masterDetail.setWhereClause(whereClauseAttribute);
		}
		// 5. get embeded-field
		if (element.getAttributes().getNamedItem(TAGNAME_MASTER_DETAIL_ATTRIBUTE_EMBEDED_FIELD) != null) {
			String embededFieldAttribute = element.getAttributes().getNamedItem(TAGNAME_MASTER_DETAIL_ATTRIBUTE_EMBEDED_FIELD).getNodeValue();
			masterDetail.setEmbededField(embededFieldAttribute);
		}

		// The links list starts as whatever the new object already holds; if that is null, a list
		// is created only at the first link, so an element without links passes the original value
		// back to setLinks.
		List<MasterDetailMetaData> links = masterDetail.getLinks();
		NodeList children = element.getChildNodes();
		// get "link" nodes
		for (int indexChild = 0; indexChild < children.getLength(); indexChild++) {
			Node child = children.item(indexChild);
			// 6. get links
			if (child.getNodeName().equals(TAGNAME_LINK_NODE)) {
				// Each link needs a `master` attribute, and a missing one fails with the same
				// wrapping by loadMapping; `detail` and `paramIndex` are optional and stay unset
				// when absent.
				MasterDetailMetaData link = new MasterDetailMetaData();
				// parse master and detail
				String masterAttribute = child.getAttributes().getNamedItem(TAGNAME_LINK_ATTRIBUTE_MASTER).getNodeValue();
				link.setMaster(masterAttribute);
				if (child.getAttributes().getNamedItem(TAGNAME_LINK_ATTRIBUTE_DETAIL) != null) {
					String detailAttribute = child.getAttributes().getNamedItem(TAGNAME_LINK_ATTRIBUTE_DETAIL).getNodeValue();
					link.setDetail(detailAttribute);
				}
				// parse parameter index
				if (child.getAttributes().getNamedItem(TAGNAME_LINK_ATTRIBUTE_PARAM_INDEX) != null) {
					String paramIndexAttribute = child.getAttributes().getNamedItem(TAGNAME_LINK_ATTRIBUTE_PARAM_INDEX).getNodeValue();
					// paramIndex must be a decimal integer, e.g. "2" gives 2; any other text
					// throws NumberFormatException, which loadMapping wraps.
					link.setParamIndex(Integer.parseInt(paramIndexAttribute));
				}
				// add link to master-detail
				if (links == null) {
					links = new ArrayList<MasterDetailMetaData>();
				}
				links.add(link);
			}
		}
		// add links to master-detail
		masterDetail.setLinks(links);

		// get already loaded details of this master
		HashMap<Object, MasterDetailMetaData> masterDetails = getMapping(master);
		// The first relation for a master gets a new map and later ones reuse the stored one:
		// elements (A, B) then (A, C) leave key A mapped to {B, C}.
		if (masterDetails == null) {
			masterDetails = new HashMap<Object, MasterDetailMetaData>();
		}
		// put it to the masterDetails and continue
		masterDetails.put(detail, masterDetail);

		// A repeated master/detail pair replaces the earlier relation under the same detail key.
		return masterDetails;
	}

}
