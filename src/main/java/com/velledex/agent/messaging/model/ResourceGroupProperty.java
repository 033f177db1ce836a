/*
 * Holds a named property with a string value, a declared data type and an optional timestamp, and
 * converts it to and from comma-separated key=value text. toString writes the four keys in that
 * form and fromString reads such text into a new instance; a property with all fields null prints
 * "name=null,value=null,dataType=null,dateTimeMillis=null", which reads back as name and value
 * "null", dataType STRING and no timestamp.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class ResourceGroupProperty implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String PAIR_DELIMITER 		= ",";
	public static final String KEY_VALUE_DELIMITER 	= "=";

	private String name, value;
	private DataType dataType;
	private Long dateTimeMillis;
	    
	public static enum DataType {INT, STRING, DATE};

	public ResourceGroupProperty() {}
	
	/**
	 * Builds and returns a new instance; the object it is called on is left unchanged. Null or
	 * blank input yields an instance with every field null.
	 */
	public ResourceGroupProperty fromString(String rgp) {

		ResourceGroupProperty r = new ResourceGroupProperty();
		
		if (rgp == null || rgp.trim().isEmpty()) {
			return r;
		}

		for (String field : rgp.split(PAIR_DELIMITER))	{
			
			if(field != null && !field.trim().isEmpty()) {

				// The limit of 2 keeps any further "=" in the value, so "value=a=b" sets value to
				// "a=b".
				String[] nameValPair = field.trim().split(KEY_VALUE_DELIMITER, 2);

				// A piece with no "=" is skipped, so "value=a,b" sets value to "a" and drops "b".
				if (nameValPair.length >= 2 && nameValPair[0] != null && nameValPair[1] != null) {

					// Keys are compared exactly and only the whole piece was trimmed, so "name =
					// x" yields key "name " and falls to the default branch.
					switch (nameValPair[0]) {
					case "name":
						r.setName(nameValPair[1]);
						break;
					case "value":
						r.setValue(nameValPair[1]);
						break;
					case "dataType":
						try {
							// valueOf is case-sensitive, so "int" falls back to STRING just as an
							// unknown name does.
							r.setDataType(DataType.valueOf(nameValPair[1])); 
						}
						catch (IllegalArgumentException | NullPointerException e) {
							r.setDataType(DataType.STRING);
						}
						break;
					case "dateTimeMillis":
						try {
							// A timestamp that does not parse as a long leaves dateTimeMillis
							// null.
							r.setDateTimeMillis(Long.parseLong(nameValPair[1]));
						} 
						catch (NumberFormatException | NullPointerException e) {
							// a malformed timestamp is ignored
						}
						break;
					default:
						// Any unknown key aborts the whole parse, discarding fields already read.
						throw new IllegalArgumentException("Unknown key: " + nameValPair[0]);
					}
				}
			}
		}
		
		return r;	
	}

	public DataType getDataType() {
		return dataType;
	}
	
	public Long getDateTimeMillis() {
		return dateTimeMillis;
	}
	
	public String getName() {
		return name;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	
	public void setDateTimeMillis(Long dateTimeMillis) {
		this.dateTimeMillis = dateTimeMillis;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
    public String toString() 
	{	
        StringBuilder sb = new StringBuilder();
        sb.append("name=").append(this.name);
        sb.append(",value=").append(this.value);
        sb.append(",dataType=").append(this.getDataType());
        sb.append(",dateTimeMillis=").append(this.dateTimeMillis);
        return sb.toString();		
    }
}
