// Stand-in: declares the framework's Bitmap parcelable so the printer interface stand-in can take one.
package android.graphics;

parcelable Bitmap;
