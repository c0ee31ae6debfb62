// Small working replacement of the com.file.zip library, on java.util.zip.
// zip 库 (com.file.zip) 的 ZipFile 的小型可用替代：交给 java.util.zip.ZipFile，
// 条目名按给定的编码（离线包用 GBK）读。
package com.file.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;

public class ZipFile {
	private final java.util.zip.ZipFile zip;

	public ZipFile(File file, String encoding) throws IOException {
		zip = new java.util.zip.ZipFile(file, Charset.forName(encoding));
	}

	public Enumeration<ZipEntry> getEntries() {
		final Enumeration<? extends java.util.zip.ZipEntry> all = zip.entries();
		return new Enumeration<ZipEntry>() {
			public boolean hasMoreElements() {
				return all.hasMoreElements();
			}
			public ZipEntry nextElement() {
				return new ZipEntry(all.nextElement());
			}
		};
	}

	public InputStream getInputStream(ZipEntry entry) throws IOException {
		return zip.getInputStream(entry.entry);
	}
}
