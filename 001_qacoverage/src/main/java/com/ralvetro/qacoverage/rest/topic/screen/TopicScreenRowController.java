/*
 * REST endpoints under /topic-screen-row that list, add, delete and reorder the rows of a topic
 * screen. Each handler looks up the connected user and parses the path id as a UUID. It then loads
 * the screen or row and checks the user against that screen's account before changing anything.
 * Rows carry an integer order within their screen: adding puts a row after the last one, deleting
 * closes the gap, and moves shift the rows in between by one, saving each changed row through
 * TopicScreenService one at a time. Reads build nested row, container and field data, with titles
 * in the user's account language.
 */
package com.ralvetro.qacoverage.rest.topic.screen;

import com.ralvetro.qacoverage.persistence.enums.TopicScreenRowLayouts;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicFieldListValue;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreen;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRow;
import com.ralvetro.qacoverage.persistence.topic.screen.entity.TopicScreenRowContainer;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.rest.topic.field.dto.TopicFieldValueData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.MoveTopicScreenRowData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenFieldData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenRowContainerData;
import com.ralvetro.qacoverage.rest.topic.screen.dto.TopicScreenRowData;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.screen.TopicScreenService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic-screen-row")
@CrossOrigin("*")
@Api("/topic-screen-row")
public class TopicScreenRowController {

	/**
	 * Injected by Spring: TopicScreenService loads and saves screens and rows, UserService
	 * resolves the connected user, and TopicFieldService supplies field titles.
	 */
	@Autowired
	private TopicScreenService  topicScreenService ; 
	@Autowired
	private UserService userService;
	@Autowired
	private TopicFieldService  topicFieldService ;  

	
  
	 
	/**
	 * Returns the screen's rows as nested data with 200. onlyVisibleFields is optional: absent or
	 * false includes every field, true keeps only visible ones.
	 */
	@ApiOperation("Get All rows by topic screen")
	@GetMapping(value="/screen/{screenId}",produces = "application/json")
	public ResponseEntity getAllTopicRowsByScreen(@PathVariable String screenId,
			@RequestParam(required = false) Boolean onlyVisibleFields) {
		var connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		TopicScreen topicScreen;
		// UUID.fromString throws IllegalArgumentException for a malformed id, which the catch
		// turns into 400 INVALID_DATA; a well-formed id with no screen gives 404.
		try {
			topicScreen = topicScreenService.get(UUID.fromString(screenId));
			if (topicScreen == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		// A non-null result means the connected user may not act on this screen's account, and
		// that response is returned unchanged; null means the request goes on.
		ResponseEntity checkUserAccountValidity= QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreen.getAccount() );
		if (checkUserAccountValidity!=null)
			return checkUserAccountValidity ;
		
		return new ResponseEntity<>(buildRowsDataList(topicScreen, connectedUser, onlyVisibleFields),HttpStatus.OK);
    
	}
	
	
	/**
	 * Adds a new row with one empty container for each entry in the body's fields list and answers
	 * 201 with the saved row's data.
	 */
	@ApiOperation("Add new   screen row  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PostMapping(value="/{screenId}",consumes={ "application/json" })
	public ResponseEntity addScreenRow(@PathVariable String screenId, @RequestBody TopicScreenRowData screenRowData) {
		var connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());
		TopicScreen topicScreen;
		try {
			topicScreen = topicScreenService.get(UUID.fromString(screenId));
			if (topicScreen == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
	
		ResponseEntity checkUserAccountValidity= QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreen.getAccount() );
		if (checkUserAccountValidity!=null) {
			return checkUserAccountValidity ;
		}
		
		// The layout name is matched after upper-casing, so a TopicScreenRowLayouts constant name
		// in any letter case passes. A missing or empty fields list is refused, so every new row
		// has at least one container.
		if (QacoverageUtils.isNullOrEmpty(screenRowData.getLayoutName()) || screenRowData.getFields()==null || screenRowData.getFields().isEmpty() || 
				!EnumUtils.isValidEnum(TopicScreenRowLayouts.class, screenRowData.getLayoutName().toUpperCase())) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}	
		
		TopicScreenRow topicScreenRow = saveTopicScreenRow(screenRowData, topicScreen);
		// The containers were just created, so each is reported with an empty field list.
		List<TopicScreenRowContainerData> fields =new ArrayList<>();
		topicScreenRow.getTopicScreenRowContainers().forEach((container) -> {
			fields.add(new TopicScreenRowContainerData(container.getId().toString(), container.getWidth(),
					container.getOrder(), Collections.emptyList()));
		});
		
		TopicScreenRowData returnedData = new TopicScreenRowData(topicScreenRow.getId().toString(),
				topicScreenRow.getLayout(), topicScreenRow.getOrder(), fields);

		return new ResponseEntity<>(returnedData, HttpStatus.CREATED);

	}

	
	/**
	 * Deletes a row only when it holds no fields, then closes the order gap it leaves behind.
	 */
	@ApiOperation("Delete a row from a topic screen  ")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@DeleteMapping( value="/{screenRowId}")
	public ResponseEntity deleteTopicScreenRow(@PathVariable String screenRowId) {
		var connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());

		TopicScreenRow topicScreenRow;
		try {
			topicScreenRow = topicScreenService.getTopicScreenRow(UUID.fromString(screenRowId));
			if (topicScreenRow == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_ROW_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}
		
		ResponseEntity checkUserAccountValidity= QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreenRow.getTopicScreen().getAccount());
		if (checkUserAccountValidity!=null)
			return checkUserAccountValidity ;
		
		// A row with any container fields is refused with 401 TOPIC_SCREEN_CONTAINS_FIELD, and
		// nothing is deleted.
		if(!topicScreenRow.getTopicScreenRowContainerFields().isEmpty()) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_CONTAINS_FIELD.name()),
					HttpStatus.UNAUTHORIZED);
		}

		try {
			// The other rows are renumbered and saved only once the delete went through.
			topicScreenService.deleteTopicScreenRow(topicScreenRow);
			reorderTopicScreenRowsAfterDelete(topicScreenRow);
		} catch (DataIntegrityViolationException e) {
			// A DataIntegrityViolationException from the delete or from the renumbering saves is
			// reported as 401 TOPIC_SCREEN_FIELD_USED.
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_USED.name()),
					HttpStatus.UNAUTHORIZED);
		}

		return new ResponseEntity<>(
				new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_DELETED.name()),
				HttpStatus.OK);
	}

	
	/**
	 * Moves a row so it sits directly after another row of the same screen. If the body's after
	 * value is "first", in any letter case, the row goes to the top instead. Any other after value
	 * must be a row UUID.
	 */
	@ApiOperation("Move a Topic Screen Row")
	@PreAuthorize("hasAnyAuthority('**','***','MANAGE_QACOVERAGE_SETTINGS')")
	@PatchMapping(value="/move/{screenRowId}",consumes={ "application/json" })
	public ResponseEntity moveTopicScreenRow(@PathVariable String screenRowId,
			@RequestBody MoveTopicScreenRowData moveTopicScreenRowData) {
		var connectedUser = userService.getUserByUsername((new QacoverageUtils()).getConnectedUser());

		TopicScreenRow topicScreenRow;
		// This try also covers parsing the after id and the reorder calls, so a malformed after id
		// also gives 400 INVALID_DATA.
		try {
			// check if rowId is valid uuid
			topicScreenRow = topicScreenService.getTopicScreenRow(UUID.fromString(screenRowId));
			if (topicScreenRow == null) {
				return new ResponseEntity<>(
						new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_ROW_NOT_FOUND.name()),
						HttpStatus.NOT_FOUND);
			}
			
			ResponseEntity checkUserAccountValidity= QacoverageUtils.checkUserAccountValidity(connectedUser, topicScreenRow.getTopicScreen().getAccount());
			if (checkUserAccountValidity!=null)
				return checkUserAccountValidity ;
			
			if (moveTopicScreenRowData.getAfter().equalsIgnoreCase("first")) {
				reorderTopicScreenRowsAfterMoveToFirst(topicScreenRow);
			} else {
				TopicScreenRow afterTopicScreenRow = topicScreenService
						.getTopicScreenRow(UUID.fromString(moveTopicScreenRowData.getAfter()));
				// check if row id exist
				if (afterTopicScreenRow == null) {
					return new ResponseEntity<>(
							new MessageResponseData(
									TopicScreenControllerResponseMessages.TOPIC_SCREEN_ROW_NOT_FOUND.name()),
							HttpStatus.NOT_FOUND);
				}
				// check if two rows are in the same topic screen
				if (!afterTopicScreenRow.getTopicScreen().isEqualTo(topicScreenRow.getTopicScreen())) {
					return new ResponseEntity<>(
							new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_MISMATCH.name()),
							HttpStatus.BAD_REQUEST);
				}

				// check if it is the same position
				if (afterTopicScreenRow.getOrder() + 1 == topicScreenRow.getOrder()) {
					return new ResponseEntity<>(
							new MessageResponseData(
									TopicScreenControllerResponseMessages.INVALID_FIELD_POSITION.name()),
							HttpStatus.BAD_REQUEST);
				}
				// This chooses the direction. Moving order 2 after order 4 is a down move; moving
				// order 5 after order 2 is an up move.
				if (topicScreenRow.getOrder() < afterTopicScreenRow.getOrder()) {
					reorderTopicScreenRowsDownMove(topicScreenRow, afterTopicScreenRow);

				} else {
					reorderTopicScreenRowsUpMove(topicScreenRow, afterTopicScreenRow);

				}
			}

		} catch (IllegalArgumentException exception) {
			return new ResponseEntity<>(
					new MessageResponseData(TopicScreenControllerResponseMessages.INVALID_DATA.name()),
					HttpStatus.BAD_REQUEST);
		}

		return new ResponseEntity<>(
				new MessageResponseData(TopicScreenControllerResponseMessages.TOPIC_SCREEN_FIELD_MOVED.name()),
				HttpStatus.OK);
	}

	
	 
	/**
	 * Every row the service returns as following the deleted row moves down by one and is saved on
	 * its own. With orders 1 to 4 and row 2 deleted, rows 3 and 4 become 2 and 3.
	 */
	private void reorderTopicScreenRowsAfterDelete(TopicScreenRow topicScreenRow) {

		List<TopicScreenRow> nextRows = topicScreenService.getTopicScreenRowsAfterSelected(topicScreenRow);
		for (var row : nextRows) {
			int oldOrder = row.getOrder();
			row.setOrder(oldOrder - 1);
			topicScreenService.saveTopicScreenRow(row);

		}

	}
	
	/**
	 * In a down move the row takes the target's order and each row in between drops by one. Moving
	 * order 2 after order 4 gives the row order 4; if the service returns orders 3 and 4 as in
	 * between, they become 2 and 3, and orders 1 to 5 keep no gaps.
	 */
	private void reorderTopicScreenRowsDownMove(TopicScreenRow topicScreenRow, TopicScreenRow afterTopicScreenRow) {
		List<TopicScreenRow> rowsToMove = topicScreenService.getTopicScreenRowsBetweenSelected(topicScreenRow,
				afterTopicScreenRow);

		// The target's order is read before the loop changes any row, so the moved row gets the
		// target's original position.
		topicScreenRow.setOrder(afterTopicScreenRow.getOrder());
		topicScreenService.saveTopicScreenRow(topicScreenRow);

		for (var row : rowsToMove) {
			int oldOrder = row.getOrder();
			row.setOrder(oldOrder - 1);
			topicScreenService.saveTopicScreenRow(row);

		}
	}
	
	/**
	 * In an up move the row goes to one past the target and each row in between rises by one.
	 * Moving order 5 after order 2 gives the row order 3; if the service returns orders 3 and 4,
	 * they become 4 and 5.
	 */
	private void reorderTopicScreenRowsUpMove(TopicScreenRow topicScreenRow, TopicScreenRow afterTopicScreenRow) {
		List<TopicScreenRow> rowsToMove = topicScreenService.getTopicScreenRowsBetweenSelected(topicScreenRow,
				afterTopicScreenRow);
		topicScreenRow.setOrder(afterTopicScreenRow.getOrder() + 1);
		topicScreenService.saveTopicScreenRow(topicScreenRow);

		for (var row : rowsToMove) {
			int oldOrder = row.getOrder();
			row.setOrder(oldOrder + 1);
			topicScreenService.saveTopicScreenRow(row);

		}
	}
	
	/**
	 * Rows the service returns as coming before the selected row each rise by one, then the
	 * selected row takes order 1. With orders 1 to 3 and row 3 moved to first, rows 1 and 2 become
	 * 2 and 3.
	 */
	private void reorderTopicScreenRowsAfterMoveToFirst(TopicScreenRow topicScreenRow) {
		List<TopicScreenRow> rowsToMove = topicScreenService.getTopicScreenRowsBeforeSelected(topicScreenRow);
		for (var row : rowsToMove) {
			int oldOrder = row.getOrder();
			row.setOrder(oldOrder + 1);
			topicScreenService.saveTopicScreenRow(row);
		}
		// Orders start at 1 here, as container orders do in saveTopicScreenRow.
		topicScreenRow.setOrder(1);
		topicScreenService.saveTopicScreenRow(topicScreenRow);
	}
	
	
	/**
	 * Rows are sorted by ascending order. Containers and fields are copied in the order the
	 * entities hold them, since no sort is applied to them here.
	 */
	private List<TopicScreenRowData> buildRowsDataList(TopicScreen topicScreen,User connectedUser,Boolean onlyVisibleFields) {
		Comparator<TopicScreenRow> ascendingComparator = Comparator.comparing(TopicScreenRow::getOrder);
		List<TopicScreenRow> screenRows = topicScreen.getTopicScreenRows().stream().sorted(ascendingComparator)
				.collect(Collectors.toList());

		List<TopicScreenRowData> returnedData = new ArrayList<>();

		for (TopicScreenRow topicScreenRow : screenRows) {
			List<TopicScreenRowContainerData> containersData = new ArrayList<>();
			List<TopicScreenRowContainer> containers = topicScreenRow.getTopicScreenRowContainers();
			for (TopicScreenRowContainer container : containers) {
				List<TopicScreenFieldData> fieldsData = new ArrayList<>();

				// Each field's data carries its id, the field id, a title, the type name, the
				// required flag, its order, visibility and sorted list options. The title uses the
				// connected user's account language when TopicFieldService has one; otherwise it
				// is the first title from getTitlesByFieldId.
				container.getTopicScreenRowContainerFields().forEach((item) -> {
					// A field is included when the flag is null or false, or when the flag is true
					// and the field is visible.
					if ((onlyVisibleFields!=null && onlyVisibleFields == true && item.isVisible() == true) || onlyVisibleFields==null || onlyVisibleFields==false)
						fieldsData.add(new TopicScreenFieldData(item.getId().toString(), item.getTopicField().getId().toString(),
								topicFieldService.getTitleByFieldIdAndLanguage(item.getTopicField().getId(),
										connectedUser.getAccount().getLanguage())!=null?
												topicFieldService.getTitleByFieldIdAndLanguage(item.getTopicField().getId(),
														connectedUser.getAccount().getLanguage()).getTitle():
			                                        topicFieldService.getTitlesByFieldId(item.getTopicField().getId()).get(0).getTitle(),
								item.getTopicField().getFieldType().getName(), item.getTopicField().isRequired(), 
								item.getOrder(), item.isVisible(),getFieldListOptions(item.getTopicField())));
				});

				// A container is still listed when filtering left it with no fields; it then has
				// an empty field list.
				containersData.add(new TopicScreenRowContainerData(container.getId().toString(), container.getWidth(),
						container.getOrder(), fieldsData));

			}

			returnedData.add(new TopicScreenRowData(topicScreenRow.getId().toString(), topicScreenRow.getLayout(),
					topicScreenRow.getOrder(), containersData));

		}
		return returnedData;

	}
	
	/**
	 * Turns the field's list values into data sorted by their order; a field with no list values
	 * gives an empty list.
	 */
	private List<TopicFieldValueData> getFieldListOptions(TopicField topicField){
		Comparator<TopicFieldListValue> ascendingOptionComparator= Comparator.comparing(TopicFieldListValue::getOrder);
		List<TopicFieldValueData> options = new ArrayList<>(); 
		topicField.getTopicFieldListValue().stream().sorted(ascendingOptionComparator).forEach(e->options.add(new TopicFieldValueData(e.getId().toString(),e.getValue() , e.getOrder()))); 
		return options ;
	}
	

	/**
	 * Builds a row at the end of the screen: its order is the service's last row order plus one,
	 * so with rows up to 4 the new row gets 5. Only each entry's width is used, and the containers
	 * are numbered 1, 2, 3 in request order.
	 */
	private TopicScreenRow saveTopicScreenRow(TopicScreenRowData screenRowData, TopicScreen topicScreen) {
		TopicScreenRow row = new TopicScreenRow(screenRowData.getLayoutName().toUpperCase(),
				topicScreenService.getLastRowOrderByScreen(topicScreen) + 1, topicScreen);
		// Add containers
		AtomicInteger order = new AtomicInteger(0);
		screenRowData.getFields().forEach((container) -> {
			row.addTopicScreenRowContainer(
					new TopicScreenRowContainer(order.addAndGet(1), container.getWidth(), row));
		});

		// The row is saved after every container is attached, so the returned row lists all
		// containers the caller reports back.
		topicScreenService.saveTopicScreenRow(row);
		return row;
	}
}
