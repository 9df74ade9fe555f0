/*
 * A plain holder for one master-detail link. It stores the master and detail names, a parameter
 * index, a where clause, the name of the field that holds the detail objects, and a list of
 * further links of the same type.
 */
package ru.ep.sdo.def;

import java.util.List;

// Описание связки мастер-детал.
public class MasterDetailMetaData {
	private String master;

	private String detail;

	private int paramIndex;

	private List<MasterDetailMetaData> links;

	private String whereClause;

	private String embededField; // поле, содержащее список детал объектов

	/**
	 * A new instance has no master, no detail and no nested links, and its parameter index is -1.
	 * The where clause and the embedded field stay null until they are set.
	 */
	public MasterDetailMetaData() {
		super();
		setMaster(null);
		setDetail(null);
		setLinks(null);
		setParamIndex(-1);
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public List<MasterDetailMetaData> getLinks() {
		return links;
	}

	public void setLinks(List<MasterDetailMetaData> links) {
		this.links = links;
	}

	public String getMaster() {
		return master;
	}

	public void setMaster(String master) {
		this.master = master;
	}

	public int getParamIndex() {
		return paramIndex;
	}

	public void setParamIndex(int paramIndex) {
		this.paramIndex = paramIndex;
	}

	public String getWhereClause() {
		return whereClause;
	}

	public void setWhereClause(String whereClause) {
		this.whereClause = whereClause;
	}

	public String getEmbededField() {
		return embededField;
	}

	public void setEmbededField(String embededField) {
		this.embededField = embededField;
	}
}
