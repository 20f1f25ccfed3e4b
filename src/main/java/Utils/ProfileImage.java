/*
 * Manages a user's profile picture shown in one ImageView. A chooser dialog starts a gallery pick
 * or a camera capture. The hosting activity must forward its result to onActivityResult. That
 * method decodes the image with downsampling, scales it to at most 100 px (rotating camera shots
 * by EXIF) and writes a PNG to a temp path. uploadImage hands that path to ImageUploaderTask.
 * setImage shows the temp file if one exists. Otherwise it downloads the server image and saves it
 * to a per-user cache file, whose path setUser sets.
 */
package Utils;

import Abstractions.GlobalCache;

import Entity.Customer;
import Entity.Driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ProfileImage
{
	// capture image on pick from camera or pick from stored images to be just stored in this temp location
	public Uri		mImageCaptureUri= Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(""), 
			"tmp_dorrania_avatar_" + String.valueOf(System.currentTimeMillis()) + ".png"));
	// cached copy of the user's profile image, named after the user id
	public Uri		mImageCaptureUriCache=null;
	/**
	 * The request codes pass through startActivityForResult and come back as requestCode in
	 * onActivityResult.
	 */
	static final int	PICK_FROM_FILE		= 1;
	static final int	PICK_FROM_CAMERA	= 2;
	private ImageView mImageView;
	private boolean isCustomerFlow;
	private String saveFailedTitle;
	private String saveFailedMessage;
	private String selectImageTitle;
	private String fromGallery;
	private String fromCamera;
	private Activity activity;
	private Customer customer = null;
	private Driver driver = null;
	
	/**
	 * This constructor leaves the dialog and failure strings null, so setProfileImageDialog and
	 * uploadImage then show null texts.
	 */
	public ProfileImage(Activity activity,ImageView imageView,boolean isCustomerFlow)
	{
		this.activity=activity;
		this.mImageView=imageView;
		this.isCustomerFlow=isCustomerFlow;
	}
	
	public ProfileImage(Activity activity,ImageView imageView,boolean isCustomerFlow, String saveFailedTitle, String saveFailedMessage, 
			String selectImageTitle, String fromGallery, String fromCamera)
	{
		this.activity=activity;
		this.mImageView=imageView;
		this.isCustomerFlow=isCustomerFlow;
		this.saveFailedTitle=saveFailedTitle;
		this.saveFailedMessage=saveFailedMessage;
		this.selectImageTitle=selectImageTitle;
		this.fromGallery=fromGallery;
		this.fromCamera=fromCamera;
	}
	
	 
	/**
	 * Overwrites dst. Both channels are closed even if opening dst or the transfer throws.
	 */
	public static void copyFile(File src, File dst) throws IOException
	{
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try
		{
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		finally
		{
			if (inChannel != null) inChannel.close();
			if (outChannel != null) outChannel.close();
		}
	}

	/**
	 * Also points the cache file at "<id>.png" in the public external storage root.
	 */
	public void setUser(Customer customer)
	{
		this.customer=customer;
		setImageCachePath(Integer.toString(customer.id) );
	}


	public void setUser(Driver driver)
	{
		this.driver=driver;
		setImageCachePath(Integer.toString(driver.id) );
	}
	
	private void setImageCachePath(String id)
	{
		mImageCaptureUriCache =Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(""), 
				id +".png"));
		
	}
	/**
	 * The temp name includes the time this object was created, so the file exists only after a
	 * pick made through this instance.
	 */
	public void setImage()
	{
		File f = new File(mImageCaptureUri.getPath());
		if (f.exists()) mImageView.setImageURI(mImageCaptureUri);
		else getUserProfileImage();
	}
	
	public void setProfileImageDialog()
	{
		String[] items = new String[] { fromGallery, fromCamera };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(selectImageTitle);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				File f = new File(mImageCaptureUri.getPath());

				// Removing the old temp file first means a cancelled pick leaves no stale image
				// for setImage to show.
				f.delete();
				if (item == 0)
				{
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					activity.startActivityForResult(intent, PICK_FROM_FILE);
				}
				else
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera app writes the full-size photo straight to the temp path, which
					// onActivityResult reads back.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
					try
					{
						intent.putExtra("return-data", true);
						activity.startActivityForResult(intent, PICK_FROM_CAMERA);
					}
					catch (ActivityNotFoundException e)
					{
						// Shown when no app can handle the capture intent.
						Toast.makeText(activity, getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		final AlertDialog dialog = builder.create();
		// The dialog is built once and shown again on every tap of the image.
		mImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.show();
			}
		});
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed results are ignored, and the temp file stays deleted.
        if (resultCode == Activity.RESULT_OK) {
           String photoPath = mImageCaptureUri.getPath();
           Bitmap bitmap =null;
            switch (requestCode) {
                case PICK_FROM_FILE:
                    // Gallery picks are resolved from the content URI to a file path. The picked
                    // source is read, but the output always goes to the temp path.
                    // A pick with no file path behind it gets no bitmap, so the message below shows.
                    String realPath = getRealPathFromURI(data.getData());
                    Uri imageUri = realPath == null ? null : Uri.parse(realPath);
                    bitmap = imageUri == null ? null : getBitmap(imageUri);
    				if(bitmap==null) Toast.makeText(activity, getMessage(), Toast.LENGTH_LONG).show();
					else 
					{
						scaleAndResize(bitmap , photoPath,false,imageUri);     
						// Clearing first forces the ImageView to reload, since the URI is the same
						// as before while the file's contents changed.
						mImageView.setImageURI(null);
						mImageView.setImageURI(mImageCaptureUri);  
					}
					break;
					
                case PICK_FROM_CAMERA:
                	// The capture was written to the temp path, so it is decoded from there.
                	bitmap = getBitmap(mImageCaptureUri);    
					if(bitmap==null) Toast.makeText(activity, getMessage(), Toast.LENGTH_LONG).show();
					else
					{
					scaleAndResize(bitmap , photoPath,true,mImageCaptureUri);               
					mImageView.setImageURI(null);
					mImageView.setImageURI(mImageCaptureUri); 
					}
                    break;
            }
        }
    }
	
	private  String getMessage()
	{
		// The Spanish message is chosen only when the cached locale string equals "Spanish",
		// ignoring case.
		return  "Spanish".equalsIgnoreCase(GlobalCache.getLocale())? "No es posible obtener esta imagen. Por favor seleccione otro": 
			"Unable to fetch this picture. Please select another";
	}

	public String getRealPathFromURI(Uri contentUri)
	{
		String res = null;
		String[] proj =
		{ MediaStore.Images.Media.DATA };
		// The DATA column holds the on-disk path behind a media content URI.
		Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
		// Returns null when the query yields no cursor or no row.
		if (cursor == null) return null;
		if (cursor.moveToFirst())
		{
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			res = cursor.getString(column_index);
		}
		cursor.close();
		return res;
	}
	
	/**
	 * Sends whatever is currently at the temp path, normally the PNG written by onActivityResult.
	 */
	public void uploadImage()
	{
		String photoPath = mImageCaptureUri.getPath();
       uploadImage(photoPath);
	}
	
	private void uploadImage(String path)
	{
		new ImageUploaderTask(activity, isCustomerFlow,saveFailedTitle, saveFailedMessage).execute(path);
	}
	
	private Bitmap getBitmap(Uri imageUri)
	{
		File filePath = new File(imageUri.getPath());
		return decodeFile(filePath);
	}

	// decodes image and scales it to reduce memory consumption
	private Bitmap decodeFile(File f)
	{
		Bitmap b = null;
		// This is the target minimum for downsampling, so the decoded bitmap keeps both sides at
		// or above about 100 px.
		final int IMAGE_MAX_SIZE = 100;
		try
		{
			// Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This first pass reads only the dimensions into o, without allocating pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;
			// Scale doubles while both halved sides stay at or above 100. For a 4000x3000 file it
			// stops at 16 (3000/16/2 = 93), which decodes to about 250x187.
			while ((o.outWidth / scale / 2 >= IMAGE_MAX_SIZE) && (o.outHeight / scale / 2 >= IMAGE_MAX_SIZE))
				scale *= 2;

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
		}
		catch (IOException e)
		{
		}
		return b;
	}

	public void scaleAndResize(Bitmap bitmapOrg , String photoDestinationPath, boolean rotate, Uri orgImageUri )
	{
		//this is the original size of the new uploaded file
		
				int width = bitmapOrg.getWidth();
				int height= bitmapOrg.getHeight();
				int maxResolution=100; 
				float newWidth= width;
				float newHeight= height;
				// The longer side is cut to 100 px with the aspect ratio kept. For example,
				// 250x187 becomes 100x74.8. Square images take the else branch, and images within
				// 100 px keep a scale of 1.
				if(width>maxResolution|| height>maxResolution)
				{
					float ratio= ((float)width)/height;
					if(ratio> 1) {
					newWidth= maxResolution;
					newHeight= newWidth/ratio;
				    }
					else{
						newHeight= maxResolution;
						newWidth= newHeight*ratio;
					}
				}


				// calculate the scale
				float scaleWidth = newWidth / width;
				float scaleHeight = newHeight / height;
		 
				// createa matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);
				// rotate the Bitmap
				if (rotate) matrix.postRotate(getImageRotationDegrees(orgImageUri));
		 
				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);

		        try {
		        	FileOutputStream out = new FileOutputStream(photoDestinationPath);
		        	resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		        	out.close();
				} catch (Exception e) {
					return;
				}
		        finally{
		        	// Both bitmaps are recycled whether or not the write succeeded, so bitmapOrg
		        	// cannot be drawn after this call.
		        	clearBitmap(bitmapOrg);
		        	clearBitmap(resizedBitmap);
		        }
	}

	private int getImageRotationDegrees(Uri uri)
	{
		int degrees = 0;

		ExifInterface ei = null;
		try
		{

			ei = new ExifInterface(uri.getPath());
		}
		catch (IOException e)
		{
			return 0;
		}
		// Orientations other than the three pure rotations, flips included, map to 0 degrees.
		degrees = (int) exifOrientationToDegrees(ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));

		return degrees;
	}
	
	private float exifOrientationToDegrees(int exifOrientation)
	{

		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
		else return 0;

	}
	
	public void getUserProfileImage()
	{
		RESTClient restCallRequestor=null;
    	if(isCustomerFlow && customer.profileImageId!=null)
    	{
    		restCallRequestor= new RESTClient().forProfileImage().forProfileImageUrl(customer.profileImageId);
    	}
    	else 
    	{
    		if(driver==null || driver.profileImageId==null) return;
    		restCallRequestor= new RESTClient().forProfileImage().forProfileImageUrl(driver.profileImageId);
    	}
		
		// Responses with other content types are rejected by the handler.
		String[] allowedContentTypes = new String[] { "image/png", "image/jpeg" };
		restCallRequestor.get(new RequestParams(), new BinaryHttpResponseHandler(allowedContentTypes)
		{

			@Override
			public void onSuccess(byte[] fileData)
			{
				if (fileData != null)
				{
					// The download is re-encoded as PNG at the per-user cache path set by setUser,
					// then shown from there.
					String photoPath = mImageCaptureUriCache.getPath();
					Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);			 		
			        try {
			        	FileOutputStream out = new FileOutputStream(photoPath);
			        	bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			        	out.close();
			        	mImageView.setImageURI(mImageCaptureUriCache);
					} catch (Exception e) {
						return;
					}
			        finally
			        {
			        	clearBitmap(bitmap);
			        }
				}

			}

			@Override
			public void onFailure(Throwable error, String content)
			{
			}

		});
	}
	
	public void clearBitmap(Bitmap bm)
	{
		// After recycle the bitmap's pixels are released, and any later drawing of it fails; gc is
		// then requested to reclaim memory.
		bm.recycle();
        System.gc();
	}
}
