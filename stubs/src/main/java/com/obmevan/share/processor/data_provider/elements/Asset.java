// Stands in for the processor framework's asset element: a file of some kind, with a name.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.File;
import java.util.Date;

public class Asset extends Element {
	
	private String _kind;
	private File _file;
	private String _name;
	private Date _creationDate;
	
	public Asset() {
	}
	
	public Asset(String kind, File file, String name) {
		_kind = kind;
		_file = file;
		_name = name;
	}
	
	public String getKind() {
		return _kind;
	}
	
	public void setKind(String kind) {
		_kind = kind;
	}
	
	/**
	 * Written as the path it was given, not made absolute.
	 */
	@JsonSerialize(using = ToStringSerializer.class)
	public File getFile() {
		return _file;
	}
	
	public void setFile(File file) {
		_file = file;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public Date getCreationDate() {
		return _creationDate;
	}
	
	public void setCreationDate(Date creationDate) {
		_creationDate = creationDate;
	}
}
