/*
 * Serves REST endpoints that let a project member read, save and reset their own column layout
 * (list view) for one topic category in a project, and list every field that could become a
 * column. Each endpoint runs the same gate in order: the category must be a TopicCategories
 * constant other than SPRINT, the project must exist, the user must pass the permission check and
 * be assigned unless super administrator, and the project's account must hold the category. On
 * ON_PREMISE licenses, category names are compared and stored in a form built by sha1Encode with
 * the machine id, while the raw name drives field lookups. Writes go through TopicListViewService,
 * and each write endpoint answers by rebuilding the columns from storage.
 */
package com.ralvetro.qacoverage.rest.topic.list.view;

import com.ralvetro.qacoverage.persistence.enums.AccountLicenseTypes;
import com.ralvetro.qacoverage.persistence.enums.DefaultTopicFields;
import com.ralvetro.qacoverage.persistence.enums.TopicCategories;
import com.ralvetro.qacoverage.persistence.project.entity.Project;
import com.ralvetro.qacoverage.persistence.project.entity.ProjectUser;
import com.ralvetro.qacoverage.persistence.projectMenu.entity.ProjectMenuTopicCategoryScreen;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicDefaultField;
import com.ralvetro.qacoverage.persistence.topic.field.entity.TopicField;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListView;
import com.ralvetro.qacoverage.persistence.topic.list.view.entity.TopicListViewColumn;
import com.ralvetro.qacoverage.persistence.topic.type.screen.entity.TopicTypeScreen;
import com.ralvetro.qacoverage.persistence.user.entity.User;
import com.ralvetro.qacoverage.persistence.user.project.role.entity.UserProjectRole;
import com.ralvetro.qacoverage.rest.project.dto.ProjectControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.list.view.dto.TopicListViewColumnData;
import com.ralvetro.qacoverage.rest.topic.list.view.dto.TopicListViewControllerResponseMessages;
import com.ralvetro.qacoverage.rest.topic.list.view.dto.TopicListViewData;
import com.ralvetro.qacoverage.rest.topic.type.dto.TopicTypeControllerResponseMessages;
import com.ralvetro.qacoverage.rest.util.ApplicationLicenseConfiguration;
import com.ralvetro.qacoverage.rest.util.MessageResponseData;
import com.ralvetro.qacoverage.rest.util.QacoverageUtils;
import com.ralvetro.qacoverage.service.account.AccountService;
import com.ralvetro.qacoverage.service.license.manager.LicenseValuesCryptor;
import com.ralvetro.qacoverage.service.project.ProjectService;
import com.ralvetro.qacoverage.service.topic.category.TopicCategoryService;
import com.ralvetro.qacoverage.service.topic.field.TopicDefaultFieldService;
import com.ralvetro.qacoverage.service.topic.field.TopicFieldService;
import com.ralvetro.qacoverage.service.topic.list.view.TopicListViewService;
import com.ralvetro.qacoverage.service.user.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.EnumUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/topic-list-view")
@CrossOrigin(origins = { "*" })
@Api(value = "/topic-list-view")
public class TopicListViewController {

  @Autowired
  private TopicListViewService topicListViewService;

  @Autowired
  private TopicDefaultFieldService topicDefaultFieldService;

  @Autowired
  private UserService userService;

  @Autowired
  private ProjectService projectService;

  @Autowired
  private AccountService accountService;

  @Autowired
  private ResourceBundleMessageSource messageSource;

  @Autowired
  private TopicFieldService topicFieldService;

  @Autowired
  private TopicCategoryService topicCategoryService;

  // Read from the list.view.unsupported.fields property as one string; callers test it with
  // String.contains, so a field type is excluded whenever its name appears anywhere inside this
  // string.
  @Value(value = "${list.view.unsupported.fields}")
  private String listViewUnsupportedFields;

  // Supplies the license type and the original machine id; when the type equals ON_PREMISE,
  // category names are encoded with that id before they are matched against account or stored
  // data.
  @Autowired
  private ApplicationLicenseConfiguration licenseConfig;

  // Returns every column a list view for this category could show, built by
  // buildTopicFieldListForListView with inListView false, whatever the user has saved. Responses:
  // 400 for an unknown or SPRINT category, a malformed project id or an account lacking the
  // category; 404 for an unknown project; whatever checkUserAuthorization returns; 401 when the
  // user is not assigned.
  @ApiOperation(value = "Get All topics fields by folder and topic category ")
  @GetMapping(value = "/{topicCategory}/project/{projectId}/all-fields", produces = { MediaType.APPLICATION_JSON_VALUE })
  public ResponseEntity getAllTopicFieldsByTopicCategoryAndProject(@PathVariable String projectId,
      @PathVariable String topicCategory)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

    final User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

    // The path value is upper-cased before the enum check, so "test_case" and "TEST_CASE" both
    // pass. SPRINT is a valid constant but is rejected here explicitly.
    if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()) || topicCategory.toUpperCase().equals(TopicCategories.SPRINT.name()))
      return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
          HttpStatus.BAD_REQUEST);

    // UUID.fromString throws IllegalArgumentException for a malformed project id, and the catch
    // turns that into INVALID_DATA with 400. Any other IllegalArgumentException raised inside this
    // block ends the same way.
    try {
      Project project = projectService.get(UUID.fromString(projectId));
      if (project == null)
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);

      // A non-null result is a finished error response and is returned unchanged; null means the
      // user passed. The permission names come from the upper-cased category, so "test_case"
      // yields MANAGE_TEST_CASE and VIEW_TEST_CASE.
      ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(),
          this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
          Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
      if (userAccountValidity != null)
        return userAccountValidity;

      // Super administrators skip this membership test. Everyone else must appear by id among the
      // project's assigned users.
      if ((!connectedUser.isSuperAdministrator() && (!QacoverageUtils.checkItemInList(connectedUser.getId(),
          project.getAssignedUsers().stream().map(ProjectUser::getUser).map(User::getId).collect(Collectors.toList())))))
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
            HttpStatus.UNAUTHORIZED);

      String topicCategoryName = topicCategory.toUpperCase();
      // On ON_PREMISE licenses the account's category list is checked against the encoded name, so
      // topicCategoryName holds that form while topicCategory keeps the raw path value.
      if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
        topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, this.licenseConfig.getOriginalMachineId());

      if (!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName))
        return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
            HttpStatus.BAD_REQUEST);

      // Receives the raw path value, not the upper-cased or encoded name. Default fields are later
      // matched against it by exact string equality.
      return new ResponseEntity<>(buildTopicFieldListForListView(project, topicCategory, connectedUser, false),
          HttpStatus.OK);

    } catch (IllegalArgumentException exception) {
      return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
          HttpStatus.BAD_REQUEST);
    }
  }

  // Returns the user's stored columns together with the id of their saved view, after the same
  // gate as the all-fields endpoint.
  @ApiOperation(value = "Get list view for a user by project and category")
  @GetMapping(value = "/{topicCategory}/project/{projectId}", produces = { MediaType.APPLICATION_JSON_VALUE })
  public ResponseEntity getListViewColumnsByTopicCategoryAndProject(@PathVariable String projectId,
      @PathVariable String topicCategory)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

    final User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

    if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()) || topicCategory.toUpperCase().equals(TopicCategories.SPRINT.name()))
      return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
          HttpStatus.BAD_REQUEST);

    try {
      Project project = projectService.get(UUID.fromString(projectId));
      if (project == null)
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);

      ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(),
          this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
          Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
      if (userAccountValidity != null)
        return userAccountValidity;

      if ((!connectedUser.isSuperAdministrator() && (!QacoverageUtils.checkItemInList(connectedUser.getId(),
          project.getAssignedUsers().stream().map(ProjectUser::getUser).map(User::getId).collect(Collectors.toList())))))
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
            HttpStatus.UNAUTHORIZED);

      String topicCategoryName = topicCategory.toUpperCase();
      if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
        topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, this.licenseConfig.getOriginalMachineId());

      if (!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName))
        return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
            HttpStatus.BAD_REQUEST);

      // The view is looked up by the possibly encoded category name.
      TopicListView listView = this.topicListViewService.getTopicsListView(connectedUser, topicCategoryName, project);
      // The view id is an empty string when the user has no saved view. The columns are still
      // built from the raw category, and the service also receives the license type and machine
      // id.
      return new ResponseEntity<>(new TopicListViewData(listView != null ? listView.getId().toString() : "",
          buildTopicFieldListForListView(project, topicCategory, connectedUser, true)),
          HttpStatus.OK);

    } catch (IllegalArgumentException exception) {
      return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
          HttpStatus.BAD_REQUEST);
    }
  }

  // Validates the submitted layout and stores it, then returns columns re-read from storage
  // instead of echoing the request. All validation finishes before saveTopicListView runs, so a
  // rejected request writes nothing.
  @ApiOperation(value = "Save the list view for a user by project and category")
  @PutMapping(value = "/{topicCategory}/project/{projectId}", produces = { MediaType.APPLICATION_JSON_VALUE })
  public ResponseEntity saveTopicFieldsForListViewByProjectAndTopicCategory(@PathVariable String projectId,
      @PathVariable String topicCategory, @RequestBody List<TopicListViewColumnData> columns)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

    final User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

    if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()) || topicCategory.toUpperCase().equals(TopicCategories.SPRINT.name()))
      return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
          HttpStatus.BAD_REQUEST);

    // Declared outside the try because the final response after the try block still needs the
    // project.
    Project project;
    try {
      project = projectService.get(UUID.fromString(projectId));
      if (project == null)
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);

      ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(),
          this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
          Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
      if (userAccountValidity != null)
        return userAccountValidity;

      if ((!connectedUser.isSuperAdministrator() && (!QacoverageUtils.checkItemInList(connectedUser.getId(),
          project.getAssignedUsers().stream().map(ProjectUser::getUser).map(User::getId).collect(Collectors.toList())))))
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
            HttpStatus.UNAUTHORIZED);

      String topicCategoryName = topicCategory.toUpperCase();
      if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
        topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, this.licenseConfig.getOriginalMachineId());

      if (!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName))
        return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
            HttpStatus.BAD_REQUEST);

      // Receives both names. The encoded one selects the project menu category, and the raw one is
      // compared with the categories on DefaultTopicFields.
      ResponseEntity checkTopicFieldsValidity = this.checkTopicFieldsValidity(project, topicCategoryName, topicCategory, columns);
      if (checkTopicFieldsValidity != null)
        return checkTopicFieldsValidity;

      this.saveTopicListView(connectedUser, project, topicCategoryName, columns);

    } catch (IllegalArgumentException exception) {
      return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
          HttpStatus.BAD_REQUEST);
    }

    return new ResponseEntity<>(buildTopicFieldListForListView(project, topicCategory, connectedUser, true),
        HttpStatus.OK);
  }

  // Replaces the user's layout with the generated default for the category, saves it, and returns
  // the stored columns. It uses the same gate as the other endpoints.
  @ApiOperation(value = "Restore the list view to Default for a user by project and category")
  @PutMapping(value = "/{topicCategory}/project/{projectId}/restore", produces = { MediaType.APPLICATION_JSON_VALUE })
  public ResponseEntity restoreDefaultListViewByProjectAndTopicCategory(@PathVariable String projectId,
      @PathVariable String topicCategory)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

    final User connectedUser = this.userService.getUserByUsername(new QacoverageUtils().getConnectedUser());

    if (!EnumUtils.isValidEnum(TopicCategories.class, topicCategory.toUpperCase()) || topicCategory.toUpperCase().equals(TopicCategories.SPRINT.name()))
      return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
          HttpStatus.BAD_REQUEST);

    Project project;
    try {
      project = projectService.get(UUID.fromString(projectId));
      if (project == null)
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.PROJECT_NOT_FOUND.name()),
            HttpStatus.NOT_FOUND);

      ResponseEntity userAccountValidity = QacoverageUtils.checkUserAuthorization(connectedUser, project.getAccount(),
          this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()),
          Arrays.asList("MANAGE_" + topicCategory.toUpperCase(), "VIEW_" + topicCategory.toUpperCase()));
      if (userAccountValidity != null)
        return userAccountValidity;

      if ((!connectedUser.isSuperAdministrator() && (!QacoverageUtils.checkItemInList(connectedUser.getId(),
          project.getAssignedUsers().stream().map(ProjectUser::getUser).map(User::getId).collect(Collectors.toList())))))
        return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.USER_NOT_ASSIGNED.name()),
            HttpStatus.UNAUTHORIZED);

      String topicCategoryName = topicCategory.toUpperCase();
      if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
        topicCategoryName = LicenseValuesCryptor.sha1Encode(topicCategoryName, this.licenseConfig.getOriginalMachineId());

      if (!this.accountService.getByName(project.getAccount().getName()).topicCategoriesContains(topicCategoryName))
        return new ResponseEntity<>(new MessageResponseData(TopicTypeControllerResponseMessages.WRONG_TOPIC_TYPE_CATEGORY_USED.name()),
            HttpStatus.BAD_REQUEST);

      this.restoreDefaultListView(connectedUser, project, topicCategoryName);

    } catch (IllegalArgumentException exception) {
      return new ResponseEntity<>(new MessageResponseData(ProjectControllerResponseMessages.INVALID_DATA.name()),
          HttpStatus.BAD_REQUEST);
    }

    return new ResponseEntity<>(buildTopicFieldListForListView(project, topicCategory, connectedUser, true),
        HttpStatus.OK);
  }

  // Starts the column list with TOPIC_KEY at order 1, lets the service add category-specific
  // defaults, and attaches the result to the user's existing view or to a new one. topicCategory
  // may arrive encoded, so it is mapped back to a constant name before the switch.
  private void restoreDefaultListView(User connectedUser, Project project, String topicCategory)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

    TopicListView topicListView = this.topicListViewService.getTopicsListView(connectedUser, topicCategory, project);
    List<TopicListViewColumn> listViewColumns = new ArrayList<>();
    int order = 1;

    listViewColumns
        .add(new TopicListViewColumn(this.topicDefaultFieldService.getByName(DefaultTopicFields.TOPIC_KEY.name()).getId(), order, true));

    // Only non-super-administrators get a project role looked up; super administrators pass null
    // to the generators.
    UserProjectRole projectRole = null;
    if (!connectedUser.isSuperAdministrator())
      projectRole = this.projectService.getAssignedUserByProjectAndUser(project.getId(), connectedUser.getId()).getUserProjectRole();

    // Reverse mapping: each constant's name is encoded with the machine id and compared with the
    // incoming value, and the matching constant's plain name replaces it. If nothing matches,
    // valueOf below throws IllegalArgumentException, which reaches the endpoint's catch as
    // INVALID_DATA.
    String topicCategoryName = topicCategory;
    if (this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.ON_PREMISE.name()))
      for (TopicCategories category : TopicCategories.values())
        if (topicCategoryName.equals(LicenseValuesCryptor.sha1Encode(category.name(), this.licenseConfig.getOriginalMachineId())))
          topicCategoryName = category.name();

    // Only these four categories get generated defaults. Any other constant falls through to
    // default, and the list keeps just the TOPIC_KEY column.
    switch (TopicCategories.valueOf(topicCategoryName)) {
    case TEST_RUN:
      listViewColumns = this.topicListViewService.generateTestRunDefaultListView(project, order, listViewColumns,
          topicCategory);
      break;
    case BACKLOG:
      listViewColumns = this.topicListViewService.generateBacklogDefaultListView(project, order, listViewColumns,
          connectedUser, projectRole, topicCategory);
      break;
    case REQUIREMENT:
      listViewColumns = this.topicListViewService.generateRequirementDefaultListView(project, order, listViewColumns,
          connectedUser, projectRole, topicCategory);
      break;
    case TEST_CASE:
      listViewColumns = this.topicListViewService.generateTestCaseDefaultListView(project, order, listViewColumns,
          connectedUser, projectRole, topicCategory);
      break;
    default:
      break;
    }

    // On SAAS licenses the category entity is looked up by the passed value; otherwise the passed
    // value is first encoded with the machine id. The entity is only needed when a new view is
    // created.
    String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory
        : LicenseValuesCryptor.sha1Encode(topicCategory, this.licenseConfig.getOriginalMachineId());

    // An existing view receives the new columns through addAllTopicListViewColumns and is saved
    // again. Only when the service finds none is a view created for this user, project and
    // category.
    if (topicListView == null)
      topicListView = new TopicListView(connectedUser, project, this.topicCategoryService.getTopicCategoryByName(categoryName),
          listViewColumns);
    else
      topicListView.addAllTopicListViewColumns(listViewColumns);

    this.topicListViewService.save(topicListView);
  }

  // Converts the request columns to entities and stores them on the user's view, creating the view
  // when the service finds none. Every field id has already been parsed once by
  // checkTopicFieldsValidity, so UUID.fromString here sees only ids that parsed there.
  private void saveTopicListView(User connectedUser, Project project, String topicCategory,
      List<TopicListViewColumnData> columns)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {

    TopicListView topicListView = this.topicListViewService.getTopicsListView(connectedUser, topicCategory, project);
    List<TopicListViewColumn> listViewColumns = new ArrayList<>();

    // Keeps the client's order values and default flags as sent. The flag decides whether the id
    // refers to a default field or to a topic field when the view is read back.
    columns.forEach(column -> listViewColumns
        .add(new TopicListViewColumn(UUID.fromString(column.getFieldId()), column.getFieldOrder(), column.isDefaultField())));

    String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory
        : LicenseValuesCryptor.sha1Encode(topicCategory, this.licenseConfig.getOriginalMachineId());

    if (topicListView == null) {
      topicListView = new TopicListView(connectedUser, project, this.topicCategoryService.getTopicCategoryByName(categoryName),
          listViewColumns);
      this.topicListViewService.save(topicListView);

    } else {
      topicListView.addAllTopicListViewColumns(listViewColumns);
      this.topicListViewService.save(topicListView);
    }
  }

  // Returns null when every column is acceptable, otherwise the first error response found.
  // Columns are checked one by one and the loop returns at the first failure; the order checks
  // over the whole list run only after every column passes.
  private ResponseEntity checkTopicFieldsValidity(Project project, String topicCategory, String originalTopicCategoryName,
      List<TopicListViewColumnData> columns)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
    for (TopicListViewColumnData topicListViewColumnData : columns) {
      // A missing id, flag or order, or an order of zero, gives INVALID_DATA. Negative orders pass
      // this test but fail the range check below.
      if ((QacoverageUtils.isNullOrEmpty(topicListViewColumnData.getFieldId())) || topicListViewColumnData.isDefaultField() == null
          || topicListViewColumnData.getFieldOrder() == null || topicListViewColumnData.getFieldOrder() == 0)
        return new ResponseEntity<>(new MessageResponseData(TopicListViewControllerResponseMessages.INVALID_DATA.name()),
            HttpStatus.BAD_REQUEST);

      if (topicListViewColumnData.isDefaultField()) {
        // A malformed field id throws IllegalArgumentException here, which propagates to the
        // endpoint's catch as INVALID_DATA.
        TopicDefaultField defaultTopic = this.topicDefaultFieldService.get(UUID.fromString(topicListViewColumnData.getFieldId()));
        if (defaultTopic == null)
          return new ResponseEntity<>(new MessageResponseData(TopicListViewControllerResponseMessages.DEFAULT_FIELD_NOT_FOUND.name()),
              HttpStatus.NOT_FOUND);

        // The stored name is mapped back through DefaultTopicFields.valueOf, and that constant's
        // category list must contain the raw category name exactly.
        if (!Arrays.stream(DefaultTopicFields.valueOf(defaultTopic.getName()).getTopicCategories()).anyMatch(cat -> cat.equals(originalTopicCategoryName)))
          return new ResponseEntity<>(new MessageResponseData(TopicListViewControllerResponseMessages.DEFAULT_FIELD_NOT_DEFINED_FOR_THIS_TOPIC_CATEGORY.name()),
              HttpStatus.BAD_REQUEST);

      } else {
        TopicField topicField = this.topicFieldService.get(UUID.fromString(topicListViewColumnData.getFieldId()));
        if (topicField == null)
          return new ResponseEntity<>(new MessageResponseData(TopicListViewControllerResponseMessages.TOPIC_FIELD_NOT_FOUND.name()),
              HttpStatus.NOT_FOUND);

        // The field type name is tested as a substring of the configured string, and a match is
        // answered with 401, not 400.
        if (listViewUnsupportedFields.contains(topicField.getFieldType().getName()))
          return new ResponseEntity<>(
              new MessageResponseData(TopicListViewControllerResponseMessages.TOPIC_FIELD_NOT_SUPPORTED_IN_LSIT_VIEW.name()),
              HttpStatus.UNAUTHORIZED);

        // The field is accepted when at least one visible screen of the project's menu category
        // contains it according to checkScreenContainsField. Screens whose topic type category
        // name contains "SUB_" are ignored.
        if (project.getProjectMenuSchema().getProjectMenuTopicCategory(topicCategory).getVisibleProjectMenuTopicCategoryScreens()
            .stream()
            .filter(menuScreen -> (!menuScreen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_")))
            .map(ProjectMenuTopicCategoryScreen::getTopicTypeScreen).map(TopicTypeScreen::getTopicScreen)
            .noneMatch(topicScreen -> QacoverageUtils.checkScreenContainsField(topicScreen, topicField)))
          return new ResponseEntity<>(new MessageResponseData(
              TopicListViewControllerResponseMessages.TOPIC_FIELD_NOT_DEFIND_IN_THIS_PROJECT_TOPIC_CATEGORY_SCREENS.name()),
              HttpStatus.BAD_REQUEST);
      }
    }

    // Duplicate orders show up as a gap between the full count and the distinct count. For
    // example, orders 1, 1, 2 give 3 against 2 and are rejected.
    if (columns.stream().map(TopicListViewColumnData::getFieldOrder)
        .count() != columns.stream().map(TopicListViewColumnData::getFieldOrder)
            .distinct()
            .count())
      return new ResponseEntity<>(
          new MessageResponseData(TopicListViewControllerResponseMessages.COLUMNS_SHOULD_HAVE_DISTINCT_ORDERS.name()),
          HttpStatus.BAD_REQUEST);

    // With n columns the allowed orders are 1 through n, and with distinctness this forces exactly
    // 1..n in any order. Three columns ordered 1, 3, 4 are distinct, but 4 is outside 1..3, so
    // COLUMNS_SHOULD_HAVE_ORDERED_ORDERS is returned; 2, 3, 1 passes. An empty list passes both
    // checks.
    List<Integer> range = IntStream.rangeClosed(1, (int) columns.stream().map(TopicListViewColumnData::getFieldOrder).count())
        .boxed()
        .collect(Collectors.toList());

    if (!columns.stream().map(TopicListViewColumnData::getFieldOrder).allMatch(order -> range.contains(order)))
      return new ResponseEntity<>(
          new MessageResponseData(TopicListViewControllerResponseMessages.COLUMNS_SHOULD_HAVE_ORDERED_ORDERS.name()),
          HttpStatus.BAD_REQUEST);

    return null;
  }

  // When inListView is true, it returns the user's stored columns as resolved by the service, with
  // each one labelled in the user's language. When false, it lists the default fields defined for
  // the category and then each supported field from the category's visible, non-SUB_ screens,
  // without column ids.
  private List<TopicListViewColumnData> buildTopicFieldListForListView(Project project, String topicCategory, User connectedUser,
      boolean inListView)
      throws InvalidKeyException, UnsupportedEncodingException, NoSuchAlgorithmException {
    List<TopicListViewColumnData> returnedData = new ArrayList<>();

    if (inListView) {
      List<TopicListViewColumn> listViewColumns = this.topicListViewService.getTopicsListViewColumns(connectedUser, topicCategory,
          project, this.licenseConfig.getLicenseType(), this.licenseConfig.getOriginalMachineId());

      for (TopicListViewColumn topicListViewColumn : listViewColumns) {
        if (!topicListViewColumn.isDefaultField()) {
          // Custom fields take their title in the user's language code and report their field type
          // name. Default fields below take a message bundle label keyed by their name, and their
          // name fills the type slot.
          TopicField topicField = this.topicFieldService.get(topicListViewColumn.getTopicFieldId());

          // A column without an id is reported with an empty string id.
          returnedData
              .add(new TopicListViewColumnData(topicListViewColumn.getId() != null ? topicListViewColumn.getId().toString() : "",
                  topicListViewColumn.getTopicFieldId().toString(),
                  topicField.getTopicFieldTitle(connectedUser.getLanguage().getCode()).getTitle(), topicField.getFieldType().getName(),
                  topicListViewColumn.getOrder(), false));
        } else {
          TopicDefaultField topicDefaultField = this.topicDefaultFieldService.get(topicListViewColumn.getTopicFieldId());

          returnedData.add(new TopicListViewColumnData(topicListViewColumn.getId() != null ? topicListViewColumn.getId().toString() : "",
              topicListViewColumn.getTopicFieldId().toString(),
              this.messageSource.getMessage(topicDefaultField.getName(), null, new Locale(connectedUser.getLanguage().getCode())),
              topicDefaultField.getName(), topicListViewColumn.getOrder(), true));
        }
      }

    } else {
      Set<TopicField> topicFields = new HashSet<>();
      // One counter serves both loops, so screen-field orders continue after the default-field
      // orders.
      int order = 1;

      for (DefaultTopicFields defaultTopicField : DefaultTopicFields.values()) {
        if (Arrays.stream(defaultTopicField.getTopicCategories()).anyMatch(cat -> cat.equals(topicCategory))) {
          TopicDefaultField topicDefaultField = this.topicDefaultFieldService.getByName(defaultTopicField.name());
          returnedData.add(new TopicListViewColumnData(topicDefaultField.getId().toString(),
              this.messageSource.getMessage(topicDefaultField.getName(), null, new Locale(connectedUser.getLanguage().getCode())),
              topicDefaultField.getName(), order, true));
        }
        // The counter advances for every DefaultTopicFields constant, including skipped ones, so a
        // default field's order is its 1-based position in the enum. With, say, 10 constants, the
        // first screen field gets order 11 however many defaults matched.
        order++;
      }

      // The menu category is looked up by the raw name on SAAS licenses, and by its encoded form
      // otherwise.
      String categoryName = this.licenseConfig.getLicenseType().equals(AccountLicenseTypes.SAAS.name()) ? topicCategory
          : LicenseValuesCryptor.sha1Encode(topicCategory, this.licenseConfig.getOriginalMachineId());

      for (ProjectMenuTopicCategoryScreen menuScreen : project.getProjectMenuSchema().getProjectMenuTopicCategory(categoryName)
          .getVisibleProjectMenuTopicCategoryScreens()
          .stream()
          .filter(menuScreen -> (!menuScreen.getTopicTypeScreen().getTopicType().getTopicTypeCategory().getName().contains("SUB_")))
          .collect(Collectors.toList()))
        for (TopicField topicScreenField : menuScreen.getTopicTypeScreen().getTopicScreen().getVisibleTopicFields())
          if (topicFields.stream().noneMatch(field -> field.isEqualTo(topicScreenField))
              && !listViewUnsupportedFields.contains(topicScreenField.getFieldType().getName())) {
            topicFields.add(topicScreenField);
            returnedData
                .add(new TopicListViewColumnData(topicScreenField.getId().toString(),
                    topicScreenField.getTopicFieldTitle(connectedUser.getLanguage().getCode()).getTitle(),
                    topicScreenField.getFieldType().getName(), order, false));
            // The counter moves only when a field is added, so accepted screen fields get
            // consecutive orders with no gaps.
            order++;
          }
    }

    return returnedData;
  }
}
