/*
 * Callback from the image viewer and recorder to the screen that opened it, giving the item's new
 * image count after images are added or removed.
 */
package obvatia.ts.pwb;

/**
 * A screen that opens the image viewer and recorder of an item; told how many images the item has once
 * images were recorded or removed.
 */
public interface IParentOfImageViewerAndRecorderDialog {

	void updateNumberOfImagesPerItem(int numberOfImages);
}
