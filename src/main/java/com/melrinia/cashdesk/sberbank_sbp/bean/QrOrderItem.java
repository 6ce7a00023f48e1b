/*
 * Carries one order line as four fields mapped by Gson, each with a plain getter and setter; the
 * SerializedName keys give the snake_case JSON names.
 */
package com.melrinia.cashdesk.sberbank_sbp.bean;

import com.google.gson.annotations.SerializedName;

/**
 * One line of an order sent with the create request: name, count and sum in minor units.
 */
public class QrOrderItem {
    @SerializedName("position_name")
    private String positionName;
    /**
     * Boxed types let an unset field stay null, and Gson leaves null fields out of the JSON by
     * default.
     */
    @SerializedName("position_count")
    private Integer positionCount;
    /**
     * The sum is in minor units, so 150.50 in major units is stored as 15050; as an Integer it
     * cannot go above Integer.MAX_VALUE minor units.
     */
    @SerializedName("position_sum")
    private Integer positionSum;
    @SerializedName("position_description")
    private String positionDescription;

    public String getPositionName() {
        return positionName;
    }

    public Integer getPositionCount() {
        return positionCount;
    }

    public Integer getPositionSum() {
        return positionSum;
    }

    public String getPositionDescription() {
        return positionDescription;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public void setPositionCount(Integer positionCount) {
        this.positionCount = positionCount;
    }

    public void setPositionSum(Integer positionSum) {
        this.positionSum = positionSum;
    }

    public void setPositionDescription(String positionDescription) {
        this.positionDescription = positionDescription;
    }
}
