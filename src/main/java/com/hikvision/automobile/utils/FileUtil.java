package com.hikvision.automobile.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * File helpers. Media names look like PREFIX_yyyyMMdd_HHmmss[_seconds].ext; next to each video
 * lie its thumbnail (.thm) and its GPS file (.gps).
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();
    private static final String THUMB_EXT = ".thm";
    private static final String GPS_EXT = ".gps";

    public static boolean fileExists(String path) {
        return !StringUtil.isEmpty(path) && new File(path).exists();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    public static void deleteFolderFile(String path) {
        if (!StringUtil.isEmpty(path)) {
            deleteRecursively(new File(path));
        }
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static long getFolderSize(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return dir != null && dir.isFile() ? dir.length() : 0;
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    /**
     * Last segment of a path or URL, with its extension.
     */
    public static String getFileNameWithType(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Last segment of a path or URL, without its extension.
     */
    public static String getFileName(String path) {
        String name = getFileNameWithType(path);
        if (name == null || name.lastIndexOf('.') < 0) {
            return name;
        }
        return name.substring(0, name.lastIndexOf('.'));
    }

    // path or URL with its extension replaced by ext
    private static String replaceExtension(String path, String ext) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        return (dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ext;
    }

    public static String getThumbPath(String path) {
        return replaceExtension(path, THUMB_EXT);
    }

    public static String getGPSPath(String videoPath) {
        return replaceExtension(videoPath, GPS_EXT);
    }

    /**
     * Device URL of a video's GPS file, which lies beside the loop video on the card.
     */
    public static String getGPSUrl(String baseName) {
        return AmbaUtil.getHTTPUrl(AmbaUtil.getInstance().getNormalPath() + "/" + baseName + GPS_EXT);
    }

    /**
     * @return the whole file, or null when it is missing or unreadable
     */
    public static byte[] file2byte(String path) {
        if (!fileExists(path)) {
            return null;
        }
        File file = new File(path);
        byte[] data = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            HikLog.errorLog(TAG, e.getMessage());
            return null;
        }
    }

    public static void byte2File(byte[] data, String dir, String fileName) {
        File folder = new File(dir);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, fileName))) {
            out.write(data);
        } catch (IOException e) {
            HikLog.errorLog(TAG, e.getMessage());
        }
    }

    public static void renameFile(String dir, String oldName, String newName) {
        new File(dir, oldName).renameTo(new File(dir, newName));
    }

    /**
     * Saves the bitmap as a JPEG at fullPath, creating dir first. flag is not used.
     */
    public static void saveBitmap(Bitmap bitmap, String dir, String fullPath, int flag) {
        if (bitmap == null) {
            return;
        }
        new File(dir).mkdirs();
        try (OutputStream out = new FileOutputStream(fullPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            HikLog.errorLog(TAG, e.getMessage());
        }
    }

    /**
     * Length of a video from the optional fourth field of its name, 0 when absent.
     */
    public static int getVideoSeconds(String path) {
        String[] fields = splitName(path);
        return fields != null && fields.length == 4 ? StringUtil.str2Int(fields[3]) : 0;
    }

    public static List<File> getAllFiles(File dir) {
        List<File> files = new ArrayList<File>();
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile()) {
                    files.add(child);
                }
            }
        }
        return files;
    }

    // the '_' fields of a media name without its extension, or null
    private static String[] splitName(String path) {
        String name = getFileName(path);
        return name == null ? null : name.split("_");
    }

    // the date of a media name, or null
    private static Date parseNameDate(String path) {
        String[] fields = splitName(path);
        if (fields == null || fields.length < 3 || fields[1].length() != 8) {
            return null;
        }
        String pattern = fields[2].length() == 4 ? "yyyyMMddHHmm" : "yyyyMMddHHmmss";
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            return format.parse(fields[1] + fields[2]);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" from a media name; the name itself when it has no date.
     */
    public static String getFileDateTime(String path) {
        Date date = parseNameDate(path);
        return date == null ? getFileNameWithType(path)
                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    /**
     * "HH:mm:ss" from a media name; the name itself when it has no date.
     */
    public static String getFileTime(String path) {
        Date date = parseNameDate(path);
        return date == null ? getFileNameWithType(path)
                : new SimpleDateFormat("HH:mm:ss", Locale.US).format(date);
    }

    public static String parseTimeToYMD(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Name of the greatest sub-folder of dir (the newest version), or null if there is none.
     */
    public static String getFolderName(String dir) {
        File[] children = new File(dir).listFiles();
        String result = null;
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && (result == null || child.getName().compareTo(result) > 0)) {
                    result = child.getName();
                }
            }
        }
        return result;
    }

    /**
     * Lower-case hex MD5 of the file, or null on error.
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return StringUtil.bytes2HexString(digest.digest()).toLowerCase(Locale.US);
        } catch (Exception e) {
            HikLog.errorLog(TAG, e.getMessage());
            return null;
        }
    }
}
