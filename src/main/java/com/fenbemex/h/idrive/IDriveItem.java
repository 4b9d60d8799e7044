/*
 * Represents one entry of a listing or search result, read from the attributes of an item element:
 * resname, restype, lmd, parsed with the shared date format, and size. The no-argument form makes
 * the root entry, with an empty name and a null type. Type, size and time come from the server as
 * given.
 */
package com.fenbemex.h.idrive;

import com.fenbemex.http.RestUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

import com.fenbemex.fileinfo.FileInfoBase;

public final class IDriveItem extends FileInfoBase {

	private String name;
	
	private String type;
	
	private long lastModified;
	
	private long size;
	
	public IDriveItem(){
		name = "";
	}

	public IDriveItem(Element e) {

		name = e.getAttribute("resname");
		type = e.getAttribute("restype");
		lastModified = RestUtil.parseDate(e.getAttribute("lmd"), DateFormats.dateFormat);
		
		try {
			// A missing or non-numeric size attribute leaves size at 0 instead of failing the
			// whole listing.
			size= Long.parseLong(e.getAttribute("size"));					
		} catch (Exception ex) {
		}
		
	}

	@Override
	public String getQuery() {
		return "";
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isRemote() {
		// The root entry, whose type is never set, is not remote.
		return "0".equals(type);
	}

	@Override
	public long getSize() {
		return lastModified;
	}

	@Override
	public long getExtraSize() {
		return size;
	}

	@Override
	public AtomicBoolean getBusy() {
		return null;
	}

	@Override
	public String getDescription() {
		return "";
	}

	@Override
	public String getSubtitle() {
		return "";
	}

	@Override
	public String getDetail() {
		return "";
	}

}
