package de.garrinor.domain.data.xml.importer;

/**
 * One field value of a row; the id names its field definition.
 */
public class Field {

	private String id;
	private String value;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Field [id=" + id + ", value=" + value + "]";
	}

}
