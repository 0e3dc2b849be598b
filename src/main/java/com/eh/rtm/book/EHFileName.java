/*
 * Pairs a file with an order number, and compares and hashes entries by the file alone.
 */
package com.eh.rtm.book;

import java.io.File;

public class EHFileName {
	File filePath;
	String fileName;
	int fileOrderNumber;

	public File getFilePath() {
		return filePath;
	}
	public int getFileOrderNumber() {
		return fileOrderNumber;
	}
	public void setFileOrderNumber(int fileOrderNumber) {
		this.fileOrderNumber = fileOrderNumber;
	}
	public void setFilePath(File filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return filePath.getName();
	}

	@Override
	public int hashCode() {
		
		// Hashing only the last path segment stays consistent with equals, since equal paths have
		// equal names. Same-named files in different folders still share a bucket. A null filePath
		// throws here and in toString.
		return filePath.getName().hashCode();
	}


	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final EHFileName other = (EHFileName) obj;
		// fileOrderNumber plays no part in equality, so two entries for the same path are equal
		// whatever their order numbers.
		if (this.filePath == null ? other.filePath != null : 
			!this.filePath.equals(other.filePath)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString(){
		
		return filePath.getPath();
	}


}
