// Small working replacement of the com.file.zip library, on java.util.zip.
// zip 库 (com.file.zip) 的 ZipEntry 的小型可用替代：包着 java.util.zip.ZipEntry。
package com.file.zip;

public class ZipEntry {
	final java.util.zip.ZipEntry entry;

	ZipEntry(java.util.zip.ZipEntry entry) {
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public boolean isDirectory() {
		return entry.isDirectory();
	}
}
