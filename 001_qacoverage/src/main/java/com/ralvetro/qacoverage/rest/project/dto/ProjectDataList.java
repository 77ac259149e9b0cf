/*
 * One page of projects plus the overall count, handed over unchanged: neither the constructor nor
 * the setter copies the list or checks total against its size.
 */
package com.ralvetro.qacoverage.rest.project.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * One page of projects. total counts every matching project, not only this page.
 */
@ApiModel(value = "ProjectDataList", description = "Project Data List Model")
public class ProjectDataList {

  @ApiModelProperty(position = 1, value = "total", example = "total")
  int total;

  @ApiModelProperty(position = 2, value = "projects", example = "projects")
  List<ProjectData> projects;

  public ProjectDataList() {
  }

  /**
   * total and projects are independent, e.g. a page of 20 projects may carry total 57; the list is
   * kept by reference.
   */
  public ProjectDataList(int total, List<ProjectData> projects) {
    this.total = total;
    this.projects = projects;
  }

  public int getTotal() {
    return total;
  }

  public void setTotal(int total) {
    this.total = total;
  }

  public List<ProjectData> getProjects() {
    return projects;
  }

  public void setProjects(List<ProjectData> projects) {
    this.projects = projects;
  }
}
