/*
 * Holds one data-load log entry: name, input and result text, a status string, an id, and four
 * long date fields. The date fields start at 0 and carry whatever unit the caller stores. Nothing
 * orders or checks the dates, so an endDate earlier than startDate is accepted unchanged. toString
 * serializes through GlobalContext.jmapper and falls back to Object.toString if that throws.
 */
package com.mibevel.common.model.eplug;

import com.mibevel.desktop.common.cache.GlobalContext;

public class DataLoadLog {

  private long createDate;
  private long endDate;
  /**
   * id starts at -1 rather than 0, so an entry whose id was never set is distinguishable from one
   * explicitly given id 0.
   */
  private long id = -1;
  private String inputData = "";
  private String name = "";
  private String resultData = "";
  private long startDate;
  private String status = "";
  private long updateDate;

  public long getCreateDate() {
    return createDate;
  }

  public void setCreateDate(long createDate) {
    this.createDate = createDate;
  }

  public long getEndDate() {
    return endDate;
  }

  public void setEndDate(long endDate) {
    this.endDate = endDate;
  }

  public long getId() {
    return id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getInputData() {
    return inputData;
  }

  public void setInputData(String inputData) {
    this.inputData = inputData;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getResultData() {
    return resultData;
  }

  public void setResultData(String resultData) {
    this.resultData = resultData;
  }

  public long getStartDate() {
    return startDate;
  }

  public void setStartDate(long startDate) {
    this.startDate = startDate;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public long getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(long updateDate) {
    this.updateDate = updateDate;
  }

  @Override
  public String toString() {
    try {
      return GlobalContext.jmapper.writeValueAsString(this);
    } catch (Exception e) {
      return super.toString();
    }
  }
}
