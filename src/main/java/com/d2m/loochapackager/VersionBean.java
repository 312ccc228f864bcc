/*
 * Mutable holder for version data gathered from the build files, read back through its getters
 * when serialized.
 */
package com.d2m.loochapackager;

public class VersionBean {

	private String updateDescription;
	
	private String apkName;
	
	private String verName;
	
	private int verCode;
	
	private int majorVerCode;

	public String getVerName() {
		return verName;
	}

	public void setVerName(String verName) {
		this.verName = verName;
	}

	public int getVerCode() {
		return verCode;
	}

	public void setVerCode(int verCode) {
		this.verCode = verCode;
	}

	public String getUpdateDescription() {
		return updateDescription;
	}

	public void setUpdateDescription(String updateDescription) {
		this.updateDescription = updateDescription;
	}

	public String getApkName() {
		return apkName;
	}

	public void setApkName(String apkName) {
		this.apkName = apkName;
	}
	
    /**
     * Parsed as a long, then narrowed to int. "5" gives 5, 4294967297 keeps only its low 32 bits
     * and gives 1, and non-numeric text throws NumberFormatException.
     */
    public void setMajorVerCode(String majorVerCode) {
    	this.majorVerCode = (int) Long.parseLong(majorVerCode);
    }

    public int getMajorVerCode() {
    	return this.majorVerCode;
    }
}
