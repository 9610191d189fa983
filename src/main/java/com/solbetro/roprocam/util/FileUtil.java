/*
 * Static helpers for the app's local media storage: runtime permission requests, recursive delete,
 * three zip extractors, moving media out of an old folder, copying, and extension checks.
 * ROOT_PATH comes from Utils when the class loads; the other path fields start null here. Each
 * extractor passes every entry's target through isInsideDir so no entry is written outside the
 * destination, but they differ on a rejected entry: unzip skips it, Unzip records a failure and
 * goes on, upZipFile stops and returns false. isImageFile and isVideoFile decide which files
 * hasOldFiles counts and checkOldDir moves.
 */
package com.solbetro.roprocam.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

	public static String ROOT_PATH = Utils.getFileRootPath();
	public static String IMAGE_FILE_PATH = null;
	public static String VIDEO_FILE_PATH = null;
	public static String LOCAL_FILE_PATH = null;
	public static String APP_LOG_PATH = null;
	public static String THUMB_FILE_PATH = null;

	private static final int REQUEST_EXTERNAL_STORAGE = 1;

	/**
	 * Gathers whichever of the three permissions are not yet granted and asks for them in one
	 * request with request code 4; if all are granted, nothing is requested, and the user's answer
	 * arrives at the Activity's onRequestPermissionsResult.
	 */
	public static void requesyAllPermissions(Activity context) {
		String[] PERMISSIONS_STORAGE = {
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.ACCESS_NETWORK_STATE,
				android.Manifest.permission.WRITE_SETTINGS
		};
		List<String> mPermissionList = new ArrayList<>();
		mPermissionList.clear();
		for (int i = 0; i < 3; i++) {
			if (ActivityCompat.checkSelfPermission(context, PERMISSIONS_STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(PERMISSIONS_STORAGE[i]);
			}
		}
		if (!mPermissionList.isEmpty()) {
			int numPermissions = mPermissionList.size();
			ActivityCompat.requestPermissions(context, mPermissionList.toArray(new String[numPermissions]), 4);
		}
	}

	/**
	 * Depth-first: children are deleted before their directory, and the first failure returns
	 * false, leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
	
	/**
	 * Reads entries one after another from a ZipInputStream; Bin.read returns -1 at the end of
	 * each entry, and getNextEntry moves on to the next. Directory entries and entries outside
	 * desDir are skipped, any exception returns false, and files already written are kept.
	 */
	public static boolean unzip(String sourceZip, String desDir) {
		try {
			Log.i("FileUtil", "sourceZip:" + sourceZip);
			Log.i("FileUtil", "desDir:" + desDir);
			FileInputStream fis = new FileInputStream(sourceZip);
			ZipInputStream zin = new ZipInputStream(fis);
			Log.i("FileUtil", "zin:" + zin);
			ZipEntry entry = null;
			// Closing Bin also closes zin and the underlying file stream.
			try (BufferedInputStream Bin = new BufferedInputStream(zin)) {
				while ((entry = zin.getNextEntry()) != null) {
					if (entry.isDirectory())
						continue;
					Log.i("FileUtil", "entry.getName():" + entry.getName());
					File file = new File(desDir, entry.getName());
					if (!isInsideDir(desDir, file)) {
						Log.i("FileUtil", "skip entry outside of desDir:" + entry.getName());
						continue;
					}
					// Parent directories are created only for a new file; an existing file of the
					// same name is overwritten.
					if (!file.exists()) {
						(new File(file.getParent())).mkdirs();
					}
					try (FileOutputStream fout = new FileOutputStream(file);
							BufferedOutputStream Bout = new BufferedOutputStream(fout)) {
						int b;
						while ((b = Bin.read()) != -1) {
							Bout.write(b);
						}
					}
				}
				Log.i("FileUtil", "Bin.close()");
			} catch (Exception e) {
				Log.i("FileUtil", "Exception:" + e.getLocalizedMessage());
				e.printStackTrace();
				return false;
			}
		} catch (FileNotFoundException e) {
			Log.i("FileUtil", "FileNotFoundException:" + e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Targets are built as targetDir + entry name, so targetDir needs a trailing separator. A
	 * failing entry, including one outside targetDir, sets the result to false, but extraction
	 * carries on with the next entry.
	 */
	public static boolean Unzip(String zipFile, String targetDir) {
		String strEntry;
		boolean unzipped = true;
		try (FileInputStream fis = new FileInputStream(zipFile);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
			BufferedOutputStream dest;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				try {
					Log.i("Unzip: ", "=" + entry);
					int count, BUFFER = 4096;
					byte data[] = new byte[BUFFER];
					strEntry = entry.getName();
					File entryFile = new File(targetDir + strEntry);
					if (!isInsideDir(targetDir, entryFile)) {
						throw new IOException("Entry is outside of the target dir: " + strEntry);
					}
					// This test comes after the containment check, so a directory entry that lies
					// outside also counts as a failure.
					if (entry.isDirectory())
						continue;
					File entryDir = new File(entryFile.getParent());
					if (!entryDir.exists()) {
						entryDir.mkdirs();
					}
					try (FileOutputStream fos = new FileOutputStream(entryFile)) {
						dest = new BufferedOutputStream(fos, BUFFER);
						while ((count = zis.read(data, 0, BUFFER)) != -1) {
							dest.write(data, 0, count);
						}
						dest.flush();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					unzipped = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			unzipped = false;
		}
		return unzipped;
	}

	@SuppressWarnings("unchecked")
	public static boolean upZipFile(String zipFileString, String outPathString) {
		java.util.zip.ZipFile zipFile;
		try {
			zipFile = new java.util.zip.ZipFile(zipFileString);
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
		Enumeration<java.util.zip.ZipEntry> enumeration = (Enumeration<java.util.zip.ZipEntry>) zipFile
				.entries();
		java.util.zip.ZipEntry zipEntry = null;
		byte[] buffer = new byte[1024];
		while (enumeration.hasMoreElements()) {
			zipEntry = enumeration.nextElement();
			if (zipEntry.isDirectory()) {
				String zipEntryName = zipEntry.getName();
				// Directory entries are joined by concatenation, and mkdir creates only the last
				// level.
				zipEntryName = outPathString + zipEntryName;
				zipEntryName.trim();
				File entryDir = new File(zipEntryName);
				if (!isInsideDir(outPathString, entryDir)) {
					return false;
				}
				entryDir.mkdir();
			} else {
				File outFile;
				OutputStream os;
				InputStream is;
				int readLen = 0;
				// Checked twice: first the slash-normalized name resolved under outPathString,
				// then the File that getRealFileName actually builds.
				if (!isInsideDir(outPathString, new File(outPathString, zipEntry.getName().replace("\\", "/")))) {
					return false;
				}
				outFile = getRealFileName(outPathString, zipEntry.getName());
				if (!isInsideDir(outPathString, outFile)) {
					return false;
				}
				try {
					os = new BufferedOutputStream(new FileOutputStream(outFile));
				} catch (FileNotFoundException e1) {
					return false;
				}
				try {
					is = new BufferedInputStream(zipFile
							.getInputStream(zipEntry));
				} catch (IOException e) {
					return false;
				}
				try {
					while ((readLen = is.read(buffer, 0, 1024)) != -1) {
						os.write(buffer, 0, readLen);
					}
					is.close();
					os.close();
				} catch (IOException e) {
					return false;
				}
			}
		}
		try {
			zipFile.close();
		} catch (IOException e2) {
			return false;
		}
		return true;
	}

	/**
	 * Compares canonical paths, so "..", "." and symlinks are resolved first; adding the separator
	 * to the prefix keeps "/out" from accepting "/outside/x". The base itself counts as inside,
	 * and a path that cannot be resolved counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Turns backslashes into slashes, nests every segment but the last under baseDir, creates
	 * those directories, then appends the last one. For example, base "/x" with "a\b/c.txt"
	 * creates /x/a/b and returns /x/a/b/c.txt, while a single segment creates no directory.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		absFileName = absFileName.replace("\\", "/");
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		String substr = null;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				substr = dirs[i];
				ret = new File(ret, substr);

			}
			if (!ret.exists())
				ret.mkdirs();
			substr = dirs[dirs.length - 1];
			ret = new File(ret, substr);
			return ret;
		} else
			ret = new File(ret, absFileName);
		return ret;
	}

	/**
	 * Sends one file as a multipart/form-data POST with a single part named fileupload1, whose
	 * filename is the text after the last slash. The body is the boundary line, the part header, a
	 * blank line, the raw bytes, CRLF, then the closing boundary; any error is only logged.
	 */
	private void uploadFile(String uploadPath) {
		String end = "\r\n";
		String boundary = "*****";
		Log.i("FWUploadThread", "---uploadFile--:" + uploadPath);
		try {
			URL url = new URL("http://192.168.1.254");
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
			httpURLConnection.setRequestProperty("Charset", "UTF-8");
			httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
			dos.writeBytes("--" + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"fileupload1\"; filename=\"" + uploadPath.substring(uploadPath.lastIndexOf("/") + 1) + "\"" + end);
			dos.writeBytes(end);
			FileInputStream fis = new FileInputStream(uploadPath);
			byte[] buffer = new byte[1024];
			int length = -1;
			// available() feeds only the progress log, not the copy loop.
			int fileLength = fis.available();
			int all = 0;
			while ((length = fis.read(buffer)) != -1) {
				all += length;
				Log.i("FWUploadThread", "---write," + all + ",--:" + fileLength);
				dos.write(buffer, 0, length);
			}
			dos.writeBytes(end);
			dos.writeBytes("--" + boundary + "--" + end);
			fis.close();
			dos.flush();
			dos.close();
			Log.i("FWUploadThread", "上传成功!!!");
		} catch (Exception e) {
			Log.i("FWUploadThread", "exception:" + e.getLocalizedMessage());
		}
	}

	/**
	 * Returns true as soon as Images/ or Videos/ under external storage plus ROOT_PATH holds a
	 * plain file with an image or video extension; the break means counter never goes above 1.
	 * Anything else, or any exception, gives false.
	 */
	public static boolean hasOldFiles() {
		try {
			// 照片
			String imagePath = Environment.getExternalStorageDirectory() + ROOT_PATH + "Images/";
			File imageDir = new File(imagePath);
			if (imageDir.exists()) {
				File[] files = imageDir.listFiles();
				if (files != null && files.length > 0) {
					int counter = 0;
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (!file.isDirectory()) {
							String filename = file.getName();
							if (FileUtil.isImageFile(filename) || FileUtil.isVideoFile(filename)) {
								counter ++;
								break;
							}
						}
					}
					if (counter > 0)
						return true;
				}
			}
			// 视频
			String videoPath = Environment.getExternalStorageDirectory() + ROOT_PATH + "Videos/";
			File videoDir = new File(videoPath);
			if (videoDir.exists()) {
				File[] files = videoDir.listFiles();
				if (files != null && files.length > 0) {
					int counter = 0;
					for (int i = 0; i < files.length; i++) {
						File file = files[i];
						if (!file.isDirectory()) {
							String filename = file.getName();
							if (FileUtil.isImageFile(filename) || FileUtil.isVideoFile(filename)) {
								counter ++;
								break;
							}
						}
					}
					if (counter > 0)
						return true;
				}
			}
		}catch (Exception e) {e.printStackTrace();}

		return false;
	}

	/**
	 * Moves media files from the old folder into newdirpath, which is joined by concatenation and
	 * so needs a trailing separator, then tries to remove the old folder.
	 */
	public static void checkOldDir(String olddirpath, String newdirpath) {
		try {
			File oldDir = new File(olddirpath);
			if (!oldDir.exists())
				return;
			File[] files = oldDir.listFiles();
			if (files == null || files.length == 0)
				return;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.isDirectory()) {
					String filename = file.getName();
					if (FileUtil.isImageFile(filename) || FileUtil.isVideoFile(filename)) {
						String newFilePath = newdirpath + filename;
						boolean result = file.renameTo(new File(newFilePath));
						Log.i("file", "copy file " + result);
						if (copyFile(file, new File(newFilePath)))
							file.delete();
					}
				}
			}
			// File.delete removes only an empty directory, so the folder stays if any non-media
			// file or subfolder is left in it.
			boolean dresult = oldDir.delete();
			Log.i("file", "delete dir file " + dresult);
		}catch (Exception e) { e.printStackTrace();}
	}

	/**
	 * The same-path check matters because opening the output first truncates the file, which would
	 * wipe the source before it is read. On an IOException the target may be left partly written.
	 */
	public static boolean copyFile(File oldFile, File newFile){
		if(oldFile.getAbsolutePath().equals(newFile.getAbsolutePath())){
			return false;
		}
		try (FileInputStream fis = new FileInputStream(oldFile);
				FileOutputStream fos = new FileOutputStream(newFile)) {
			byte[] buff = new byte[1024];
			while (true) {
				//读到文件末尾就跳出循环
				int ir = fis.read(buff);
				if(ir < 0 ) break;
				fos.write(buff, 0, ir);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isVideoFile(String filename) {
		// Matches only all-lowercase or all-uppercase extensions: "a.MP4" and "a.mp4" match,
		// "a.Mp4" does not.
		return filename.endsWith(".mov") || filename.endsWith(".MOV") || filename.endsWith(".mp4") || filename.endsWith(".MP4") || filename.endsWith(".avi") || filename.endsWith(".AVI");
	}

	public static boolean isImageFile(String filename) {
		return filename.endsWith(".jpg") || filename.endsWith(".JPG") || filename.endsWith(".png") || filename.endsWith(".PNG") || filename.endsWith(".jpeg") || filename.endsWith(".JPEG");
	}

}
