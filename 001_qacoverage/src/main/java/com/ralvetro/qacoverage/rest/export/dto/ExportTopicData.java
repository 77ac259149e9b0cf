/*
 * Request body for exporting topics: the format, which topics to export, and which fields to
 * include for each topic type, plus three flags that shape the output. The flags start at fixed
 * defaults: not grouped by topic type, the POI path for rich text, and no folder naming. The
 * three-argument constructor keeps these defaults, and they change only through the setters.
 */
package com.ralvetro.qacoverage.rest.export.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value="ExportTopicData", description="Export Topic Data Model")
public class ExportTopicData {

	@ApiModelProperty(position=1
			,value="format",
			example="format")
	String format;
	
	/**
	 * One entry for each topic type, each naming the field ids to export for topics of that type.
	 */
	@ApiModelProperty(position=2,
			value="exportTopicTypeFieldsDataList",
			example="exportTopicTypeFieldsDataList")
	List<ExportTopicTypeFieldsData> exportTopicTypeFieldsDataList;
	
	@ApiModelProperty(position=3,
			value="topicsIds",
			example="topicsIds")
	List<String> topicsIds;
	
	/**
	 * Boxed Boolean, so a setter can replace the false default with null, and a caller that
	 * unboxes it would then throw NullPointerException.
	 */
	@ApiModelProperty(position=4,
			value="isGroupedByTopicType",
			example="isGroupedByTopicType")
	Boolean isGroupedByTopicType = false;
	
	/**
	 * True selects the POI path, which shows pictures and some HTML styles but no tables or lists;
	 * false selects Docx4j, which keeps rich-text styles but drops pictures.
	 */
	@ApiModelProperty(position=5,
			value="withPoiLibForRichTexts",
			example="withPoiLibForRichTexts : display picture and some html styles (but no tables , no listings) / Else use Docx4j : display rich text styles without pictures")
	Boolean withPoiLibForRichTexts = true;
	
	
	/**
	 * Documented as applying only to docx output; nothing in this class checks it against the
	 * format.
	 */
	@ApiModelProperty(position=6,
			value="byFolderName",
			example="byFolderName: only for docx")
	Boolean byFolderName = false;
	
	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public List<ExportTopicTypeFieldsData> getExportTopicTypeFieldsDataList() {
		return exportTopicTypeFieldsDataList;
	}

	public void setExportTopicTypeFieldsDataList(List<ExportTopicTypeFieldsData> exportTopicTypeFieldsDataList) {
		this.exportTopicTypeFieldsDataList = exportTopicTypeFieldsDataList;
	}

	public List<String> getTopicsIds() {
		return topicsIds;
	}

	public Boolean getWithPoiLibForRichTexts() {
		return withPoiLibForRichTexts;
	}

	public void setWithPoiLibForRichTexts(Boolean withPoiLibForRichTexts) {
		this.withPoiLibForRichTexts = withPoiLibForRichTexts;
	}

	public void setTopicsIds(List<String> topicsIds) {
		this.topicsIds = topicsIds;
	}

	/**
	 * Sets the format, field lists and topic ids, while the three flags keep their
	 * field-initializer defaults.
	 */
	public ExportTopicData(String format, List<ExportTopicTypeFieldsData> exportTopicTypeFieldsDataList,
			List<String> topicsIds) {
		super();
		this.format = format;
		this.exportTopicTypeFieldsDataList = exportTopicTypeFieldsDataList;
		this.topicsIds = topicsIds;
	}

	/**
	 * The getter name keeps the "is" prefix, so the bean property is named isGroupedByTopicType.
	 */
	public Boolean getIsGroupedByTopicType() {
		return isGroupedByTopicType;
	}

	public void setIsGroupedByTopicType(Boolean isGroupedByTopicType) {
		this.isGroupedByTopicType = isGroupedByTopicType;
	}

	public Boolean getByFolderName() {
		return byFolderName;
	}

	public void setByFolderName(Boolean byFolderName) {
		this.byFolderName = byFolderName;
	}

	public ExportTopicData() {
		super();
	}
}
