/*
 * Holds the display details of a topic folder: a title and two item counts. Nothing here computes
 * the counts; whoever builds the object sets them.
 */
package com.ralvetro.qacoverage.rest.topic.folder.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "TopicFolderDetailsData", description = "Topic Folder Details Data Model")
public class TopicFolderDetailsData {
    @ApiModelProperty(position = 1, value = "title", example = "title")
    String title;

    /**
     * The counts are primitive ints, so the no-arg constructor, or a body that omits a count,
     * leaves it at 0 rather than null.
     */
    @ApiModelProperty(position = 2, value = "itemsCount", example = "itemsCount")
    int itemsCount;

    @ApiModelProperty(position = 3, value = "allItemsCount", example = "allItemsCount")
    int allItemsCount;

    public String getTitle() {
        return title;
    }



    public int getAllItemsCount() {
        return allItemsCount;
    }

    public void setAllItemsCount(int allItemsCount) {
        this.allItemsCount = allItemsCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    /**
     * Arguments go in field order: title, then itemsCount, then allItemsCount.
     */
    public TopicFolderDetailsData(String title, int itemsCount, int allItemsCount) {
        this.title = title;
        this.itemsCount = itemsCount;
        this.allItemsCount = allItemsCount;
    }
    public TopicFolderDetailsData() {
    }
}
