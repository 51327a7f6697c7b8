/*
 * Callback that receives the position of a photo whose detail should open.
 */
package com.bellanex.quotes.wallpapers;

public interface PhotoClickListener {
    void openPhotoDetail(int position);
}
