/*
 * Shows a two-item dialog to take a photo or pick a gallery image, starts the matching activity
 * for result, and, once the hosting activity passes results to handleResult, gathers the image
 * stream, MIME type, file name and modification time and hands them to DataService.addImage for
 * the item given at construction, under the logged-in user and language. The camera flow writes to
 * a temp file kept in tempPhoto between starting the capture and handling the result, so the same
 * instance must receive that result. The request codes tell the two flows apart; results other
 * than RESULT_OK are ignored.
 */
package it.jalritix.navigli.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import it.jalritix.navigli.R;
import it.jalritix.navigli.entities.ImageEntity;
import it.jalritix.navigli.listeners.ImageDataListener;
import it.jalritix.navigli.services.DataService;
import it.jalritix.navigli.services.UserProfileService;
import it.jalritix.navigli.services.synchronizers.ImageItem;
import it.jalritix.navigli.utils.IoUtils;
import it.jalritix.navigli.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImportImageDialog {
	private static final String TAG = "ImportImageDialog";
	
	private int galleryRequestCode;
	private int photoRequestCode;
	
	private String itemId;
	private Activity context;
	private AlertDialog dialog;
	private File tempPhoto;
	
	public ImportImageDialog(Activity context, int galleryRequestCode, int photoRequestCode, String itemId) {
		this.context = context;
		this.itemId = itemId;
		this.galleryRequestCode = galleryRequestCode;
		this.photoRequestCode = photoRequestCode;
	}
	
	public void show() {
		if (dialog == null) {
			// Built once on first show and reused afterwards.
			dialog = createImportImageDialog(context);
		}
		
		dialog.show();
	}
	
	public void dismiss() {
		// Only valid after show, since the dialog is created there.
		dialog.dismiss();
	}
	
	public void handleResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
			handleExternalGalleryImage(data);
		} else if (requestCode == photoRequestCode && resultCode == Activity.RESULT_OK) {
			  handleExternalPhoto(data);
		} 
	}
	
	private void handleExternalPhoto(Intent data) {
		// The camera writes to the file passed as EXTRA_OUTPUT, so the intent is unused and the
		// photo is read from tempPhoto; without a temp file nothing happens.
		if (tempPhoto != null) {
		InputStream inStream = null;
		String fileName = "";
		String mimeType = "";
		long dateModified = -1;
		try {
			inStream = new FileInputStream(tempPhoto);
			fileName = tempPhoto.getName();
			// The photo was just taken, so the current time in milliseconds stands for its
			// modification time.
			dateModified = System.currentTimeMillis();
			
		    // decode only the bounds to read the mime type without loading the bitmap
		    BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			
		    BitmapFactory.decodeFile(tempPhoto.getAbsolutePath(), opt);
		    mimeType = opt.outMimeType;
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} finally {
			// The file name is removed in any case; the stream opened above still reads the file's
			// data on Android's Linux filesystem after the name is gone.
			boolean result = tempPhoto.delete();
			Log.d(TAG, "temp file was deleted? " + result);
		}
		
		
		handleExternalImage(inStream, mimeType, fileName, dateModified);
		}
	}
	
	/**
	 * Reads only the image header; outMimeType stays null when the file cannot be decoded.
	 */
	public static String getMimeTypeOfFile(String pathName){
		 BitmapFactory.Options opt = new BitmapFactory.Options();
		 opt.inJustDecodeBounds = true;
		 BitmapFactory.decodeFile(pathName, opt);
		 return  opt.outMimeType;
		}
	
	private void handleExternalGalleryImage(Intent data) {
		final Uri selectedImage = data.getData();
		try {
			InputStream inStream  = context.getContentResolver().openInputStream(selectedImage);
			String mimeType  = context.getContentResolver().getType(selectedImage);
			
			// Column order matters: index 0 is read as the display name and index 1 as the
			// modification date below.
			String[] projection = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATE_MODIFIED };
			Cursor metaCursor = context.getContentResolver().query(selectedImage, projection, null, null, null);
			
			String fileName = "";
			long dateModified = -1;
			
			// When the query returns no cursor or no row, the name stays empty and
			// handleExternalImage throws IllegalArgumentException.
			if (metaCursor != null) {
			     try {
			         if (metaCursor.moveToFirst()) {
			              fileName = metaCursor.getString(0);
			              dateModified = metaCursor.getLong(1);
			         }
			     } finally {
			         metaCursor.close();
			     }
			}
			handleExternalImage(inStream, mimeType, fileName, dateModified);
		} catch (FileNotFoundException e) {
			// Raised when the content resolver cannot open the chosen URI.
			Toast.makeText(context, R.string.import_image_file_not_found, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
		    
		}
	}
	
	private void handleExternalImage(InputStream inStream, String mimeType, String fileName, long dateModified) {
		// Only a known, non-image type is rejected, e.g. "application/pdf" shows a toast and
		// closes the stream; a null type passes on.
		if (mimeType != null && !mimeType.startsWith("image")) {
			Toast.makeText(context, R.string.import_image_wrong_mime_type, Toast.LENGTH_SHORT).show();  
			IoUtils.tryClose(inStream);
		} else if (Utils.isNullOrEmpty(fileName)) {
			// The exception propagates out of handleResult to the activity that called it.
			throw new IllegalArgumentException("Filename must be non null and non empty");
		} else {
			String userId = UserProfileService.getInstance().getLoggedInUserIdString();
			String userLanguage = UserProfileService.getInstance().getLanguageString();
			
			ImageItem imageData = new ImageItem(fileName, mimeType, itemId, userLanguage, dateModified);
			
			// The listener only logs the outcome; errors are not shown to the user.
			DataService.getInstance().addImage(userId, inStream, imageData, new ImageDataListener() {
				@Override
				public void onImageSaved(ImageEntity imageEntity) {
					Log.d(TAG, "image saved: " + imageEntity.getJsonString());
				}
				
				@Override
				public void onImageRemoved(ImageEntity imageEntity) {
					Log.d(TAG, "image removed: " + imageEntity.getJsonString());
				}
				
				@Override
				public void onError(String errorTitle, String errorMessage) {
				}
			});			
		}
	}

	private DialogInterface.OnClickListener onItemClicked = new DialogInterface.OnClickListener() {
		@Override @SuppressLint("NewApi")
		public void onClick(DialogInterface dialog, int which) {
			// The cases follow the item order of import_image_array, so reordering that array
			// swaps the actions.
			switch (which) {
			case 0:
				// Camera
			
				Intent intent;
				try {
					tempPhoto = File.createTempFile("NavigliImage", null);
					// The camera app runs as another user and must be able to write this file;
					// File.setWritable exists only from Gingerbread on, hence the version check.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						tempPhoto.setWritable(true, false);
					} 
					
					Uri targetUri = Uri.fromFile(tempPhoto);
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					
					// Asks the camera to store the full-size picture in the temp file instead of
					// returning it in the result intent.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, targetUri);
					context.startActivityForResult(intent, photoRequestCode);

				} catch (IOException e) {
					e.printStackTrace();
				}
				
				break;
			case 1:
				// Gallery
				Intent intentGallery  = new Intent();
				intentGallery.setType("image/*");
				intentGallery.setAction(Intent.ACTION_GET_CONTENT); 
				context.startActivityForResult(Intent.createChooser(intentGallery, "Select an app:"), galleryRequestCode);
				break;
			}
			// Runs after either choice, so the dialog also closes when the temp file could not be
			// created and no activity was started.
			dialog.dismiss();
		}
	};
	
	private AlertDialog createImportImageDialog(Context context) {
		AlertDialog.Builder builder = Utils.newAlertDialogBuilderInstance(context);
		builder.setTitle(R.string.import_image_title).setItems(R.array.import_image_array, onItemClicked)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
