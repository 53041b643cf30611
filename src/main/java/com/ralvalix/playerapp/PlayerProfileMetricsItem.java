/*
 * Holds one profile metric: its name, value, description, order number and whether it is switched
 * on. compareTo sorts items by orderNo ascending and puts those with orderNo 0 at the end.
 */
package com.ralvalix.playerapp;

public class PlayerProfileMetricsItem implements Comparable<PlayerProfileMetricsItem>{

    public String name;
    public String description;
    public String value;
    public int orderNo;
    public boolean isOn;

    public PlayerProfileMetricsItem(String name, String value, String description, int orderNo, boolean isOn) {
        this.name = name;
        this.description = description;
        this.value = value;
        this.orderNo = orderNo;
        this.isOn = isOn;
    }

    @Override
    public int compareTo(PlayerProfileMetricsItem metric) {
        // Items without an order number sort last
        if (this.orderNo == 0) {
            return 1;
        }
        // With this.orderNo 4 and the other 0, it returns -1, so 4 comes first.
        if (metric.orderNo == 0) {
            return -1;
        }
        // Both order numbers are non-zero here, so 2 against 5 gives -1 and 5 against 5 gives 0.
        return (this.orderNo > metric.orderNo ? 1 : (this.orderNo < metric.orderNo ? -1 : 0));
    }
}
