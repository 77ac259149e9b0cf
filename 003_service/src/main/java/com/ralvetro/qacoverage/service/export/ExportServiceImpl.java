/*
 * Builds topic exports as Excel workbooks or Word documents, mostly on Spring's async executor,
 * and reports progress and outcome through a persisted TopicExportStatus. Each export entry point
 * re-reads the user and topics. It then fills sections per topic type, per folder tree built from
 * the topics' folders, or as one flat list, passing a running exported-topic count through
 * saveExportTopicsNb. createExportedFile writes the content to a local temporary file, registers a
 * Media record, prunes the user's older exports on the FTP server, uploads the file and sets
 * TERMINATED or FAILED. Any exception in an entry point marks the status FAILED.
 */
package com.ralvetro.qacoverage.service.export;

import com.ralvetro.qacoverage.persistence.account.entity.Account;
import com.ralvetro.qacoverage.persistence.entity.Media;
import com.ralvetro.qacoverage.persistence.enums.MediaTypes;
import com.ralvetro.qacoverage.persistence.enums.TopicExportStatuses;
import com.ralvetro.qacoverage.persistence.enums.TopicFieldHistoryActions;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.topic.entity.Topic;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicExportStatus;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFieldHistory;
import com.ralvetro.qacoverage.persistence.topic.entity.TopicFolder;
import com.ralvetro.qacoverage.persistence.topic.repository.TopicExportStatusRepository;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCase;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepJiraIssue;
import com.ralvetro.qacoverage.persistence.topic.testRun.entity.TestRunTestCaseStepTicket;
import com.ralvetro.qacoverage.persistence.topic.type.entity.TopicType;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.service.media.MediaService;
import com.ralvetro.qacoverage.service.system.settings.SystemParameterService;
import com.ralvetro.qacoverage.service.test.run.TestRunMailSupportedFields;
import com.ralvetro.qacoverage.service.test.run.TestRunMailingService;
import com.ralvetro.qacoverage.service.test.run.TestRunTestCaseService;
import com.ralvetro.qacoverage.service.topic.TopicService;
import com.ralvetro.qacoverage.service.topic.folder.TopicFolderService;
import com.ralvetro.qacoverage.service.topic.history.TopicFieldHistoyService;
import com.ralvetro.qacoverage.service.topic.type.TopicTypeService;
import com.ralvetro.qacoverage.service.user.UserService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.LineSpacingRule;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.xmlbeans.XmlException;
import org.docx4j.Docx4J;
import org.docx4j.Docx4jProperties;
import org.docx4j.convert.out.HTMLSettings;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.xlsx4j.jaxb.Context;
import org.xlsx4j.sml.CTRst;
import org.xlsx4j.sml.CTXstringWhitespace;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.Row;
import org.xlsx4j.sml.STCellType;
import org.xlsx4j.sml.SheetData;
import org.xlsx4j.sml.Worksheet;

@Service
public class ExportServiceImpl implements ExportService {

	/**
	 * Used only for debug messages about the upload result and about deleted FTP files.
	 */
	private static final Logger LOGGER = LogManager.getLogger(ExportServiceImpl.class);
	
	
	
	@Autowired
	private TopicTypeService topicTypeService;
	
	@Autowired
	private TopicExportStatusRepository topicExportStatusRepository;
	
	@Autowired
	private MediaService mediaService;
	@Autowired
	private TopicFolderService topicFolderService;
	
	@Autowired
	private TestRunTestCaseService testRunTestCaseService;
	/**
	 * Supplies the root FTP folder through the system-level parameter "ftp_folder_path", read on
	 * every createExportedFile call.
	 */
	@Autowired
	private SystemParameterService systemParameterService;
	
	@Autowired
	TestRunMailingService trMailingService;
	
	/**
	 * Does the actual writing of headings, tables, rows and cells; this class decides layout,
	 * order and progress counting.
	 */
	@Autowired
	private ExportUtils exportUtils;
	/**
	 * Receives one TOPIC_EXPORT history entry per exported topic, written only after a successful
	 * upload.
	 */
	@Autowired
	private TopicFieldHistoyService topicFieldHistoryService;
	
	/**
	 * Resolves localized labels, using the connected user's language code as the locale.
	 */
	@Autowired
	private ResourceBundleMessageSource messageSource;
	@Autowired
	private TopicService topicService;
	@Autowired
	private UserService userService;
	
	
	/**
	 * Read as text and parsed on every deleteOldFile call. A non-numeric value throws
	 * NumberFormatException, which propagates out of createExportedFile, so the calling export
	 * ends FAILED.
	 */
	@Value("${export.ftp.cleanUp.time.minutes}")
	private String cleanUpMinutes;
	
	/**
	 * Map keys must be topic type UUIDs because they are cast below; each entry becomes one sheet,
	 * and every sheet shares one running progress count.
	 */
	@Override
	@Async
	public void exportToExcel(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> topicTypeFieldsAndTopics, User connectedUser, Project project, String licenseType, String machineId, TopicExportStatus exportStatus, int totalTopicsNb, List<Topic> topics) {
		try {
			connectedUser = userService.get(connectedUser.getId());
			reloadTopics(topicTypeFieldsAndTopics);
			// The workbook starts from the classpath template, whose first sheet createFirstSheet
			// fills before the topic type sheets are appended after it.
			XSSFWorkbook wb = createExcelFile();
			createFirstSheet(wb, connectedUser, project.getName());

			// Starts at 1 because saveExportTopicsNb receives the number of the topic just
			// written. With 3 topics the calls get 1, 2 and 3, and the third sees count equal to
			// the total.
			int count=1;
			for (Map.Entry<Object, Pair<List<String>, List<Topic>>> entry : topicTypeFieldsAndTopics.entrySet()) {
				count = createTopicTypeSheet(wb, (UUID) entry.getKey(), entry.getValue(), connectedUser, licenseType, machineId, exportStatus, totalTopicsNb, count);
			}
			// Moves the sheet named "General Information" behind all topic type sheets, so index 0
			// activated next is the first type sheet whenever one exists.
			wb.setSheetOrder("General Information", wb.getNumberOfSheets() - 1);
			wb.setActiveSheet(0);

			// Its return value is not needed: createExportedFile sets and saves the status itself
			// in both the success and the failure case.
			createExportedFile(wb, project.getAccount(),connectedUser ,".xlsx", exportStatus, topics);

		} catch (Exception e) {
			// The exception is only printed. Callers of the async method learn of the failure
			// solely through the FAILED status saved below.
			e.printStackTrace();
			exportStatus.setStatus(TopicExportStatuses.FAILED);
			saveExportTopicStatus(exportStatus);
		}
	}
	
	
	/**
	 * Chooses one of three layouts. Grouped by type: a title per type, then topic tables, arranged
	 * in folders when byFolderName is set. By folder only: one merged folder tree across all
	 * types. Otherwise: per-topic tables with no titles. A null byFolderName throws on unboxing
	 * when not grouped, and the catch marks the export FAILED.
	 */
	@Override
	@Async
	public void exportToWordDocDetailedView(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> topicTypeFieldsAndTopics, User connectedUser, Project project, boolean isGroupedByTopicType, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus exportStatus, int totalTopicsNb, Boolean byFolderName, List<Topic> topics) {
		try {
			connectedUser = userService.get(connectedUser.getId());
			reloadTopics(topicTypeFieldsAndTopics);
			XWPFDocument doc = createWordDoc();
			ExportStylesGenerator.setPageSetting(doc, false, 720L,720L, 720L,720L);

			createDocDescription(doc,project, connectedUser);
			int count=1;
			
			if(isGroupedByTopicType) {
				// In grouped mode every key is cast to UUID, so each must be a topic type id.
				for (Map.Entry<Object, Pair<List<String>, List<Topic>>> entry : topicTypeFieldsAndTopics.entrySet()) {
					System.out.println("Next Topic type ");
					System.out.println(">>  counting "+  count );
					count = createDocDetailedTableForTopicType(doc, (UUID) entry.getKey(), entry.getValue(), connectedUser, isGroupedByTopicType, licenseType, machineId, withPoiForRichText, exportStatus, totalTopicsNb, count, byFolderName);
				}

			}else if(byFolderName) {
				// Only the field/topic pairs are kept; the type keys are dropped because folder
				// grouping mixes topics of all types under one heading.
				List<Pair<List<String>, List<Topic>>> pairs= new ArrayList<>();
				for (Map.Entry<Object, Pair<List<String>, List<Topic>>> entry : topicTypeFieldsAndTopics.entrySet()) {
					pairs.add(entry.getValue());
				}
				// One tree over the topics of every type: the null key lists root folders, and
				// each folder id maps to its child folder ids.
				LinkedHashMap<UUID, TreeSet<UUID>> foldersTree= getFoldersTree(pairs);
				LinkedHashMap<UUID, List<Pair<List<String>, List<Topic>>>> folderTopics= new LinkedHashMap<UUID, List<Pair<List<String>, List<Topic>>>>();
				// Keys include null, the root bucket, which is skipped. For each folder and each
				// field/topic pair, only topics whose own folder matches by isEqualTo are kept, so
				// a topic in a subfolder is listed under that subfolder and not under its
				// ancestors. Pairs with no match are left out, so a folder holding only subfolders
				// maps to an empty list.
				for (UUID id : foldersTree.keySet()) {
					if(id!=null) {
					TopicFolder folder= topicFolderService.get(id);
						List<Pair<List<String>, List<Topic>>> fieldTopics= new ArrayList<Pair<List<String>, List<Topic>>>();
						for (Pair<List<String>, List<Topic>> pair : pairs) {
							List<Topic> topicsToAdd= pair.getValue().stream().filter(topic -> topic.getFolder().isEqualTo(folder)).collect(Collectors.toList());
							if(!topicsToAdd.isEmpty())
								fieldTopics.add(Pair.of(pair.getKey(),topicsToAdd));
						}
						// Keys from keySet are distinct, so every folder is inserted once. The
						// detailed folder walkers rely on each non-null tree key having an entry
						// here.
						folderTopics.putIfAbsent(id, fieldTopics);
					}
				}
				count=generateFolderSectionForDetailed( 1, foldersTree, folderTopics, doc, connectedUser, licenseType, machineId, withPoiForRichText, exportStatus, totalTopicsNb, count , false);
			}else {
				// Not grouped and not by folder: createDocDetailedTableForTopicType adds no type
				// title in this case, so the topic tables of all entries follow one another
				// directly.
				for (Map.Entry<Object, Pair<List<String>, List<Topic>>> entry : topicTypeFieldsAndTopics.entrySet()) {
					count = createDocDetailedTableForTopicType(doc, (UUID) entry.getKey(), entry.getValue(), connectedUser, isGroupedByTopicType, licenseType, machineId, withPoiForRichText, exportStatus, totalTopicsNb, count, byFolderName);
				}

			}
			createExportedFile(doc, project.getAccount(), connectedUser,".docx", exportStatus, topics);

		} catch (Exception e) {
			e.printStackTrace();
			exportStatus.setStatus(TopicExportStatuses.FAILED);
			saveExportTopicStatus(exportStatus);
		}
	}

	/**
	 * List view: either one titled table set per topic type, or a single set built from the pair
	 * stored under the String key "common", which non-grouped callers must supply.
	 */
	@Override
	@Async
	public void exportToWordDocListView(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> topicTypeFieldsAndTopics, User connectedUser, Project project, boolean isGroupedByTopicType, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus exportStatus, int totalTopicsNb, Boolean getByFolderName, List<Topic> topics) {
		try {
			connectedUser = userService.get(connectedUser.getId());
			reloadTopics(topicTypeFieldsAndTopics);


			XWPFDocument doc = createWordDoc();
			ExportStylesGenerator.setPageSetting(doc, false, 720L,720L, 720L,720L);

			createDocDescription(doc,project, connectedUser);
			int count=1;
			if(isGroupedByTopicType) {
				for (Map.Entry<Object, Pair<List<String>, List<Topic>>> entry : topicTypeFieldsAndTopics.entrySet()) {
					count = createDocTableForTopicType(doc, (UUID) entry.getKey(), entry.getValue(), connectedUser, licenseType, machineId, withPoiForRichText, exportStatus, totalTopicsNb, count, getByFolderName);
				}

			}else {
				// The null type id suppresses the title in createDocTableForTopicType.
				count=createDocTableForTopicType(doc, null, topicTypeFieldsAndTopics.get("common"), connectedUser, licenseType, machineId, withPoiForRichText, exportStatus, totalTopicsNb, count, getByFolderName);
			}

			createExportedFile(doc, project.getAccount(), connectedUser,".docx", exportStatus, topics);

		} catch (Exception e) {
			e.printStackTrace();
			exportStatus.setStatus(TopicExportStatuses.FAILED);
			saveExportTopicStatus(exportStatus);
		}
	}
	
	

	/**
	 * Puts in each entry the same topics read again by id. The exports call this, after reading the
	 * user again the same way: the passed entities belong to the request's session, which the
	 * request closes while the export runs. Of the project only its name and account id are read.
	 */
	private void reloadTopics(LinkedHashMap<Object, Pair<List<String>, List<Topic>>> topicTypeFieldsAndTopics) {
		topicTypeFieldsAndTopics.replaceAll((key, fieldsAndTopics) -> Pair.of(fieldsAndTopics.getKey(),
				fieldsAndTopics.getValue().stream().map(topic -> topicService.get(topic.getId())).collect(Collectors.toList())));
	}

	/**
	 * Writes three label/value pairs into one paragraph: project name, export time and the
	 * exporter's full name, with labels looked up under the user's language. An "EN" code, in any
	 * case, gives English 24-hour time. Any other code gives French 12-hour time, so 14:05 prints
	 * as 14:05 in English and 02:05 otherwise.
	 */
	private void createDocDescription(XWPFDocument document, Project project, User connectedUser) {
		XWPFParagraph description = document.createParagraph();
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.ENGLISH);
		if(! connectedUser.getLanguage().getCode().equalsIgnoreCase("EN")) {
			formatter = new SimpleDateFormat("dd MMMM yyyy hh:mm", Locale.FRANCE);

		}
		description.setAlignment(ParagraphAlignment.LEFT);
		description.setSpacingAfter(10);
		description.setSpacingLineRule(LineSpacingRule.AUTO);
		// If a label lookup or a write fails, the remaining pairs are skipped and the exception
		// only printed, so the export still continues.
		try {
			exportUtils.addTextToDoc(null,description, messageSource.getMessage("project", null, new Locale(connectedUser.getLanguage().getCode())), false, true, false, null, false, null);
			exportUtils.addTextToDoc(null,description, project.getName(), true, false, false,null, false , null);
			exportUtils.addTextToDoc(null,description, messageSource.getMessage("exportedAt",null, new Locale(connectedUser.getLanguage().getCode())), false, true, false, null, false , null);
			exportUtils.addTextToDoc(null,description, formatter.format(new Date()), true, false, false, null, false , null);
			exportUtils.addTextToDoc(null,description, messageSource.getMessage("exportedBy", null, new Locale(connectedUser.getLanguage().getCode())), false, true, false, null, false , null);
			exportUtils.addTextToDoc(null,description, connectedUser.getFullName(), true, false, false, null, false, null );
		} catch (NoSuchMessageException | IOException | Docx4JException | XmlException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Adds the type title when an id is given, then either folder sections in list mode or one
	 * table for all topics. Progress counting happens inside exportUtils or the folder walker, and
	 * the updated count is returned.
	 */
	private int createDocTableForTopicType(XWPFDocument doc, UUID topicTypeId, Pair<List<String>, List<Topic>> topicTypeFieldsAndTopics, User connectedUser, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus status, int totalTopicsNb, int exportedCount, Boolean byFolderName) throws Exception {
		if(topicTypeId!=null) {
			exportUtils.addTableTitleToDoc(doc, topicTypeService.get(topicTypeId).getName(), true );
		}
		if(byFolderName) {
			// The tree is built from this type's topics alone, so only folders reached by them
			// appear.
			LinkedHashMap<UUID, TreeSet<UUID>> foldersTree= getFoldersTree(List.of(topicTypeFieldsAndTopics));
			exportedCount= generateFolderSection(1,foldersTree, topicTypeFieldsAndTopics, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount, true);
		}else {
			exportedCount=exportUtils.addTopicsTableToDoc(doc, topicTypeFieldsAndTopics, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount);
		}
		
		return exportedCount;
	}
	
	/**
	 * Walks root folders in the order of the tree's set. Each gets a level-1 heading, then the
	 * topics whose own folder matches it, as one table (list) or one table per topic (detailed),
	 * then its subfolders through generateSubFolderSection. Topics of a subfolder are written only
	 * when the recursion reaches that subfolder.
	 */
	private int generateFolderSection(int titleLevel, LinkedHashMap<UUID, TreeSet<UUID>> foldersTree, Pair<List<String>, List<Topic>> pairs, XWPFDocument doc, User connectedUser, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus status, int totalTopicsNb, int exportedCount, boolean isList) throws Exception {
		UUID parentToFetch= null;
		// getFoldersTree always creates the null key first, so the root list exists even when it
		// is empty.
		List<UUID> sortedList = new ArrayList<>(foldersTree.get(parentToFetch));
		
		for (UUID folderId : sortedList) {
			// Reset for each root because the previous iteration raised it before recursing.
			titleLevel=1;
			TopicFolder topicFolder= topicFolderService.get(folderId);
			exportUtils.addHeadingToDoc(doc, topicFolder.getTitle(), true, titleLevel);
			List<Topic> folderTopics= pairs.getValue().stream().filter(topic -> topic.getFolder().isEqualTo(topicFolder)).collect(Collectors.toList());
			Pair<List<String>, List<Topic>> dataToExport = Pair.of(pairs.getKey(), folderTopics);
			
			// In detailed mode progress is saved per topic here; in list mode addTopicsTableToDoc
			// advances the count itself.
			if(!isList) {
				for (Topic topic : dataToExport.getValue()) {
					exportUtils.addOneTopicTableToDoc(doc, pairs.getKey(), topic, connectedUser, licenseType, machineId, withPoiForRichText);
					exportedCount= saveExportTopicsNb(totalTopicsNb, exportedCount, status);
				}
			}else {
				exportedCount=exportUtils.addTopicsTableToDoc(doc, dataToExport, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount);
			}
			
			// Every folder in the tree has its own, possibly empty, child set, so this check
			// mainly guards ids absent from the tree.
			if(foldersTree.get(folderId)!=null) {
				titleLevel= titleLevel+1;
				List<UUID> sortedSubList = new ArrayList<>(foldersTree.get(folderId));
				Collections.sort( sortedSubList, new Comparator<UUID>() {
					
					@Override
					public int compare(UUID o1, UUID o2) {
						return topicFolderService.get(o1).getOrder() - topicFolderService.get(o2).getOrder();
					}
				});
				// The cleared set keeps the folder-order comparator that getFoldersTree installed,
				// so its iteration order stays by folder order. The natural-order TreeSet built on
				// the next line only carries the elements.
				foldersTree.get(folderId).clear();
				foldersTree.get(folderId).addAll(new TreeSet<UUID>( sortedSubList));
				exportedCount=generateSubFolderSection(titleLevel, folderId, foldersTree, pairs, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount , isList);
			}	
		}
		
		return exportedCount;
	}
	
	/**
	 * Detailed folder walk where each folder's topics were pre-grouped per field list by
	 * exportToWordDocDetailedView. The caller passes isList as false.
	 */
	private int generateFolderSectionForDetailed(int titleLevel, LinkedHashMap<UUID, TreeSet<UUID>> foldersTree, LinkedHashMap<UUID, List<Pair<List<String>, List<Topic>>>> folderTopics, XWPFDocument doc, User connectedUser, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus status, int totalTopicsNb, int exportedCount , boolean isList) throws Exception {
		UUID parentToFetch= null;
		// Root folders are sorted by their order values, and the root set is then refilled through
		// its own comparator.
		List<UUID> sortedList = new ArrayList<>(foldersTree.get(parentToFetch));
		Collections.sort( sortedList, new Comparator<UUID>() {
			
			@Override
			public int compare(UUID o1, UUID o2) {
				return topicFolderService.get(o1).getOrder() - topicFolderService.get(o2).getOrder();
			}
		});
		foldersTree.get(parentToFetch).clear();
		foldersTree.get(parentToFetch).addAll(new TreeSet<UUID>( sortedList));
		
		
		for (UUID folderId : sortedList) {
			titleLevel=1;
			TopicFolder topicFolder= topicFolderService.get(folderId);
			System.out.println("Folder"+topicFolder.getTitle());
			exportUtils.addHeadingToDoc(doc, topicFolder.getTitle(), true, titleLevel);
			if(!isList) {
				// Each pair holds the field list of one topic type and that type's topics placed
				// directly in this folder; progress is saved after every topic table.
				for (Pair<List<String>, List<Topic>> dataToExport: folderTopics.get(folderId)) {
					for (Topic topic : dataToExport.getValue()) {
						System.out.println("Here value   "+topic.getKey());
						exportUtils.addOneTopicTableToDoc(doc, dataToExport.getKey(), topic, connectedUser, licenseType, machineId, withPoiForRichText);
						exportedCount= saveExportTopicsNb( totalTopicsNb, exportedCount, status);
					}
				}
				// Child folders get a level-2 heading and are walked recursively with the same
				// pre-grouped map.
				if(foldersTree.get(folderId)!=null) {
					titleLevel= titleLevel+1;
					List<UUID> sortedSubList = new ArrayList<>(foldersTree.get(folderId));
					Collections.sort( sortedSubList, new Comparator<UUID>() {
						
						@Override
						public int compare(UUID o1, UUID o2) {
							return topicFolderService.get(o1).getOrder() - topicFolderService.get(o2).getOrder();
						}
					});
					foldersTree.get(folderId).clear();
					foldersTree.get(folderId).addAll(new TreeSet<UUID>( sortedSubList));
					exportedCount= generateSubFolderSectionForDetailed(titleLevel, folderId, foldersTree, folderTopics, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount);
				}
				
				}else {
					Pair<List<String>, List<Topic>> dataToExport = Pair.of(List.of(), List.of());
					for (Pair<List<String>, List<Topic>> pair : folderTopics.get(folderId)) {
						System.out.println("Prepare data for "+topicFolder.getTitle());
						List<Topic> topics= pair.getValue().stream().filter(topic -> topic.getFolder().isEqualTo(topicFolder)).collect(Collectors.toList());
					    dataToExport = Pair.of(pair.getKey(), topics);	
					}
					exportedCount=exportUtils.addTopicsTableToDoc(doc, dataToExport, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount);
					
					if(foldersTree.get(folderId)!=null) {
						titleLevel= titleLevel+1;
						List<UUID> sortedSubList = new ArrayList<>(foldersTree.get(folderId));
						Collections.sort( sortedSubList, new Comparator<UUID>() {
							
							@Override
							public int compare(UUID o1, UUID o2) {
								return topicFolderService.get(o1).getOrder() - topicFolderService.get(o2).getOrder();
							}
						});
						foldersTree.get(folderId).clear();
						foldersTree.get(folderId).addAll(new TreeSet<UUID>( sortedSubList));
						exportedCount=generateSubFolderSection(titleLevel, folderId, foldersTree, dataToExport, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount, true);
					}	
				}
			
			
			System.out.println("FOLDER "+topicFolder.getTitle()+" "+exportedCount);
			
		}
		
		return exportedCount;
	}
	
	
	
	/**
	 * Writes, for each child of folderId in set order, a heading at titleLevel, that child's
	 * pre-grouped topic tables and then its own children. folderTopics has an entry for every tree
	 * key, so the lookup below finds a list even for folders without direct topics.
	 */
	private int generateSubFolderSectionForDetailed(int titleLevel, UUID folderId, LinkedHashMap<UUID, TreeSet<UUID>> foldersTree, LinkedHashMap<UUID, List<Pair<List<String>, List<Topic>>>> folderTopics, XWPFDocument doc,
			User connectedUser, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus status, int totalTopicsNb,int exportedCount) throws Exception {
		
		for (UUID subFolderId : foldersTree.get(folderId)) {
			
			TopicFolder topicFolder= topicFolderService.get(subFolderId);
			exportUtils.addHeadingToDoc(doc, topicFolder.getTitle(), true, titleLevel);

			
			for (Pair<List<String>, List<Topic>> dataToExport: folderTopics.get(subFolderId)) {
				for (Topic topic : dataToExport.getValue()) {
					System.out.println("Here value   "+topic.getKey());
					exportUtils.addOneTopicTableToDoc(doc, dataToExport.getKey(), topic, connectedUser, licenseType, machineId, withPoiForRichText);
					exportedCount= saveExportTopicsNb(totalTopicsNb, exportedCount, status);
				}
			}
			// Each child id was given its own set when it was added to the tree, so get returns an
			// empty set for a leaf rather than null.
			if(!foldersTree.get(subFolderId).isEmpty() ) {
				List<UUID> sortedSubList = new ArrayList<>(foldersTree.get(subFolderId));
				Collections.sort( sortedSubList, new Comparator<UUID>() {
					
					@Override
					public int compare(UUID o1, UUID o2) {
						return topicFolderService.get(o1).getOrder() - topicFolderService.get(o2).getOrder();
					}
				});
				foldersTree.get(subFolderId).clear();
				foldersTree.get(subFolderId).addAll(new TreeSet<UUID>( sortedSubList));
				
				titleLevel= titleLevel+1;
				// The raised titleLevel nests the child headings one level below this child's
				// heading.
				exportedCount=generateSubFolderSectionForDetailed(titleLevel, subFolderId, foldersTree, folderTopics, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount);
			}
			
			
		}
		return exportedCount;
	}
	
	/**
	 * Same recursion as the detailed variant but for a single field/topic pair, filtering that
	 * pair's topics by folder at each level instead of using a pre-grouped map.
	 */
	private int generateSubFolderSection(int titleLevel, UUID folderId, LinkedHashMap<UUID, TreeSet<UUID>> foldersTree, Pair<List<String>, List<Topic>> pairs, XWPFDocument doc,
			User connectedUser, String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus status, int totalTopicsNb,int exportedCount, boolean isList) throws Exception {
		
		for (UUID subFolderId : foldersTree.get(folderId)) {
			
			TopicFolder topicFolder= topicFolderService.get(subFolderId);
			
			List<Topic> folderTopics= pairs.getValue().stream().filter(topic -> topic.getFolder().isEqualTo(topicFolder)).collect(Collectors.toList());
			Pair<List<String>, List<Topic>> dataToExport = Pair.of(pairs.getKey(), folderTopics);	
			exportUtils.addHeadingToDoc(doc, topicFolder.getTitle(), true, titleLevel);
			if(isList) {
				// A folder with no direct topics still gets its heading but no empty table.
				if(!dataToExport.getValue().isEmpty()) {
					exportedCount=exportUtils.addTopicsTableToDoc(doc, dataToExport, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount);
				}
			}else {
				for (Topic topic : dataToExport.getValue()) {
					exportUtils.addOneTopicTableToDoc(doc, pairs.getKey(), topic, connectedUser, licenseType, machineId, withPoiForRichText);
					exportedCount= saveExportTopicsNb(totalTopicsNb, exportedCount, status);
				}
			}
			
			
			// Leaf folders have an empty child set and end the recursion.
			if(!foldersTree.get(subFolderId).isEmpty() ) {
				List<UUID> sortedSubList = new ArrayList<>(foldersTree.get(subFolderId));
				Collections.sort( sortedSubList, new Comparator<UUID>() {
					
					@Override
					public int compare(UUID o1, UUID o2) {
						return topicFolderService.get(o1).getOrder() - topicFolderService.get(o2).getOrder();
					}
				});
				System.out.println("ordering");
				foldersTree.get(subFolderId).clear();
				foldersTree.get(subFolderId).addAll(new TreeSet<UUID>( sortedSubList));
				
				titleLevel= titleLevel+1;
				exportedCount=generateSubFolderSection(titleLevel, subFolderId, foldersTree, pairs, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount , isList);
			}	
		}
		
		return exportedCount;
	}

	/**
	 * Maps each folder to its child folders, with null holding the root folders, by climbing from
	 * every topic's folder to its root. A topic in C under B under root A yields {null:[A], A:[B],
	 * B:[C], C:[]}. Each topic must have a folder. Topics of all passed pairs are merged, so a
	 * folder reached by several types appears once.
	 */
	private LinkedHashMap<UUID, TreeSet<UUID>> getFoldersTree(List<Pair<List<String>, List<Topic>>> pairs) {
		
		LinkedHashMap<UUID, TreeSet<UUID>> returnedList = new LinkedHashMap<>();
		// The null key is inserted first, and the map keeps insertion order, so roots come before
		// folders in key iteration.
		returnedList.put(null, new TreeSet<>());
		
		List<Topic> topics = new ArrayList<Topic>();
		for (Pair<List<String>, List<Topic>> pair : pairs) {
			topics.addAll(pair.getValue());
		}

		for (Topic topic : topics) {
			TopicFolder folder = topic.getFolder();

			// Registers each non-root folder on the path under its parent, stopping at the folder
			// that has no parent.
			while (folder.getParentTopicFolder() != null) {
				addSubFolderToTree(folder, returnedList);
				folder = folder.getParentTopicFolder();
			}
			// The root is added to the null bucket once. Its own key may already exist because
			// addSubFolderToTree created it with a child, so it is created only when missing to
			// keep those children.
			if (folder.getParentTopicFolder() == null  && !returnedList.get(null).contains(folder.getId())) {
				returnedList.get(null).add(folder.getId());
				
				if(returnedList.get(folder.getId())==null) {
					returnedList.put(folder.getId(), new TreeSet<UUID>());
				}
			}

		}
		
		// re-sort every children set by folder order
		for (UUID key : returnedList.keySet()) {
			// The sets built above use the natural UUID order. Each is copied into a set ordered
			// by folder order, looked up through topicFolderService on every comparison, and this
			// replaces the old set.
			TreeSet<UUID> newEntries= new TreeSet<UUID>(new Comparator<UUID>() {
				
				@Override
				public int compare(UUID o1, UUID o2) {
					int order=topicFolderService.get(o1).getOrder()-topicFolderService.get(o2).getOrder();
					return order;
				}
			});
			newEntries.addAll(returnedList.get(key));
			returnedList.get(key).clear();
			returnedList.put(key, newEntries);
		}

		return returnedList;
	}

	
	/**
	 * Gives the folder its own child set, then adds it to its parent's set, creating the parent's
	 * set with this folder as its first child when needed. The folder must have a parent.
	 */
	private void addSubFolderToTree(TopicFolder topicFolder, LinkedHashMap<UUID, TreeSet<UUID>> returnedList) {
		
		
		
		if(!returnedList.containsKey(topicFolder.getId()) ) {
			returnedList.put(topicFolder.getId(), new TreeSet<>());
		}
		// May be null when the parent has no key yet; the check below creates the parent's set in
		// that case instead of using this reference.
		TreeSet<UUID>topicFolderParentTree= returnedList.get(topicFolder.getParentTopicFolder().getId());
		
		if(!returnedList.containsKey(topicFolder.getParentTopicFolder().getId())) {
			returnedList.put(topicFolder.getParentTopicFolder().getId() , new TreeSet<UUID>(Arrays.asList(topicFolder.getId())));
		}else{
			topicFolderParentTree.add(topicFolder.getId());
		}
	}

	/**
	 * With grouping, the type name is written as a title before the topics. Folder sections use
	 * detailed mode, so each topic gets its own table and progress is saved per topic.
	 */
	private int createDocDetailedTableForTopicType(XWPFDocument doc, UUID topicTypeId, Pair<List<String>, List<Topic>> topicTypeFieldsAndTopics, User connectedUser, boolean isGroupedByTopicType,  String licenseType, String machineId, Boolean withPoiForRichText, TopicExportStatus status, int totalTopicsNb, int exportedCount, Boolean byFolderName) throws Exception {
		if (isGroupedByTopicType) {
			exportUtils.addTableTitleToDoc(doc, topicTypeService.get(topicTypeId).getName(), true );
			if(byFolderName) {
				System.out.println("By folder");
				LinkedHashMap<UUID, TreeSet<UUID>> foldersTree= getFoldersTree(List.of(topicTypeFieldsAndTopics));
				exportedCount= generateFolderSection(1,foldersTree, topicTypeFieldsAndTopics, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount , false);
			}else {
				for (Topic topic : topicTypeFieldsAndTopics.getValue()) {
					exportUtils.addOneTopicTableToDoc(doc, topicTypeFieldsAndTopics.getKey(), topic, connectedUser, licenseType, machineId, withPoiForRichText);
					exportedCount= saveExportTopicsNb( totalTopicsNb, exportedCount, status);
				}
			}
		}else {
			
			// Same layout as the grouped branch but without the type title.
			if(byFolderName) {
				LinkedHashMap<UUID, TreeSet<UUID>> foldersTree= getFoldersTree(List.of(topicTypeFieldsAndTopics));
				generateFolderSection(1,foldersTree, topicTypeFieldsAndTopics, doc, connectedUser, licenseType, machineId, withPoiForRichText, status, totalTopicsNb, exportedCount , false);
			}else {
				for (Topic topic : topicTypeFieldsAndTopics.getValue()) {
					exportUtils.addOneTopicTableToDoc(doc, topicTypeFieldsAndTopics.getKey(), topic, connectedUser, licenseType, machineId, withPoiForRichText);
					exportedCount= saveExportTopicsNb( totalTopicsNb, exportedCount, status);
				}
			}
			
		}
		return exportedCount;
	}
	


	/**
	 * Stores count as the status's exported-topic number and returns the number to pass for the
	 * next topic. Once count equals the total it is returned unchanged, so the final saved value
	 * is the total. With a total of 10 or fewer, every call saves the status.
	 */
	public int saveExportTopicsNb(int totalTopicsNb, int count, TopicExportStatus status) {
		System.out.println(">>total to export"+totalTopicsNb +" / exported :"+count);
		
		if(count==totalTopicsNb) {
			status.setExportedTopicsNumber(count);
			topicExportStatusRepository.save(status);
		}else {
			if(totalTopicsNb<=10) {
				
				status.setExportedTopicsNumber(count);
				topicExportStatusRepository.save(status);
			}else {
				if(count%10==0 || count%10 < 10 ){
					status.setExportedTopicsNumber(count);
					topicExportStatusRepository.save(status);
				}
			}
			
			
			
			count++;
		}
		
		
		return count;
	}


	/**
	 * Each call returns a new empty document; createExportedFile closes it after writing.
	 */
	public XWPFDocument createWordDoc() throws IOException {
		return new XWPFDocument();
	}

	/**
	 * Each call opens a fresh stream on the classpath template, so every export starts from an
	 * unmodified copy.
	 */
	public XSSFWorkbook createExcelFile() throws IOException {
		return new XSSFWorkbook(getClass().getClassLoader().getResourceAsStream("export-templates/export-template.xlsx"));
	}
	
	


	/**
	 * One sheet per topic type, named after the type; POI rejects a second sheet with an existing
	 * name, which ends the export as FAILED. Header creation returns the first free row, and each
	 * topic row call returns the last row it used, so the next topic starts one row below.
	 */
	public int createTopicTypeSheet(XSSFWorkbook wb, UUID topicTypeId, Pair<List<String>, List<Topic>> data,User connectedUser, String licenseType, String machineId, TopicExportStatus status, int totalTopicsNb , int exportedCount) throws Exception {
		TopicType topicType = topicTypeService.get(topicTypeId);
		XSSFSheet sheet = wb.createSheet(topicType.getName());
		int rowTopicCount = 0;
		rowTopicCount = exportUtils.createExcelTableHeaders(data, rowTopicCount, wb, sheet, connectedUser);

		for (Topic topic : data.getValue()) {
			int nextRow = exportUtils.addExcelTopicsTableRow(wb, sheet, topic, data.getKey(), connectedUser, rowTopicCount, licenseType, machineId);
			rowTopicCount = nextRow + 1;
			exportedCount = saveExportTopicsNb(totalTopicsNb, exportedCount, status);
		}

		return exportedCount;
	}



	/**
	 * Fills column 1 of rows 0 to 2 of the template's first sheet with project name, export time
	 * and the user's full name. The date rule matches createDocDescription.
	 */
	public void createFirstSheet(XSSFWorkbook wb, User connectedUser, String projectName) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.ENGLISH);
		if(! connectedUser.getLanguage().getCode().equalsIgnoreCase("EN")) {
			formatter = new SimpleDateFormat("dd MMMM yyyy hh:mm", Locale.FRANCE);

		}
		XSSFSheet sheet = wb.getSheetAt(0);
		exportUtils.fillCell(sheet, 0, 1, projectName);
		exportUtils.fillCell(sheet, 1, 1, formatter.format(new Date()));
		exportUtils.fillCell(sheet, 2, 1, connectedUser.getFullName());

	}


	/**
	 * Writes the content to a local file, creates the Media record whose id names the uploaded
	 * file, prunes older exports, uploads and then checks the remote path. On success the status
	 * becomes TERMINATED with the Media attached, and each passed topic gets a history entry. On
	 * failure the Media is deleted and null returned. The remote folder is the FTP root plus
	 * /attachments/<account id>/export/<user id>.
	 */
	private TopicExportStatus createExportedFile(Object content, Account account,User user, String format, TopicExportStatus exportStatus, List<Topic> topics) throws IOException {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String fileName = "QACoverage_export_" + dateFormatter.format(new Date()) ;
		String workingDir = systemParameterService.getByNameAndAccountName("ftp_folder_path", "qacoverage").getValue()  + "/attachments/"+account.getId().toString() +"/export/" + user.getId();

		// The temporary file sits in the process working directory, named by the export time to
		// the second plus the format extension.
		File file = new File(Paths.get("").toAbsolutePath().toString()+System.getProperty("file.separator")+fileName+format );
		
		// If the file already exists, createNewFile just returns false and the stream below
		// overwrites it.
		file.createNewFile();

		// The content is fully written before the file is reopened for reading, so file.length()
		// given to createMedia is the final size.
		FileOutputStream os = new FileOutputStream(file);
		writeToOutputStream(os, content);
		InputStream targetStream = new FileInputStream(file);
		try {
			Media createdMedia = mediaService.createMedia(fileName, format, MediaTypes.TOPIC_EXPORT, file.length());
			FTPClient ftpClient = mediaService.connectFtpClient();
			// Cleanup runs before the upload on the same connection, so the new file is not yet
			// listed and cannot be pruned.
			deleteOldFile(ftpClient,account,user, workingDir);
			mediaService.addFileOnFTP(ftpClient, createdMedia.getId(), targetStream, format, workingDir, MediaTypes.TOPIC_EXPORT);
			mediaService.disconnectFtpClient(ftpClient);
			// The check runs on the path built from the Media id and extension, after the upload
			// connection is closed.
			boolean isUploaded = mediaService.checkFileOnFTPServer(workingDir + "/" + createdMedia.getId() + createdMedia.getExtension());
			if(isUploaded) {
				LOGGER.debug("Exported file created successfully");
				exportStatus.setStatus(TopicExportStatuses.TERMINATED);
				exportStatus.setExportedFile(createdMedia);
				saveExportTopicStatus(exportStatus);
				// These are the topics passed by the caller, not the reloaded copies.
				for (Topic topic : topics) {
					topicFieldHistoryService.save(new TopicFieldHistory(user, topic, TopicFieldHistoryActions.TOPIC_EXPORT.name()));
				}
				
				return exportStatus;
			}else {
				LOGGER.debug(" !! Exported file creation FAILED !! ");
				mediaService.deleteMedia(createdMedia.getId());
				exportStatus.setStatus(TopicExportStatuses.FAILED);
				saveExportTopicStatus(exportStatus);
				
				return null;
			}

		} finally {
			// Runs on success, on failure and on exceptions: the workbook or document is closed,
			// then the stream, then the local file is deleted. An IOException during this is
			// swallowed so that it cannot replace an earlier exception.
			if (os != null)
				try {
					if(content instanceof XSSFWorkbook) {
						((XSSFWorkbook) content).close();
					}else if(content instanceof XWPFDocument) {
						((XWPFDocument) content).close();
					}
					os.close();
					file.delete();
				} catch (IOException e) {
				}
		}

	}
	

	/**
	 * Deletes remote files, together with their Media records, whose Media was created more than
	 * cleanUpMinutes ago. With "30", a file whose Media is 45 minutes old is removed and one 10
	 * minutes old is kept. Names containing ".html" and the "." and ".." entries are skipped. A
	 * name without a dot, or whose stem is not a UUID, throws and ends the export as FAILED.
	 */
	private void deleteOldFile(FTPClient ftpClient,Account account,User user, String workingDir) throws IOException {
		int cleanUpMinutesInt= Integer.parseInt(cleanUpMinutes);
		// With no client, no cleanup happens and the upload proceeds.
		if(ftpClient!=null) {
			if(ftpClient.listFiles(workingDir)!=null) {
				for (FTPFile file : ftpClient.listFiles(workingDir)) {
					if(!file.getName().contains(".html") && !file.getName().equals(".") && !file.getName().equals("..")) {
						// The stem before the last dot is taken as the Media id, matching how
						// createExportedFile names uploads.
						String fileName=file.getName().substring(0, file.getName().lastIndexOf('.'));
						String extension= file.getName().substring(file.getName().lastIndexOf('.'));
						Media media = mediaService.getById(UUID.fromString(fileName));

						// Files whose id has no Media record are left on the server.
						if(media!=null) {
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(new Date());
							calendar.add(Calendar.MINUTE, -cleanUpMinutesInt);
							if(media.getCreatedAt().before(calendar.getTime()) ) {
								mediaService.deleteFileOnFTP(ftpClient, workingDir + "/" + fileName+extension );
								LOGGER.debug(workingDir + "/" + fileName+extension);
								mediaService.deleteMedia(UUID.fromString(fileName));
							}
						}
					}
					
				}
				
			}
		}


	}
	
	/**
	 * Only a workbook or a document is written; any other content leaves the file empty.
	 */
	private void writeToOutputStream(FileOutputStream os, Object content) throws IOException {
		
		if(content instanceof XSSFWorkbook) {
			((XSSFWorkbook)content).write(os);
		}else if(content instanceof XWPFDocument) {
			((XWPFDocument)content).write(os);
		}
	}
	
	
	/**
	 * Converts XHTML into a new Word package. "docx" saves it in the working directory; "xls"
	 * stores the raw XHTML string in cell A1 of a new workbook, and errors there are only printed.
	 * The Word package is then converted to HTML for every format, into an in-memory stream this
	 * method does not return.
	 */
	@Override
	public void testExportDoc4j(String xhtml, String format) throws Docx4JException {

		WordprocessingMLPackage wordMLPackage = WordprocessingMLPackage.createPackage();

		// XHTML conversion
		org.docx4j.convert.in.xhtml.XHTMLImporterImpl XHTMLImporter = new org.docx4j.convert.in.xhtml.XHTMLImporterImpl(
				wordMLPackage);
		wordMLPackage.getMainDocumentPart().getContent().addAll(XHTMLImporter.convert(xhtml, null));

		// export to DOCX
		if (format.equalsIgnoreCase("docx")) {
			wordMLPackage.save(new java.io.File(System.getProperty("user.dir") + "/OUT_from_XHTML.docx"));
		}

		// export to XLSX
		else if (format.equalsIgnoreCase("xls")) {
			try {
				
				String outputfilepath = System.getProperty("user.dir") + "/OUT_hello_xsl.xlsx";

				SpreadsheetMLPackage pkg = SpreadsheetMLPackage.createPackage();

				WorksheetPart sheet = pkg.createWorksheetPart(new PartName("/xl/worksheets/sheet1.xml"), "Sheet1", 1);
				addContent(sheet, xhtml);
				pkg.save(new java.io.File(outputfilepath));
				System.out.println("XSLX Saved .." + outputfilepath);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		// html Conversion
		HTMLSettings htmlSettings = Docx4J.createHTMLSettings();

		htmlSettings.setWmlPackage(wordMLPackage);

		OutputStream os = new ByteArrayOutputStream();

		// This is a static docx4j setting, so it applies to every later conversion in the JVM.
		Docx4jProperties.setProperty("docx4j.Convert.Out.HTML.OutputMethodXML", true);
		Docx4J.toHTML(htmlSettings, os, Docx4J.FLAG_EXPORT_PREFER_XSL);

	}

	

	/**
	 * Adds one row holding a single cell at A1 whose text is the XHTML string as given, not parsed
	 * into cells.
	 */
	private static void addContent(WorksheetPart sheet, String xhtml) {
		SheetData sheetData = ((Worksheet) sheet.getJaxbElement()).getSheetData();

		// Add an arbitrary row
		Row row = Context.getsmlObjectFactory().createRow();

		// Add an arbitrary cell to that row

		Cell cell = createCell(xhtml);
		row.getC().add(cell);
		cell.setR("A1");

		sheetData.getRow().add(row);
	}

	/**
	 * An inline-string cell stores its text inside the cell itself, so the package needs no shared
	 * strings part.
	 */
	private static Cell createCell(String content) {
		Cell cell = Context.getsmlObjectFactory().createCell();

		CTXstringWhitespace ctx = Context.getsmlObjectFactory().createCTXstringWhitespace();
		ctx.setValue(content);

		CTRst ctrst = new CTRst();
		ctrst.setT(ctx);

		cell.setT(STCellType.INLINE_STR);
		cell.setIs(ctrst);
		return cell;
	}
	
	
	@Override
	public TopicExportStatus saveExportTopicStatus(TopicExportStatus exportStatus) {
		// Callers here ignore the returned entity and keep using the instance they passed in.
		return topicExportStatusRepository.save(exportStatus);
	}
	
	@Override
	public TopicExportStatus getStatusById(UUID id) {
		// Returns null when no status with this id exists.
		return topicExportStatusRepository.findById(id).orElse(null);
	}
	
	/*TR EXPORT*/
	@Override
	public void exportTRToExcel(List<Topic> testRuns, User connectedUser, Project project, List<String> testRunTestCaseFields, String licenseType, String originalMachineId, TopicExportStatus exportStatus, int size) {
		
		
		// Runs on the caller's thread since it has no @Async. One sheet named after the project
		// holds a merged title, then one row per test case of every run, then optional sections
		// for linked tickets and Jira issues. Progress is counted per test run, not per test case.
		try {
			// A blank workbook, not the template, so no general information sheet is added.
			XSSFWorkbook wb = new XSSFWorkbook(); 
			XSSFSheet sheet = wb.createSheet(project.getName());
			int rowTopicCount = 0;
			
			// Test run results title
			org.apache.poi.ss.usermodel.Row topicRow = sheet.createRow(rowTopicCount);
			org.apache.poi.ss.usermodel.Cell cell = topicRow.createCell(0);
			cell.setCellStyle(ExportStylesGenerator.getTRHeaderStyle(wb));
			
			// The title spans one column per field: with 5 fields the merged region covers columns
			// 0 to 4 of the first row.
			CellRangeAddress region = new CellRangeAddress(topicRow.getRowNum(), topicRow.getRowNum(), 0, testRunTestCaseFields.size()-1);
		    ExportStylesGenerator.setBordersToMergedRegion(region, sheet);
			sheet.addMergedRegion(region);
			
			cell.setCellValue( messageSource.getMessage("testRunResults", null, new Locale(connectedUser.getLanguage().getCode())) );
			
			// Adding 2 leaves one empty row between the title and the headers.
			rowTopicCount = rowTopicCount+2;
			
			// Starts at 1 for the same reason as in exportToExcel; size is the total passed to
			// saveExportTopicsNb.
			int exportedCount=1;
			rowTopicCount = exportUtils.createTRExcelTableHeaders(testRunTestCaseFields, rowTopicCount, wb, sheet, connectedUser);
			for (Topic topic : testRuns) {
				List<TestRunTestCase> testRunTestCases = testRunTestCaseService.getByTestRun(topic);
				int testRunTestCasesSize=testRunTestCases.size();
				int columnStartCount=0;
				
				for (int i = 0; i < testRunTestCases.size(); i++) {
					int nextRow = exportUtils.addExcelTrTableRow(wb, sheet, topic, testRunTestCases.get(i), testRunTestCaseFields, connectedUser, rowTopicCount, licenseType,originalMachineId, testRunTestCasesSize, columnStartCount);
					//remove the prefixed id and title from pushed testRun TC fields 
					testRunTestCaseFields.remove(TestRunMailSupportedFields.TEST_RUN_ID.name());
					testRunTestCaseFields.remove(TestRunMailSupportedFields.TEST_RUN_TITLE.name());
					rowTopicCount = nextRow + 1;
					// Zero for a run's first test case and 2 for its following ones; it resets for
					// the next run.
					if(columnStartCount==0)
						columnStartCount=2;
				}
				exportedCount = saveExportTopicsNb( size, exportedCount, exportStatus);
			}
			
			// The links section is added only when at least one ticket is linked across all the
			// runs.
			if(testRunTestCaseService.countAllLinkedTicketsByTestRunIds(testRuns.stream().map(Topic::getId).collect(Collectors.toList())) != 0 ) {
				
				
				// Skips one row so a blank line separates the sections; the same steps as the
				// results title follow.
				rowTopicCount++;
				// These are header keys for six columns, so the merged title below spans columns 0
				// to 5.
				List<String> headers = List.of("link", "id", "title", "status", "createdBy", "relatedTC");
				org.apache.poi.ss.usermodel.Row topicRow2 = sheet.createRow(rowTopicCount);
				org.apache.poi.ss.usermodel.Cell cell2 = topicRow2.createCell(0);
				cell2.setCellStyle(ExportStylesGenerator.getTRHeaderStyle(wb));			
				
				CellRangeAddress region2 = new CellRangeAddress(topicRow2.getRowNum(), topicRow2.getRowNum(), 0, headers.size()-1);
			    ExportStylesGenerator.setBordersToMergedRegion(region2, sheet);
				sheet.addMergedRegion(region2);
				
				cell2.setCellValue(messageSource.getMessage("qacoverageLinks", null, new Locale(connectedUser.getLanguage().getCode()))) ;
				rowTopicCount = rowTopicCount+2;
				
				rowTopicCount = exportUtils.createTRExcelTableHeaders(headers, rowTopicCount, wb, sheet, connectedUser);
				for (Topic topic : testRuns) {
					List<TestRunTestCaseStepTicket> linkedTickets= testRunTestCaseService.getLinkedTicketsByTestRun(topic).stream().collect(Collectors.toList());
					for (TestRunTestCaseStepTicket linkedTicket : linkedTickets) {
						int nextRow = exportUtils.addExcelTrLinkedTicketsTableRow(wb, sheet, topic, linkedTicket, headers, connectedUser, rowTopicCount, licenseType ,originalMachineId, headers.size());
						rowTopicCount = nextRow + 1;
					}
				}
			}
			
			// The Jira section depends on the first run's project having a Jira connection and on
			// at least one linked issue. An empty run list throws here, and the catch marks the
			// export FAILED.
			if(testRuns.get(0).getProject().isHasJiraProjectConnection() && testRunTestCaseService.countAllLinkedJiraIssuesByTestRunIds(testRuns.stream().map(Topic::getId).collect(Collectors.toList())) != 0) {
				
				// Seven header keys, so this title spans columns 0 to 6.
				List<String> headers2 = List.of("link", "jiraKey", "summary", "status", "createdBy", "priority", "relatedTC");

				rowTopicCount++;
				org.apache.poi.ss.usermodel.Row topicRow3 = sheet.createRow(rowTopicCount);
				org.apache.poi.ss.usermodel.Cell cell3 = topicRow3.createCell(0);
				cell3.setCellStyle(ExportStylesGenerator.getTRHeaderStyle(wb));	
				
				CellRangeAddress region3 = new CellRangeAddress(topicRow3.getRowNum(), topicRow3.getRowNum(), 0, headers2.size()-1);
			    ExportStylesGenerator.setBordersToMergedRegion(region3, sheet);
				sheet.addMergedRegion(region3);
				
				cell3.setCellValue( messageSource.getMessage("jiraLinks", null, new Locale(connectedUser.getLanguage().getCode())) );
				rowTopicCount = rowTopicCount+2;
				
				rowTopicCount = exportUtils.createTRExcelTableHeaders(headers2, rowTopicCount, wb, sheet, connectedUser);
				for (Topic topic : testRuns) {
					List<TestRunTestCaseStepJiraIssue> jiraLinks= testRunTestCaseService.getAllLinkedJiraIssuesByTestRun(topic);
					for (TestRunTestCaseStepJiraIssue jiraLink : jiraLinks) {
						int nextRow = exportUtils.addExcelTrLinkedJiraTableRow(wb, sheet, topic, jiraLink, headers2, connectedUser, rowTopicCount, licenseType, originalMachineId,  headers2.size());
						rowTopicCount = nextRow + 1;
					}
				}
			}
			
			

			wb.setActiveSheet(0);

			// The test runs are passed as the topics, so each run receives a TOPIC_EXPORT history
			// entry on success.
			createExportedFile(wb, project.getAccount(), connectedUser, ".xlsx", exportStatus, testRuns);

		} catch (Exception e) {
			// As in the other exports, the exception is only printed, and the FAILED status is the
			// only signal.
			e.printStackTrace();
			exportStatus.setStatus(TopicExportStatuses.FAILED);
			saveExportTopicStatus(exportStatus);
		}		
	}
}
