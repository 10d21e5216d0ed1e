/*
 * Declares one no-argument onBackPressed method for implementers to supply.
 */
package kr.co.cytevik;

public interface OnBackPressedListner {
    public void onBackPressed();
}
