/*
 * Describes the outcome of an export: a status id and status text, the produced file's name, path
 * and media id, and how many topics were exported. Its constructors cover three cases: status with
 * a count, file details alone, or every field at once. Unlike the other models here it has no
 * class-level ApiModel annotation, only per-property ones.
 */
package com.ralvetro.qacoverage.rest.export.dto;

import io.swagger.annotations.ApiModelProperty;

public class ExportedFileData {
	
	@ApiModelProperty(position=1,
			value="statusId",
			example="statusId")
	String statusId;
	
	@ApiModelProperty(position=2,
			value="status",
			example="status")
	String status;
	
	@ApiModelProperty(position=3,
			value="fileName",
			example="fileName")
	String fileName;
	
	@ApiModelProperty(position=4,
			value="filePath",
			example="filePath")
	String filePath;
	
	@ApiModelProperty(position=5,
			value="mediaId",
			example="mediaId")
	String mediaId;
	
	
	/**
	 * A primitive int, so it reads 0, never null, whenever a constructor does not set it.
	 */
	@ApiModelProperty(position=6,
			value="exportedTopicsNb",
			example="exportedTopicsNb")
	int exportedTopicsNb;
	
	public String getStatusId() {
		return statusId;
	}

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	
	/**
	 * Fills every field, for a finished export where both the status and the file details are
	 * known.
	 */
	public ExportedFileData(String statusId, String status, String fileName, String filePath, String mediaId,
			int exportedTopicsNb) {
		super();
		this.statusId = statusId;
		this.status = status;
		this.fileName = fileName;
		this.filePath = filePath;
		this.mediaId = mediaId;
		this.exportedTopicsNb = exportedTopicsNb;
	}

	/**
	 * Status and count only; file name, path and media id stay null.
	 */
	public ExportedFileData(String statusId, String status, int exportedTopicsNb) {
		super();
		this.statusId = statusId;
		this.status = status;
		this.exportedTopicsNb = exportedTopicsNb;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	/**
	 * Every String field is null and exportedTopicsNb is 0.
	 */
	public ExportedFileData() {
		super();
	}

	public int getExportedTopicsNb() {
		return exportedTopicsNb;
	}

	public void setExportedTopicsNb(int exportedTopicsNb) {
		this.exportedTopicsNb = exportedTopicsNb;
	}

	/**
	 * File details only; statusId and status stay null and exportedTopicsNb is 0.
	 */
	public ExportedFileData(String fileName, String filePath, String mediaId) {
		super();
		this.fileName = fileName;
		this.filePath = filePath;
		this.mediaId = mediaId;
	}
	
	
	
}
