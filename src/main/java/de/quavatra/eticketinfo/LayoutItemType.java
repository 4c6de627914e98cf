/*
 * Contract for items that report which layout resource id renders them.
 */
package de.quavatra.eticketinfo;

public interface LayoutItemType {
    int getLayoutId();
}
