/*
 * Represents one report category, identified by informTypeId and shown by its type name.
 */
package com.privivia.channel.bean;

public class ReportBean {
	private int informTypeId;
	private String typeName;
	public int getInformTypeId() {
		return informTypeId;
	}
	public void setInformTypeId(int informTypeId) {
		this.informTypeId = informTypeId;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/**
	 * Equality rests on informTypeId alone, and a bean whose id is 0 equals no object.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || informTypeId == 0) {
			return false;
		}
		if(this == o || informTypeId == ((ReportBean)o).getInformTypeId()){
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// For id 5 this gives 37 * 37 + 5 = 1374, so beans with equal ids share a hash.
		int result = 37;//这个为任意非零值
        result = 37 * result + informTypeId;
		return result;
	}

}
