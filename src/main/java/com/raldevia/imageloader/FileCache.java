/*
 * Stores and reads images and media files under one private root folder. Content for an app goes
 * in a folder named by GlobalValues.appGuid, and default-library images go in "appLibImages".
 * Images are kept either as PNG files keyed by position or as base64 text under a name/size
 * folder. saveMediaItem streams a ZIP to a tempZip path, extracts it to the encrypted .txt path,
 * then calls generateMediaPreview. That method decrypts the media to a tempFile copy, renders a
 * preview, stores the preview encrypted in mediaPreview and deletes the copy. Each get…File
 * builder creates its folder and rejects names that resolve outside it.
 */
package com.raldevia.imageloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.artifex.mupdf.MuPDFCore;
import com.raldevia.codebase.GlobalValues;
import com.raldevia.databasemodel.MediaModel;
import com.raldevia.enums.MediaType;
import com.raldevia.utilities.EncryptionUtils;
import com.raldevia.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {
	
	/**
	 * Root for every path built here, set once by the constructor.
	 */
	private File cacheDir;

	public FileCache(Context context) {
		//Find the dir to save cached images
		if (android.os.Environment.getExternalStorageState().equals( android.os.Environment.MEDIA_MOUNTED)) {
			// When external storage is mounted, the internal files directory is used; otherwise
			// the cache directory is used, which the system may clear when space runs low.
			cacheDir = context.getFilesDir();
		}
		else {
			cacheDir = new File(context.getCacheDir().getPath());
		}

		if (!cacheDir.exists()) {
			cacheDir.mkdirs();

		}
	}

	
	//method to save base64 image data to disk
	public boolean saveBase64Image(String base64Image, ImageToLoad image) {
		try {
			File fileDirectory;
			// With an app GUID the image goes to <guid>/images/<model name>/<size>/base64.txt,
			// otherwise to appLibImages/<imageName>/base64.txt. A name such as "../x" resolves
			// outside its base, so false is returned before any folder is created.
			if (GlobalValues.appGuid != null) {
				fileDirectory = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator + "images" + File.separator +  image.imageModel.name +File.separator+ image.size);
				if (!isInside(new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator + "images"), fileDirectory)) {
					return false;
				}
			}
			else {
				fileDirectory = new File(cacheDir + File.separator + "appLibImages" + File.separator +  image.imageName);
				if (!isInside(new File(cacheDir + File.separator + "appLibImages"), fileDirectory)) {
					return false;
				}
			}
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
			Log.i("FileCache", "" + fileDirectory.getAbsolutePath());
			File file = new File(fileDirectory, "base64.txt");
			// FileWriter truncates any earlier base64.txt, so saving the same image and size again
			// replaces it.
			FileWriter writeFileWriter = new FileWriter(file);
			writeFileWriter.write(base64Image);
			writeFileWriter.close();
			return true;

		} catch (IOException e) {
			e.printStackTrace();   
		}

		// Reached only after an IOException.
		return false;
	}


	//method to save images for default apps library
	public boolean saveAppLibraryImage(Bitmap image, int position) {
		FileOutputStream stream = null;
		boolean success = false;
		try {
			// Library images are stored flat under the decimal position. For example, position 3
			// writes appLibImages/3, which localFileForImage reads when appGuid is null.
			File fileDirectory = new File(cacheDir + File.separator + "appLibImages");
			if (!fileDirectory.exists()) {
				fileDirectory.mkdirs();
			}
			File file = new File(fileDirectory + File.separator + Integer.toString(position));
			stream = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			image.compress(Bitmap.CompressFormat.PNG, 100, stream);
			success = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the stream is closed whenever it was opened.
			try {
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Copies the download to the tempZip file in 1024-byte chunks and broadcasts progress after
	 * each chunk. It then extracts the ZIP and builds the preview. inputStream is not closed here,
	 * so the caller keeps ownership of it.
	 */
	public boolean saveMediaItem(InputStream inputStream, MediaModel mediaModel, final Activity activity, final long totalSize) {
		try {
			File localFile = getTempFile(mediaModel);
			OutputStream output = new FileOutputStream (localFile);
			byte data[] = new byte[1024];
			int count;
			long total = 0;

			while ((count = inputStream.read(data)) != -1) {
				output.write(data, 0, count);
				total += count;
				// The action is "download <name>". totalDownloaded is the running count, so after
				// three full reads it is 3072. totalSize is passed through unchanged from the
				// caller.
				Intent intent = new Intent("download " + mediaModel.name);
				intent.putExtra("totalDownloaded", total);
				intent.putExtra("totalSize", totalSize);
				LocalBroadcastManager.getInstance(GlobalValues.currentActivity).sendBroadcast(intent);
			}

			output.close();

			//extarct zip and delete it
			if (localFile != null) {
				File filePathName = getFinalMediaFile(mediaModel);
				// The ZIP is extracted to the final encrypted .txt path. The ZIP is deleted only
				// when extraction succeeds. The method returns false if it fails.
				boolean unzipped = Utils.unzipFile(localFile.getPath(), filePathName.getPath());
				if (unzipped) {
					// The preview is generated before "mediaImage <name>" is broadcast, so
					// receivers find the preview already written when generation succeeded.
					generateMediaPreview(mediaModel);
					Intent intent = new Intent("mediaImage " + mediaModel.name);
					LocalBroadcastManager.getInstance(GlobalValues.currentActivity).sendBroadcast(intent);

					if(localFile.delete()) {
						Log.i("FileCache", "Deleted ZIP Media File");
					}
				} else {
					return false;
				}
			}
			return true;

		} catch (IOException e) {
			e.printStackTrace();   
		}

		return false;
	}
	
	
	/**
	 * Decrypts the whole encrypted .txt into the tempFile copy (.pdf or .mp4) and returns that
	 * copy, which the caller must delete, as generateMediaPreview does. IOException is thrown on
	 * read or write failure, and IllegalArgumentException for a name that escapes its folder.
	 */
	public File fullyDecryptMedia(MediaModel mediaModel) throws IOException {
		File mediaFile = getFinalMediaFile(mediaModel);
		File tempMediaDecrypted = getDecryptedMediaFile(mediaModel);
		InputStream fromFile = new FileInputStream(mediaFile);
		BufferedInputStream bis = new BufferedInputStream(fromFile);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempMediaDecrypted));

		byte[] resultBuff = new byte[0];

		// Each read takes up to 8388608 bytes.
		byte[] buff = new byte[8388608]; 

		while (true) {
			int k = bis.read(buff, 0, buff.length);
			if (k > -1) {
				// Every chunk reallocates resultBuff with the old bytes followed by the new ones.
				// For example, reads of 8388608 and then 1000 bytes leave an array of 8389608
				// bytes.
				byte[] tbuff = new byte[resultBuff.length + k];
				System.arraycopy(resultBuff, 0, tbuff, 0, resultBuff.length);
				System.arraycopy(buff, 0, tbuff, resultBuff.length, k); 
				resultBuff = tbuff;
			}
			else {
				// Decryption runs once, at end of stream, on the complete content. An empty file
				// passes a zero-length array.
				byte[] decodedBytes = EncryptionUtils.decryptBase64EncryptedFile(resultBuff);
				bos.write(decodedBytes);
				bos.flush();
				bos.close();
				fromFile.close();
				break;
			}

		}

		return tempMediaDecrypted;
	}

	//method for generating a preview for media item (first page for pdf, a thumbnail for video) and saving it to disk
	public void generateMediaPreview(MediaModel mediaModel) {
		try {
			// Creates a plaintext copy under tempFile, which the last step removes.
			File decryptedMediaFile = fullyDecryptMedia(mediaModel);
			Bitmap previewBitmap = null;
			// valueOf throws for an unknown type string. The outer catch absorbs this and no
			// preview is written.
			MediaType mediaType = MediaType.valueOf(mediaModel.type);
			if (mediaType == MediaType.PDF) {
				//Get first page as an image
				try {
					Uri pdfURI = Uri.parse(decryptedMediaFile.getPath());
					String decodedURI = Uri.decode(pdfURI.getEncodedPath());
					MuPDFCore decryptedPDF = new MuPDFCore(decodedURI);
					decryptedPDF.countPages();
					PointF pageSize = decryptedPDF.getPageSize(0);
					// Every size argument is half of page 0's reported size. For example, a
					// 612×792 page passes 306 and 396.
					previewBitmap = decryptedPDF.drawFirstPage((int)pageSize.x/2, (int)pageSize.y/2, 0, 0, (int)pageSize.x/2, (int)pageSize.y/2);
				}
				catch (Exception e) {
					// A PDF rendering failure is caught here, so the temporary copy is still
					// deleted below.
					e.printStackTrace();
				}

			}
			else if (mediaType == MediaType.VIDEO) {
				//Media is video, extract a thumbnail
				previewBitmap = ThumbnailUtils.createVideoThumbnail(decryptedMediaFile.getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			}

			// Other media types, or a failed render, leave previewBitmap null and nothing is
			// written. Otherwise the encrypted preview overwrites mediaPreview/<name>.txt.
			if (previewBitmap != null) {
				byte[] previewBitmapEncrypted = EncryptionUtils.encryptBitmap(previewBitmap);
				File finalImageFile = getMediaPreviewFile(mediaModel);
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(finalImageFile));
				bos.write(previewBitmapEncrypted);
				bos.flush();
				bos.close();
			}

			//delete temp media
			decryptedMediaFile.delete();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the cached bitmap, or null when no file exists. With no GUID it reads the PNG
	 * written by saveAppLibraryImage; otherwise it reads the base64.txt path that saveBase64Image
	 * uses.
	 */
	public Bitmap localFileForImage(ImageToLoad image) {
		//Check if image exists

		if (GlobalValues.appGuid == null) {
			File f = new File(cacheDir + File.separator + "appLibImages" + File.separator + image.position);
			FileInputStream streamIn;
			if (f.exists())
				try {
					streamIn = new FileInputStream(f);
					Bitmap btm  = BitmapFactory.decodeStream(streamIn);
					streamIn.close();
					return btm;

				} catch (Exception e) {
					e.printStackTrace();
				}

		}
		else {
			File f = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator + "images" + File.separator + image.imageModel.name + File.separator + image.size + File.separator + "base64.txt");
			// A name containing ".." fails containment and is treated as missing, so no file
			// outside images is read.
			if (f.exists() && isInside(new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator + "images"), f)) {
				String base64ImageString = Utils.readFromFile(f);
				return Utils.decodeBase64Image(base64ImageString);
			}
		}
		
		return null;
	}

	/**
	 * getFinalMediaFile creates the type folder even when the media file itself is absent.
	 */
	public File checkForLocalFile(MediaModel mediaModel) {
		//Check if media item exists
		File localPath = getFinalMediaFile(mediaModel);
		if (!localPath.exists()) {
			localPath = null;
		}
		return localPath;
	}


	//Return the local path for a path where the zipped file will be save at beggining
	public File getTempFile(MediaModel mediaModel) {
		// The ZIP download is held here until extraction succeeds.
		File fileDirectory = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator +  "tempZip");
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}

		File filePathName = new File(fileDirectory,  mediaModel.name + ".zip");
		if (!isInside(fileDirectory, filePathName)) {
			throw new IllegalArgumentException("Invalid media name: " + mediaModel.name);
		}
		return filePathName;
	}

	//Return the local path for an always encrypted MediaItem
	public File getFinalMediaFile(MediaModel mediaModel) {
		String typeName = "";
		// Any other MediaType constant leaves typeName empty, so the file lands directly in the
		// GUID folder as <guid>/<name>.txt.
		switch (MediaType.valueOf(mediaModel.type)) {
		case PDF:
			typeName = "pdf";
			break;
		case VIDEO:
			typeName = "video";

		};
		File fileDirectory = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator +  typeName);
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}

		File filePathName = new File(fileDirectory,  mediaModel.name + ".txt");
		if (!isInside(fileDirectory, filePathName)) {
			throw new IllegalArgumentException("Invalid media name: " + mediaModel.name);
		}
		Log.i("Media", "Saved to: " + filePathName.getAbsolutePath());
		return filePathName;
	}

	//Return the local path for a decrypted MediaItem
	public File getDecryptedMediaFile(MediaModel mediaModel) {
		String typeExtension = null;
		switch (MediaType.valueOf(mediaModel.type)) {
		case PDF:
			typeExtension = ".pdf";
			break;
		case VIDEO:
			typeExtension = ".mp4";

		};
		File fileDirectory = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator +  "tempFile");
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}

		// For example, a PDF named "guide" becomes tempFile/guide.pdf.
		File filePathName = new File(fileDirectory,  mediaModel.name +typeExtension);
		if (!isInside(fileDirectory, filePathName)) {
			throw new IllegalArgumentException("Invalid media name: " + mediaModel.name);
		}
		return filePathName;
	}

	public File getMediaPreviewFile(MediaModel mediaModel) {
		// Encrypted previews share the .txt naming of the final media but live in their own
		// folder.
		File fileDirectory = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator +  "mediaPreview");
		if (!fileDirectory.exists()) {
			fileDirectory.mkdirs();
		}

		File filePathName = new File(fileDirectory,  mediaModel.name + ".txt");
		if (!isInside(fileDirectory, filePathName)) {
			throw new IllegalArgumentException("Invalid media name: " + mediaModel.name);
		}
		return filePathName;
	}

	//Removes a image cache files
	public void deleteImageWithName(String imageName) {
		// Removes every size cached for this name. A name of ".." would resolve to the GUID
		// folder, so it is rejected.
		File fileDirectory = new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator +  "images" + File.separator + imageName);
		if (isInside(new File(cacheDir + File.separator + GlobalValues.appGuid + File.separator +  "images"), fileDirectory)) {
			deleteRecursive(fileDirectory);
		}
	}

	/**
	 * Appending the separator makes sibling prefixes fail. For example, /a/images does not contain
	 * /a/images2/x, and the base itself does not count as inside it. Canonical paths resolve "..",
	 * and an IOException counts as outside.
	 */
	private static boolean isInside(File baseDirectory, File file) {
		try {
			String basePath = baseDirectory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Leaves any tempZip or tempFile copies untouched.
	 */
	public void deleteMediaItem(MediaModel mediaModel) {
		//Delete final media;
		File finalMedia = getFinalMediaFile(mediaModel);
		if (finalMedia.exists()) {
			finalMedia.delete();
		}

		//Delete media preview
		File mediaPreview = getMediaPreviewFile(mediaModel);
		if (mediaPreview.exists()) {
			mediaPreview.delete();
		}

	}


	/**
	 * Children are deleted before their parent because File.delete fails on a non-empty directory.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}

	public void deleteAllAppData(String appGUID) {
		File fileDirectory = new File(cacheDir + File.separator + appGUID);
		// A GUID such as ".." resolves above cacheDir and is rejected.
		if (isInside(cacheDir, fileDirectory)) {
			deleteRecursive(fileDirectory);
		}
	}

	/**
	 * Deletes every child of the root, including every GUID folder and appLibImages, but keeps the
	 * root itself.
	 */
	public void clear() {
		for (File child : cacheDir.listFiles()) {
			deleteRecursive(child);
		}
	}

}
